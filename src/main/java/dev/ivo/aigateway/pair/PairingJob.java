/*
 * Pairs this device with a hub and, on success, switches it to node serving. With a code it makes
 * one exchange at /v1/pair; without one it runs the device authorization poll. Either way the
 * result is one JSON answer holding a token, a link and a pin. The link is checked against any pin
 * the vault already holds. Publisher keys are then split into trusted and offered, and the config
 * edit is built. Only after that are the vault entry, gateway.conf and the headless preference
 * written, the offered keys recorded, and the core reloaded. Progress goes out as PairingProgress
 * states: 4 while polling, 5 or 6 on success, 7 on failure. Cancellation is checked between these
 * stages.
 */
package dev.ivo.aigateway.pair;

import android.content.Context;
import android.os.Build;

import dev.ivo.aigateway.ConnectionPool;
import dev.ivo.aigateway.CoreHolder;
import dev.ivo.aigateway.GatewayActions;
import dev.ivo.aigateway.MatcherMatchResult;
import dev.ivo.aigateway.ResultKt;
import dev.ivo.aigateway.TrustHandler;
import dev.ivo.aigateway.config.ConfigEdits;
import dev.ivo.aigateway.node.HubEndpoint;
import dev.ivo.aigateway.peer.PeerAnswer;
import dev.ivo.aigateway.runtime.RunResult;
import dev.ivo.aigateway.ui.PairingProgress;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kind 1, the pairing job: trades the code, or a device authorization the owner approves on the
 * hub, for a node token; stores the token and the hub pin in the vault, writes the node's
 * gateway.conf, keeps the publisher keys and settings the hub gives, and turns serving on.
 */
public final class PairingJob implements Runnable {
    public final Context context;
    public final PairingPayload payload;
    public final int source;
    public final byte classId;

    /**
     * The media type of every request body that post sends.
     */
    public static final MediaType JSON = MediaType.get("application/json");

    public PairingJob(Context context, PairingPayload payload, int source, byte classId) {
        this.context = context;
        this.payload = payload;
        this.source = source;
        this.classId = classId;
    }

    @Override
    public final void run() {
        Context app = this.context.getApplicationContext();
        // A null code selects device authorization; any code, even an empty one, selects the code
        // exchange.
        boolean device = payload.code == null;
        try {
            pair(app, payload, device);
        } catch (Throwable t) {
            // A set cancel flag or an interrupt, including one raised from Thread.sleep while
            // polling, always reads "pairing cancelled", whatever the real cause. Otherwise the
            // exception message is used, or the class's simple name when the message is null.
            String message;
            if (GatewayActions.cancelled || t instanceof InterruptedException) message = "pairing cancelled";
            else message = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
            CoreHolder.status = message;
            CoreHolder.log(app).line("pairing: " + message);
            // State 7 is the failure state and carries the message; the hub is the payload's,
            // since no answer may exist.
            PairingProgress.publish(new PairingProgress(7, device, payload.hub, null, null, null, null, 0L, 0, message));
        }
    }

