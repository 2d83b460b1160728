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
public final /* synthetic */ class KeepTask implements Runnable {
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;
    public final /* synthetic */ Object f$2;
    public final /* synthetic */ byte $r8$classId;

    public /* synthetic */ KeepTask(Object a, Object b, Object c, byte classId) {
        this.f$0 = a;
        this.f$1 = b;
        this.f$2 = c;
        this.$r8$classId = classId;
    }

    @Override
    public final void run() {
        switch (this.$r8$classId) {
            case 2: {
                Context app = (Context) this.f$0;
                JSONObject key = (JSONObject) this.f$1;
                String keyId = (String) this.f$2;
                try {
                    JSONObject root = ConfigEdits.parse(CoreHolder.readConf(app));
                    ConfigEdits.addPublishers(root, new JSONArray().put(key));
                    ConfigEdits.Edit edit = ConfigEdits.validated(root, new ArrayList<>(List.of("trustedPublishers")),
                            new ArrayList<>(), CoreHolder.vault(app).get());
                    TrustHandler.write(CoreHolder.confFile(app), edit.json());
                    CoreHolder.store(app).answered(keyId, Boolean.TRUE);
                    CoreHolder.log(app).line("pairing: publisher key " + keyId + " trusted on screen");
                    CoreHolder.reload(app);
                } catch (Exception e) {
                    CoreHolder.log(app).line("pairing: publisher key " + keyId + " not trusted: " + e.getMessage());
                }
                GatewayMonitor.get().refresh();
                return;
            }
            default: {
                GatewayService service = (GatewayService) this.f$0;
                HubLink$Status status = (HubLink$Status) this.f$1;
                GatewayCore core = (GatewayCore) this.f$2;
                try {
                    TrustHandler.write(new File(new File(service.getFilesDir(), "direct"), "hub-node-name"), status.nodeName);
                } catch (IOException e) {
                    service.log.line("direct: cannot keep the node name " + status.nodeName + ": " + e.getMessage());
                }
                service.rebindDirect(core);
                return;
            }
        }
    }
}
