/*
 * Runs one of two deferred jobs chosen by classId, and casts the three Object fields to match that
 * kind. Kind 2 edits and validates the config text, writes the file, records the owner's answer
 * and reloads the core, then refreshes the monitor. Every other kind writes the hub's node name to
 * a file and rebinds the direct lane. A constructor call whose objects do not fit the kind fails
 * with ClassCastException only when run() executes.
 */
package dev.ivo.aigateway;

import android.content.Context;

import dev.ivo.aigateway.config.ConfigEdits;
import dev.ivo.aigateway.node.HubLink$Status;
import dev.ivo.aigateway.ui.GatewayMonitor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Kind 2 (app, key JSON, keyId): the owner trusts a publisher key the hub offered; it is added to
 * gateway.conf's trustedPublishers and the core reloads. Kind 3 (service, link status, core): the
 * hub named this node; the name is kept in files/direct/hub-node-name and the direct lane rebinds.
 */
public final class KeepTask implements Runnable {
    /**
     * For kind 2 this is the app Context; for any other kind it is the GatewayService.
     */
    public final Object context;
    public final Object given;
    public final Object extra;
    public final byte classId;

    public KeepTask(Object context, Object given, Object extra, byte classId) {
        this.context = context;
        this.given = given;
        this.extra = extra;
        this.classId = classId;
    }

    @Override
    public final void run() {
        // The default branch handles every classId other than 2, not only 3.
        switch (this.classId) {
            case 2: {
                Context app = (Context) this.context;
                JSONObject key = (JSONObject) this.given;
                String keyId = (String) this.extra;
                try {
                    JSONObject root = ConfigEdits.parse(CoreHolder.readConf(app));
                    ConfigEdits.addPublishers(root, new JSONArray().put(key));
                    // Only trustedPublishers is named as changed. A validation failure throws into
                    // the catch, so the file stays as it was and no answer is recorded.
                    ConfigEdits.Edit edit = ConfigEdits.validated(root, new ArrayList<>(List.of("trustedPublishers")),
                            new ArrayList<>(), CoreHolder.vault(app).get());
                    TrustHandler.write(CoreHolder.confFile(app), edit.json());
                    // The answer is recorded only after the new config has been written, so a
                    // failed write never marks the key as answered.
                    CoreHolder.store(app).answered(keyId, Boolean.TRUE);
                    CoreHolder.log(app).line("pairing: publisher key " + keyId + " trusted on screen");
                    CoreHolder.reload(app);
                } catch (Exception e) {
                    CoreHolder.log(app).line("pairing: publisher key " + keyId + " not trusted: " + e.getMessage());
                }
                // The monitor is refreshed on both the success path and the failure path.
                GatewayMonitor.get().refresh();
                return;
            }
            default: {
                GatewayService service = (GatewayService) this.context;
                HubLink$Status status = (HubLink$Status) this.given;
                GatewayCore core = (GatewayCore) this.extra;
                try {
                    TrustHandler.write(new File(new File(service.getFilesDir(), "direct"), "hub-node-name"), status.nodeName);
                } catch (IOException e) {
                    // A failed write is only logged; the rebind below still runs.
                    service.log.line("direct: cannot keep the node name " + status.nodeName + ": " + e.getMessage());
                }
                service.rebindDirect(core);
                return;
            }
        }
    }
}