    public static void pair(Context app, PairingPayload payload, boolean device) throws Exception {
        // One client serves the whole pairing. It is built for the payload's hub and pin, so the
        // code exchange, the device grant and each poll all go through it.
        OkHttpClient http = RunResult.httpClient(new HubEndpoint(payload.hub, null, payload.hubCertSha256));
        ConnectionPool vault = CoreHolder.vault(app);
        File confFile = CoreHolder.confFile(app);
        // With no config file the edit starts from an empty text, so a first pairing builds the
        // config from scratch.
        JSONObject root = ConfigEdits.parse(confFile.isFile() ? CoreHolder.readConf(app) : "");
        String name = root.optString("name", "").trim();
        // The node name is the config's name, trimmed. When that is blank, for example "  ", the
        // device model is sent instead.
        JSONObject ask = new JSONObject().put("name", name.isEmpty() ? Build.MODEL : name)
                .put("device", CoreHolder.json(app));
        JSONObject answer;
        if (!device) {
            // Only this path sends the code and app version. Statuses 404 and 429 get their own
            // messages; answer() refuses any other non-200 status.
            ask.put("code", payload.code).put("appVersion", CoreHolder.appVersion(app));
            PeerAnswer r = post(app, http, payload.hub + "/v1/pair", ask);
            if (r.status == 404) throw new IllegalStateException("the pairing code is unknown, or was used or expired");
            if (r.status == 429) throw new IllegalStateException("too many attempts (HTTP 429)");
            answer = answer(r);
        } else {
            answer = authorize(app, http, payload, ask);
        }
        // The answer has arrived, but nothing is written until the check at 303 passes too. A
        // cancel up to then leaves the vault and config untouched.
        if (GatewayActions.cancelled) throw new InterruptedException();

        // A missing token becomes an empty string, and a missing hub name becomes "hub".
        String token = answer.optString("token", "");
        String hubName = answer.optString("hub", "hub");
        HubEndpoint link;
        // The pin is the answer's certSha256 when present, else the payload's pin, else an empty
        // string.
        try {
            // Without a link the hub's own origin is dialled, at the default path.
            link = HubEndpoint.of(answer.optString("link", HubPin.origin(payload.hub)), token,
                    answer.optString("certSha256", payload.hubCertSha256 == null ? "" : payload.hubCertSha256));
        } catch (IllegalArgumentException e) {
            // Rewrapped so run reports the reason under "the hub's answer is not usable".
            throw new IllegalStateException("the hub's answer is not usable: " + e.getMessage());
        }
        try {
            // Compares the new link and pin with the pin the vault already holds. A repoint
            // refusal stops pairing here, before any write.
            HubPin.checkLink(vault.pin(), link.url, link.certSha256);
        } catch (HubPin$RepointException e) {
            throw new IllegalStateException("this device is paired with another hub: " + e.getMessage());
        }

        // Keys the payload carries or names, and those the hub lists as trusted, are trusted; the
        // hub's other keys wait for the owner.
        JSONArray trusted = new JSONArray();
        // Offered keys go to the offered store, not to the config, and wait for the owner.
        JSONArray offered = new JSONArray();
        JSONArray carried = payload.trustedPublishers;
        // Keys carried in the payload come first, then those the hub marks as trusted; both lists
        // are optional.
        for (int i = 0; carried != null && i < carried.length(); i++) trusted.put(carried.opt(i));
        JSONArray hubTrusted = answer.optJSONArray("trustedPublishers");
        for (int i = 0; hubTrusted != null && i < hubTrusted.length(); i++) trusted.put(hubTrusted.opt(i));
        JSONArray hubOffered = answer.optJSONArray("offeredPublishers");
        for (int i = 0; hubOffered != null && i < hubOffered.length(); i++) {
            JSONObject key = hubOffered.optJSONObject(i);
            if (key == null) continue;
            // A hub-offered key whose keyId the payload names is promoted. For example, an offered
            // key "k1" with "k1" in payload.publishers is trusted, while an unnamed "k2" is only
            // offered. Entries that are not objects are dropped.
            if (payload.publishers.contains(key.optString("keyId"))) trusted.put(key);
            else offered.put(key);
        }
        // The payload's setting wins over the hub's. When neither gives one it stays null, and the
        // config field is left as it was.
        Boolean autoApply = payload.autoApplyRecipes != null ? payload.autoApplyRecipes
                : answer.has("autoApplyRecipes") ? Boolean.valueOf(answer.optBoolean("autoApplyRecipes")) : null;
        Boolean headless = payload.headless != null ? payload.headless
                : answer.has("headless") ? Boolean.valueOf(answer.optBoolean("headless")) : null;

        // The token stays in the vault; the hub block has none, so the config takes the vault's.
        ArrayList<String> changed = new ArrayList<>(List.of("role", "hub"));
        // role and hub are always rewritten. Other names are added to changed only when this
        // pairing actually set them.
        root.put("role", "node");
        root.put("hub", new JSONObject().put("url", link.url).put("certSha256", link.certSha256));
        // The name is listed only when addPublishers reports that it changed root.
        if (ConfigEdits.addPublishers(root, trusted)) changed.add("trustedPublishers");
        if (autoApply != null) {
            root.put("autoApplyRecipes", autoApply.booleanValue());
            changed.add("autoApplyRecipes");
        }
        if (headless != null) {
            root.put("headless", headless.booleanValue());
            changed.add("headless");
        }
        // The edit is built, and cancellation is checked once more, before the first write.
        ConfigEdits.Edit edit = ConfigEdits.validated(root, changed, new ArrayList<>(), token);
        if (GatewayActions.cancelled) throw new InterruptedException();

        // Two origins are recorded: the one pairing was requested at, and the link's. These may
        // differ when the hub answers with a link elsewhere.
        String pairOrigin = HubPin.origin(payload.hub);
        // The vault is written before gateway.conf, and the config's hub block carries no token.
        vault.put(token, new JSONObject().put("pair", pairOrigin).put("link", HubPin.origin(link.url))
                .put("certSha256", link.certSha256).toString());
        TrustHandler.write(confFile, edit.json());
        if (headless != null)
            app.getSharedPreferences("pairing", 0).edit().putBoolean("headless", headless.booleanValue()).commit();

        MatcherMatchResult store = CoreHolder.store(app);
        // Offered keys are filed under the pairing origin with the current time.
        store.offered(pairOrigin, offered, new JSONArray(), System.currentTimeMillis());
        // Keys due for reoffer are sent for confirmation only when the device is not headless.
        if (!CoreHolder.headless(app, null)) {
            JSONArray ready = new JSONArray();
            for (Object entry : store.toReoffer(CoreHolder.trusted(app), GatewayActions.queuedKeyIds()))
                ready.put(((OfferedPublisherKeys$Entry) entry).key());
            GatewayActions.confirmKeys(ready);
        }

        // A pending answer gives state 6 and a status suffix; otherwise the state is 5.
        boolean pending = answer.optBoolean("pending", false);
        CoreHolder.status = "Paired with " + hubName + (pending ? " (waiting for the hub's approval)" : "");
        CoreHolder.log(app).line("pairing: paired with " + hubName + " at " + pairOrigin + " as "
                + answer.optString("node", "?") + ", link " + link.url + ", " + trusted.length()
                + " trusted and " + offered.length() + " offered publisher key(s)" + (pending ? ", pending approval" : ""));
        PairingProgress.publish(new PairingProgress(pending ? 6 : 5, device, payload.hub, hubName,
                null, null, null, 0L, 0, null));
        // The core reloads the new config before serving is turned on.
        CoreHolder.reload(app);
        GatewayActions.setServing(app, true);
    }

