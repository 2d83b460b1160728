/*
 * Answers the hub link's callbacks on this node's behalf, turning gateway state into the JSON the
 * link sends. Everything arrives through untyped fields set once in create and is cast where used.
 * The ProtectionGate decides what the hub sees: while serving is paused, the direct advert and the
 * model list come back empty, and run answers 503 without touching the API. Hub-relayed runs go
 * through the same measured API path as local requests, under a fresh client token whose limiter
 * key is prefixed "hub:". LAN endpoints are written to a file that GatewayCore.loadLan reads back
 * when a core is created.
 */
package dev.ivo.aigateway;

import dev.ivo.aigateway.api.ApiEnums;
import dev.ivo.aigateway.api.ApiResponse;
import dev.ivo.aigateway.api.GatewayApi;
import dev.ivo.aigateway.api.GatewayApi$ModelRun;
import dev.ivo.aigateway.api.GatewayApi$Ctx;
import dev.ivo.aigateway.config.GatewayConfig;
import dev.ivo.aigateway.direct.DirectNode;
import dev.ivo.aigateway.direct.TicketVerifier;
import dev.ivo.aigateway.lifecycle.OwnerProtections;
import dev.ivo.aigateway.lifecycle.ProtectionGate;
import dev.ivo.aigateway.model.ModelManifest;
import dev.ivo.aigateway.node.HubLink$Answer;
import dev.ivo.aigateway.node.NodeProtocol;
import dev.ivo.aigateway.sched.ModelScheduler;
import dev.ivo.aigateway.sched.ModelStatus;
import dev.ivo.aigateway.security.ClientToken;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GatewayCore$LinkBackend {
    public final Object sealing;
    public final Object cfg;
    /**
     * The file that lanEndpoints overwrites; create reads it back through loadLan only when its
     * hub URL still matches.
     */
    public final Object lanFile;
    public final Object log;
    /**
     * ProtectionGate whose serving() and decision drive the paused answers; its lock guards rules
     * and decision.
     */
    public final Object gate;
    /**
     * DirectNode, or null when direct connections are off; direct() and ticketKeys check for that.
     */
    public final Object direct;
    public final Object api;
    public final Object sched;

    public GatewayCore$LinkBackend(Object sealing, Object cfg, Object lanFile, Object log, Object gate, Object direct, Object api, Object sched) {
        this.sealing = sealing;
        this.cfg = cfg;
        this.lanFile = lanFile;
        this.log = log;
        this.gate = gate;
        this.direct = direct;
        this.api = api;
        this.sched = sched;
    }

    /** The direct-connection advert; empty while serving is paused, null without direct connections. */
    public final JSONObject direct() {
        DirectNode node = (DirectNode) direct;
        if (node == null) {
            return null;
        }
        if (((ProtectionGate) gate).serving()) {
            JSONObject advert = node.advert;
            // A node without an advert yet also yields an empty object, so null means only that
            // direct connections are off.
            return advert == null ? new JSONObject() : advert;
        }
        return new JSONObject();
    }

    /** Persists the LAN endpoints the hub reported, keyed to the hub's URL. */
    public final void lanEndpoints(ArrayList lan) {
        GatewayLog log = (GatewayLog) this.log;
        try {
            // Stored as {"hub": url, "lan": [...]}; the hub URL lets loadLan drop a list saved for
            // another hub.
            String json = new JSONObject().put("hub", ((GatewayConfig) cfg).hubLink.url)
                .put("lan", NodeProtocol.lanJson(lan)).toString();
            // The file is replaced whole. Write and JSON failures are only logged, so the hub link
            // sees no exception.
            Files.write(((File) lanFile).toPath(), json.getBytes(StandardCharsets.UTF_8));
            log.line("hub link: LAN endpoints " + (lan.isEmpty() ? "none" : lan.toString()));
        } catch (IOException | JSONException e) {
            log.line("hub link: saving the LAN endpoints failed: " + e.getMessage());
        }
    }

    /** The installed models for the hub; empty while serving is paused. */
    public final JSONArray models() {
        if (((ProtectionGate) gate).serving()) {
            // A single snapshot is serialized, so the array reflects the scheduler at one point in
            // time.
            List<ModelStatus> statuses = ((ModelScheduler) sched).snapshot();
            Pattern modelIdPattern = NodeProtocol.MODEL_ID;
            JSONArray array = new JSONArray();
            try {
                for (ModelStatus status : statuses) {
                    ModelManifest manifest = status.manifest;
                    JSONObject json = new JSONObject().put("id", manifest.id).put("version", manifest.version)
                        .put("task", manifest.task.wire);
                    Object backend = status.backend;
                    if (backend == null) {
                        // org.json's put with a null value removes the key, so JSONObject.NULL
                        // keeps "backend" present as null.
                        backend = JSONObject.NULL;
                    }
                    array.put(json.put("backend", backend)
                        .put("state", ApiEnums.stateName(status.state).toLowerCase(Locale.ROOT))
                        .put("name", manifest.name).put("memoryMB", manifest.memoryMB)
                        .put("input", manifest.inputSummary()).put("output", manifest.outputSummary()));
                }
                return array;
            } catch (JSONException e) {
                Fail.unchecked(e);
                return null;
            }
        }
        return new JSONArray();
    }

    /** The owner's rules plus the last evaluation. */
    public final JSONObject protections() {
        ProtectionGate gate = (ProtectionGate) this.gate;
        JSONObject json;
        // Rules and decision are read under the gate's lock, so the pair describes one moment.
        synchronized (gate) {
            json = OwnerProtections.protocolJson(gate.rules, gate.decision);
        }
        return json;
    }

    /** Runs a hub-relayed inference through the API under a hub-scoped client. */
    public final HubLink$Answer run(String hubClient, String modelId, byte[] body, String pathLabel) {
        ProtectionGate gate = (ProtectionGate) this.gate;
        if (!gate.serving()) {
            // The 60 sits where the parsed Retry-After value goes below, so a paused node asks the
            // hub to retry after 60.
            return new HubLink$Answer(GatewayCore.pausedJson(gate), 503, 60);
        }
        GatewayApi api = (GatewayApi) this.api;
        GatewayApi$Ctx ctx = new GatewayApi$Ctx();
        int retry = 0;
        // Only a known path label passes; anything else counts as unlabeled.
        if (pathLabel != null) {
            switch (pathLabel) {
                case "cloud-provider":
                case "hub-public":
                case "ipc":
                case "direct-lan":
                case "hub-lan":
                case "direct-public":
                    break;
                default:
                    pathLabel = null;
                    break;
            }
        }
        ctx.path = pathLabel;
        // A null or empty hub client becomes "hub", so it is rate limited under "hub:hub"; a
        // client "x" gets the key "hub:x".
        String account = hubClient == null || hubClient.isEmpty() ? "hub" : hubClient;
        // Each call builds a fresh token with a wildcard scope, so the relayed run is not tied to
        // any stored token.
        ctx.client = new ClientToken(account, Collections.singleton("*"), 100000, true, false);
        ctx.limiterKey = "hub:" + ctx.client.client;
        // The label path shows the model id only when it matches GatewayApi.MODEL_ID, otherwise
        // "?"; ModelRun still receives the raw id.
        ApiResponse response = api.measured(ctx, "hub-link", "WS",
            "/v1/models/" + (modelId != null && GatewayApi.MODEL_ID.matcher(modelId).matches() ? modelId : "?") + "/run",
            new GatewayApi$ModelRun(api, modelId, body));
        try {
            // Only an integer Retry-After is passed on: " 30 " gives 30, while a missing header or
            // an HTTP date leaves 0.
            String retryAfter = Collections.unmodifiableMap(response.headers).get("Retry-After");
            if (retryAfter != null) {
                retry = Integer.parseInt(retryAfter.trim());
            }
        } catch (NumberFormatException ignored) {
        }
        return new HubLink$Answer(response.body, response.status, retry);
    }

    /** Installs the hub's ticket keys; only 32-byte keys are kept, as copies. */
    public final void ticketKeys(LinkedHashMap<String, byte[]> keys) {
        DirectNode node = (DirectNode) direct;
        if (node == null) {
            return;
        }
        TicketVerifier tickets = node.tickets;
        // A null map clears the installed keys instead of leaving the old ones in place.
        Map<String, byte[]> source = keys == null ? Collections.emptyMap() : keys;
        Map<String, byte[]> copy = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> entry : source.entrySet()) {
            // Entries with a null name, a null value or any length other than 32 are dropped. For
            // example, a 16-byte key and a 32-byte key give one key and the log line "1 ticket
            // key(s)".
            if (entry.getKey() != null && entry.getValue() != null && entry.getValue().length == 32) {
                // Cloned so later changes to the hub's arrays do not reach the installed keys.
                copy.put(entry.getKey(), entry.getValue().clone());
            }
        }
        // The key map is replaced as a whole, never edited in place.
        tickets.keys = Collections.unmodifiableMap(copy);
        ((GatewayLog) log).line("direct: " + ((DirectNode) direct).tickets.keys.size() + " ticket key(s) from the hub");
    }
}
