/*
 * Computes a value on each get() from source, picked by classId. Kinds 3 and 5 build a fresh
 * JSONArray on every call, so callers see the current state rather than the state at construction.
 * A JSONException raised while building them is rethrown as an unchecked IllegalStateException.
 */
package dev.ivo.aigateway;

import dev.ivo.aigateway.api.ApiEnums;
import dev.ivo.aigateway.model.ModelManifest;
import dev.ivo.aigateway.node.HubLink;
import dev.ivo.aigateway.peer.DiscoveredGateways;
import dev.ivo.aigateway.peer.DiscoveredGateways$Gateway;
import dev.ivo.aigateway.peer.PeerDirectory;
import dev.ivo.aigateway.sched.ModelScheduler;
import dev.ivo.aigateway.sched.ModelStatus;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Values read when needed, by kind: 1 the app Context (source itself), 2 the configured peers of a
 * PeerDirectory, 3 the gateways found on the LAN as JSON, 4 the node name the hub gave the link
 * (null until welcomed), 5 the installed models for a hub registration.
 */
public final class LazyValue implements ValueSource {
    public final Object source;
    public final byte classId;

    public LazyValue(Object value, byte classId) {
        this.source = value;
        this.classId = classId;
    }

    @Override
    public final Object get() {
        try {
            switch (this.classId) {
                case 2:
                    // This returns the directory's own peers field, not a copy of it.
                    return ((PeerDirectory) this.source).peers;
                case 3: {
                    JSONArray list = new JSONArray();
                    for (DiscoveredGateways$Gateway g : ((DiscoveredGateways) this.source).list()) {
                        // org.json's put with a null value removes the key. JSONObject.NULL keeps
                        // "version" and "certSha256" present, with a JSON null value, when they
                        // are unknown.
                        list.put(new JSONObject().put("name", g.name).put("kind", g.kind)
                                .put("url", "https://" + g.host + ":" + g.port)
                                .put("version", g.version == null ? JSONObject.NULL : g.version)
                                .put("certSha256", g.certSha256 == null ? JSONObject.NULL : g.certSha256));
                    }
                    return list;
                }
                case 4: {
                    // The source is a one-element array, so the link can be stored there after
                    // this value exists. Until it is set, get() returns null.
                    HubLink link = ((HubLink[]) this.source)[0];
                    if (link == null) return null;
                    // nodeName is read while holding the link's own monitor, so the read does not
                    // race code that updates it under that lock.
                    synchronized (link) {
                        return link.nodeName;
                    }
                }
                case 5: {
                    JSONArray list = new JSONArray();
                    for (ModelStatus status : ((ModelScheduler) this.source).snapshot()) {
                        ModelManifest m = status.manifest;
                        list.put(new JSONObject().put("id", m.id).put("version", m.version).put("task", m.task.wire)
                                .put("name", m.name).put("memoryMB", m.memoryMB)
                                .put("state", ApiEnums.stateName(status.state).toLowerCase(Locale.ROOT))
                                .put("backend", status.backend == null ? JSONObject.NULL : status.backend)
                                .put("input", m.inputSummary()).put("output", m.outputSummary()));
                    }
                    return list;
                }
                // Kind 1, and any kind not listed above, returns source unchanged.
                default:
                    return this.source;
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