    /** Device authorization: shows the user code and polls until the owner decides on the hub. */
    public static JSONObject authorize(Context app, OkHttpClient http, PairingPayload payload, JSONObject ask)
            throws Exception {
        // The grant must be a 200 answer that carries deviceCode, userCode and verificationUrl; if
        // any is missing, pairing stops.
        JSONObject grant = answer(post(app, http, payload.hub + "/v1/pair/device", ask));
        String deviceCode = grant.optString("deviceCode", "");
        String userCode = grant.optString("userCode", "");
        String url = grant.optString("verificationUrl", "");
        if (deviceCode.isEmpty() || userCode.isEmpty() || url.isEmpty())
            throw new IllegalStateException("the hub's answer is not usable: no deviceCode, userCode or verificationUrl");
        // The complete verification URL is optional and stays null when absent.
        String complete = grant.optString("verificationUrlComplete", null);
        // expiresIn is in seconds and defaults to 600, giving a deadline 600000 ms after now.
        long expiresAtMs = System.currentTimeMillis() + grant.optLong("expiresIn", 600L) * 1000L;
        // The interval is at least 1 s, so an interval of 0 or less becomes 1.
        int interval = Math.max(1, grant.optInt("interval", 5));
        JSONObject poll = new JSONObject().put("deviceCode", deviceCode);
        // Each round publishes state 4 with the codes, sleeps, checks cancel and expiry, then
        // polls once. The loop ends only by returning or throwing.
        while (true) {
            PairingProgress.publish(new PairingProgress(4, true, payload.hub, null, userCode, url, complete,
                    expiresAtMs, interval, null));
            Thread.sleep(interval * 1000L);
            if (GatewayActions.cancelled) throw new InterruptedException();
            if (System.currentTimeMillis() >= expiresAtMs)
                throw new IllegalStateException("the code expired before this device was approved");
            PeerAnswer r = post(app, http, payload.hub + "/v1/pair/device/token", poll);
            // A 200 poll answer is the pairing answer that pair goes on with.
            if (r.status == 200) return answer(r);
            JSONObject error = null;
            try {
                // A body that is not JSON, or has no error object, leaves the code empty, so the
                // default branch reports the status.
                error = new JSONObject(r.body).optJSONObject("error");
            } catch (JSONException e) {
                // Not JSON: reported with the status below.
            }
            String code = error == null ? "" : error.optString("code", "");
            switch (code) {
                case "authorization_pending":
                    continue;
                case "slow_down":
                    // Each slow_down adds 5 s, so intervals go 5, 10, 15; the wait never shrinks
                    // again.
                    interval += 5;
                    continue;
                case "expired_token":
                    throw new IllegalStateException("the code expired before this device was approved");
                case "access_denied":
                    throw new IllegalStateException("the hub denied this device");
                default:
                    throw new IllegalStateException(refusal(r));
            }
        }
    }

    /** One JSON POST to the hub; a network failure reads "cannot reach". */
    public static PeerAnswer post(Context app, OkHttpClient http, String url, JSONObject body) {
        // Each request asks for JSON and names the app version in its User-Agent.
        okhttp3.Request request = new okhttp3.Request.Builder().url(url)
                .header("Accept", "application/json")
                .header("User-Agent", "aigateway-node/" + CoreHolder.appVersion(app))
                .post(RequestBody.create(body.toString(), JSON)).build();
        // try-with-resources closes the response after the body is read.
        try (Response r = http.newCall(request).execute()) {
            return new PeerAnswer(r.code(), ResultKt.utf8(r.body(), 65536L), null);
        } catch (IOException e) {
            // Only I/O failures are rewrapped, naming the origin and not the full path; HTTP error
            // statuses come back as answers.
            throw new IllegalStateException("cannot reach " + HubPin.origin(url) + ": "
                    + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()), e);
        }
    }

    /** A 200 answer's JSON object; anything else is refused with the hub's message. */
    public static JSONObject answer(PeerAnswer r) {
        // Any status other than 200 is refused, even another 2xx.
        if (r.status != 200) throw new IllegalStateException(refusal(r));
        try {
            return new JSONObject(r.body);
        } catch (JSONException e) {
            throw new IllegalStateException("the hub's answer is not usable: " + e.getMessage());
        }
    }

    /**
     * The hub's message is preferred, then its code, then nothing. For example, status 403 with
     * {"error":{"code":"x"}} gives "the hub answered HTTP 403: x".
     */
    public static String refusal(PeerAnswer r) {
        String message = "";
        try {
            JSONObject error = new JSONObject(r.body).optJSONObject("error");
            if (error != null) message = error.optString("message", error.optString("code", ""));
        } catch (JSONException e) {
            // No error object: the status alone.
        }
        return "the hub answered HTTP " + r.status + (message.isEmpty() ? "" : ": " + message);
    }
}
