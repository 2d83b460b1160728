package dev.ivo.aigateway;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import dev.ivo.aigateway.lifecycle.OwnerProtections$Rules;
import dev.ivo.aigateway.lifecycle.ProtectionGate;
import dev.ivo.aigateway.model.Hashing;
import dev.ivo.aigateway.pair.DiscoveredHub;
import dev.ivo.aigateway.pair.HubPin;
import dev.ivo.aigateway.pair.OfferedPublisherKeys$Entry;
import dev.ivo.aigateway.pair.PairingJob;
import dev.ivo.aigateway.pair.PairingPayload;
import dev.ivo.aigateway.pair.PublisherRecovery$Result;
import dev.ivo.aigateway.peer.PeerAnswer;
import dev.ivo.aigateway.trust.Ed25519;
import dev.ivo.aigateway.ui.GatewayMonitor;
import dev.ivo.aigateway.ui.PairingProgress;
import dev.ivo.aigateway.ui.Prompt;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.regex.Pattern;


import org.json.JSONArray;
import org.json.JSONObject;

/** The questions the gateway asks the owner, and the answers that act.
 *
 *  <p>{@link Prompt}s are queued and shown one at a time, oldest first, through
 *  {@link #HEAD}. */
public abstract class GatewayActions {

    /** Set by {@link #cancelPairing()}. */
    public static volatile boolean cancelled;

    /** Cleared once a pairing-file check has finished. */
    public static volatile boolean fileAsked;

    /**
     * The thread of the latest pairing, or null before the first one. pair() starts a new one only
     * once this thread has died.
     */
    public static volatile Thread pairing;

    /** One background thread for the answers' work, in order. */
    public static final ExecutorService IO =
      Executors.newSingleThreadExecutor(new NamedThreadFactory((byte) 1));
    /**
     * Handler bound to the main thread's looper.
     */
    public static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Prompt ids are taken with incrementAndGet, so the first id is 1 and no two prompts in this
     * process share an id.
     */
    public static final AtomicLong IDS = new AtomicLong();

    /**
     * Guarded by its own monitor: every read and write of the queue holds that lock.
     */
    public static final ArrayDeque<Prompt> PROMPTS = new ArrayDeque<>();
    /**
     * The oldest queued prompt, or null when the queue is empty. It is set with postValue, so any
     * thread may update it and observers see the latest value.
     */
    public static final MutableLiveData<Prompt> HEAD = new MutableLiveData<>();

    /** Whether the hub has been asked for its publisher keys in this process. */
    public static final AtomicBoolean RECOVERY_TRIED = new AtomicBoolean();

    /** Act on the owner's answer to a queued prompt; a null answer only dismisses it. */
    public static void answer(Context context, long id, Boolean yes) {
        // The tasks below keep this context on the IO thread, so they take the application
        // context, which outlives any screen.
        Context app = context.getApplicationContext();
        Prompt p;
        synchronized (PROMPTS) {
            p = null;
            // There is no break, so the last match wins. Ids are unique, so there is at most one
            // match.
            for (Prompt q : PROMPTS) if (q.id == id) { p = q; }
            if (p != null) PROMPTS.remove(p);
            // Posted while the lock is held, so successive posts follow the queue's own order.
            HEAD.postValue(PROMPTS.peek());
        }
        // An unknown id, such as a prompt already answered, and a dismissal both end here. Either
        // way the prompt is already gone from the queue.
        if (p == null || yes == null) return;
        switch (p.kind) {
            case 1: {
                // A pairing waiting for confirmation.
                GatewayActions$PairHandle handle = (GatewayActions$PairHandle) p.handle;
                // pair() does nothing if another pairing is still running.
                if (yes) pair(app, handle.payload, handle.source);
                else IO.execute(new DeferredTask(app, handle, (byte) 17));
                break;
            }
            case 2: {
                // A pairing-reset file.
                PairingPayload request = (PairingPayload) p.handle;
                if (yes) IO.execute(new DeferredTask(app, request, (byte) 18));
                else IO.execute(new GatewayActions$Maintenance(app, GatewayActions$Maintenance.RESET_DECLINED));
                break;
            }
            case 3: {
                // A publisher key offered by the hub.
                JSONObject key = (JSONObject) p.handle;
                String keyId = key.optString("keyId");
                if (yes) IO.execute(new KeepTask(app, key, keyId, (byte) 2));
                else IO.execute(new GatewayActions$KeyTask(app, keyId, GatewayActions$KeyTask.IGNORE));
                break;
            }
        }
    }

    /** Ask the hub for its publisher keys now (by hand); the outcome goes to {@code done} on the main thread. */
    public static void askHubForKeys(Context context, Consumer<PublisherRecovery$Result> done) {
        Context app = context.getApplicationContext();
        IO.execute(() -> {
            PublisherRecovery$Result result = recoverPublisherKeys(app, true, CoreHolder.trusted(app));
            MAIN.post(() -> done.accept(result));
        });
    }

    /** Stop a running pairing, or clear the pairing screen when none runs. */
    public static void cancelPairing() {
        // Read once, so the check and the interrupt act on the same thread.
        Thread running = pairing;
        // Set before the interrupt, so the thread sees the flag when it wakes.
        cancelled = true;
        // A finished thread stays in the field; it counts as none running.
        if (running != null && running.isAlive()) {
            running.interrupt();
            return;
        }
        // With no pairing thread, the screen is reset to idle here instead.
        PairingProgress.publish(PairingProgress.IDLE);
    }

    /** Queue one confirmation prompt per offered publisher key that has none queued yet. */
    public static void confirmKeys(JSONArray keys) {
        for (int i = 0; i < keys.length(); i++) {
            JSONObject key = keys.optJSONObject(i);
            if (key == null) continue;
            String keyId = key.optString("keyId");
            // One prompt per key, no matter how many re-offers arrive.
            synchronized (PROMPTS) {
                // The check and the enqueue share one hold of the lock (enqueue re-enters it). Two
                // callers therefore cannot queue the same key twice.
                if (queuedKeyIds().contains(keyId)) continue;
                long id = IDS.incrementAndGet();
                // A key that does not decode still gets a prompt, shown with the fingerprint "?".
                byte[] publicKey = Ed25519.decode(key.optString("publicKey"));
                String fingerprint;
                if (publicKey == null) {
                    fingerprint = "?";
                } else {
                    MessageDigest sha256;
                    try {
                        sha256 = MessageDigest.getInstance("SHA-256");
                    } catch (NoSuchAlgorithmException e) {
                        // Every Java platform must provide SHA-256, so this is not expected to
                        // happen.
                        throw new IllegalStateException(e);
                    }
                    String hex = Hashing.hex(sha256.digest(publicKey));
                    // The SHA-256 hex in groups of four, space separated.
                    StringBuilder grouped = new StringBuilder();
                    // A 32-byte digest gives 64 hex digits, which make 16 groups: "0123456789ab…"
                    // becomes "0123 4567 89ab …". A length that is not a multiple of four would
                    // make append throw.
                    for (int at = 0; at < hex.length(); at += 4) {
                        grouped.append(at == 0 ? "" : " ");
                        grouped.append(hex, at, at + 4);
                    }
                    fingerprint = grouped.toString();
                }
                // Kind 3. answer() casts the handle, the key JSON, back to JSONObject.
                enqueue(new Prompt(id, 3, 0,
                        null, null, null, false,
                        keyId, fingerprint, key));
            }
        }
    }

    /** Ask the owner to confirm a pairing before it starts. */
    public static void confirmPairing(PairingPayload payload, int source) {
        // Kind 1. The third argument is 2 for source 3 and 1 otherwise. The PairHandle is what
        // answer() reads back on approval.
        enqueue(new Prompt(IDS.incrementAndGet(), 1,
                source == 3 ? 2 : 1,
                payload.hub, payload.hubCertSha256, payload.publishers,
                payload.code == null, null, null,
                new GatewayActions$PairHandle(payload, source)));
    }

    /**
     * A plain-text report for support: app, device, serving and pairing state, and the recent log
     * lines; handed to {@code done} on the main thread.
     */
    public static void diagnosticsReport(Context context, Consumer<String> done) {
        Context app = context.getApplicationContext();
        IO.execute(() -> {
            StringBuilder sb = new StringBuilder();
            sb.append("app: ").append(CoreHolder.appVersion(app)).append('\n');
            sb.append("device: ").append(CoreHolder.json(app)).append('\n');
            sb.append("serving: ").append(app.getSharedPreferences("gateway", 0).getBoolean("enabled", false))
                    .append(", service running: ").append(GatewayService.running).append('\n');
            sb.append("core: ").append(CoreHolder.current() != null ? "up" : "down");
            if (CoreHolder.error() != null) sb.append(", error: ").append(CoreHolder.error());
            sb.append('\n');
            if (CoreHolder.status != null) sb.append("status: ").append(CoreHolder.status).append('\n');
            PairingProgress p = PairingProgress.current;
            sb.append("pairing: phase ").append(p.phase);
            if (p.hub != null) sb.append(", hub ").append(p.hub);
            if (p.error != null) sb.append(", error ").append(p.error);
            sb.append("\n\nlog:\n");
            for (String line : CoreHolder.log(app).recent()) sb.append(line).append('\n');
            String text = sb.toString();
            MAIN.post(() -> done.accept(text));
        });
    }

    public static void dismissPairing() {
        // A pairing still running keeps its progress on screen.
        if (!PairingProgress.current.inFlight())
            PairingProgress.publish(PairingProgress.IDLE);
    }

    /**
     * Appends at the tail. HEAD changes only if the queue was empty, because peek returns the
     * oldest prompt.
     */
    public static void enqueue(Prompt prompt) {
        synchronized (PROMPTS) {
            PROMPTS.add(prompt);
            HEAD.postValue(PROMPTS.peek());
        }
    }

    /** Turn automatic recipes on (they are then fetched, installed and published as they come);
     *  {@code done} hears null or the error on the main thread. */
    public static void fetchInstallPublish(Context context, Consumer<String> done) {
        IO.execute(new DeferredTask(context.getApplicationContext(), done, (byte) 13));
    }

    /** Pair on a background thread. One at a time: a call while a pairing runs does nothing. */
    public static void pair(Context context, PairingPayload payload, int source) {
        // While a pairing thread is alive, the new payload is dropped with no status, progress or
        // prompt.
        if (pairing != null && pairing.isAlive()) return;
        CoreHolder.status = "Pairing with " + payload.hub + "…";
        // Cleared before the thread starts, so a cancel left over from an earlier run cannot stop
        // this one.
        cancelled = false;
        String hub = payload.hub;
        boolean discovered = payload.code == null;
        // Progress is published before the thread starts, so the screen changes at once. Stage 3
        // means no code was given, stage 2 means a code was given.
        PairingProgress.publish(new PairingProgress(
                discovered ? 3 : 2,
                discovered, hub, null, null, null, null, 0L, 0, null));
        (pairing = new Thread(new PairingJob(context, payload, source, (byte) 1),
                "pairing")).start();
    }

    /** Pair with a hub found on the network, with an optional typed code
     *  (spaces and dashes are ignored). */
    public static void pairWithDiscovered(Context context, DiscoveredHub hub, String code) {
        Context app = context.getApplicationContext();
        Pattern pattern = PairingPayload.CODE;
        String flat = "";
        if (code != null) {
            // Example: " ab-12 cd " becomes "AB12CD".
            flat = code.replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
        }
        // An empty result means pairing without a code. Anything else must match CODE.
        if (!flat.isEmpty() && !PairingPayload.CODE.matcher(flat).matches()) {
            Fail.illegalArgument("code: 4–32 letters or digits");
            return;
        }
        pair(app,
                new PairingPayload(hub.pairUrl(), flat.isEmpty() ? null : flat,
                        null, hub.certSha256, null, null, null, true), 1);
    }

    /** Look up a queued prompt by id, wherever it is in the queue. */
    public static Prompt promptById(long id) {
        synchronized (PROMPTS) {
            for (Prompt p : PROMPTS) if (p.id == id) return p;
            return null;
        }
    }

    /** The key ids that already have a request queued. */
    public static ArrayList<String> queuedKeyIds() {
        // Collected under the lock into a new list, so callers can iterate it without holding the
        // lock.
        ArrayList<String> ids = new ArrayList<>();
        synchronized (PROMPTS) {
            for (Prompt p : PROMPTS) if (p.kind == 3) ids.add(p.keyId);
        }
        return ids;
    }

    /** When no publisher is trusted and none is offered, ask the hub for its publisher
     *  keys and queue them for confirmation. Asked about, never applied. One automatic
     *  attempt per process once the hub has answered; {@code byHand} asks again. */
    public static PublisherRecovery$Result recoverPublisherKeys(Context context, boolean byHand,
                                                                ArrayList trusted) {
        MatcherMatchResult store = CoreHolder.store(context);
        GatewayCore core = CoreHolder.current();
        boolean hubLinked = core != null && core.config.hubLink != null;
        // Nothing is asked without an identity from a pairing.
        boolean identified = CoreHolder.vault(context).pin() != null
                || CoreHolder.vault(context).get() != null;
        boolean headless = CoreHolder.headless(context, null);
        ArrayList offeredEntries;
        // The offered entries are copied under the store's lock and counted outside it.
        synchronized (store) {
            offeredEntries = new ArrayList<>(((LinkedHashMap) store.groupValues_).values());
        }
        // Read before the request. A call made by hand ignores it.
        boolean tried = RECOVERY_TRIED.get();
        // Any one of these conditions skips the hub call altogether, so nothing is asked and
        // RECOVERY_TRIED is not changed.
        if (!identified || headless || !hubLinked || trusted.size() != 0
                || offeredEntries.size() != 0 || (!byHand && tried))
            return PublisherRecovery$Result.SKIPPED;
        PeerAnswer response;
        try {
            response = new HubMarketClient().call("/v1/publishers", null);
        } catch (IOException unreachable) {
            CoreHolder.log(context).line("pairing: no trusted publisher; cannot ask the hub"
                    + " for its keys now: " + unreachable.getMessage());
            return PublisherRecovery$Result.OFFLINE;
        }
        int status = response.status;
        // Set only once the hub has answered, whatever the status. A network failure leaves it
        // unset, so the next automatic attempt asks again.
        RECOVERY_TRIED.set(true);
        JSONArray offered;
        try {
            // A non-200 status is reported as REFUSED, the same as an IllegalArgumentException
            // from parsing.
            if (status != 200) throw new IllegalArgumentException("HTTP " + status);
            offered = ResultKt.parse(response.body);
        } catch (IllegalArgumentException refused) {
            CoreHolder.log(context).line("pairing: no trusted publisher; the hub refused /v1/publishers: "
                    + refused.getMessage());
            return PublisherRecovery$Result.REFUSED;
        }
        if (offered.length() == 0) {
            CoreHolder.log(context).line("pairing: no trusted publisher, and the hub offers none");
            return PublisherRecovery$Result.NONE_OFFERED;
        }
        // With no stored pin, the offer is recorded with a null origin.
        HubPin pin = HubPin.fromJson(CoreHolder.vault(context).pin());
        store.offered(pin != null ? pin.pairOrigin : null,
                offered, new JSONArray(), System.currentTimeMillis());
        JSONArray ready = new JSONArray();
        // Only entries that the store returns for re-offering, given the trusted keys and the ids
        // already queued, become prompts.
        for (Object entry : store.toReoffer(trusted, queuedKeyIds()))
            ready.put(((OfferedPublisherKeys$Entry) entry).key());
        CoreHolder.log(context).line("pairing: no trusted publisher; the hub offers "
                + offered.length() + " key(s), asking for confirmation");
        confirmKeys(ready);
        return PublisherRecovery$Result.OFFERED;
    }

    /** Ask the owner again about publisher keys the hub offered, off the main thread. */
    public static void reofferPublisherKeys(Context context) {
        Context app = context.getApplicationContext();
        IO.execute(new GatewayActions$Maintenance(app, GatewayActions$Maintenance.OFFERED_KEYS));
    }

    /** Hand a configuration change to the IO thread. */
    public static void setConfig(Context context, String key, Object value, Consumer<String> after) {
        Context app = context.getApplicationContext();
        IO.execute(new SettingTask(app, key, value, after, (byte) 1));
    }

    /** Save the owner's protection rules and enforce them at once. */
    public static void setProtections(Context context, OwnerProtections$Rules rules) {
        // apply() writes the rules asynchronously, while the gate below takes them at once.
        context.getApplicationContext().getApplicationContext()
                .getSharedPreferences("protections", 0).edit()
                .putString("rules", rules.json().toString()).apply();
        ProtectionGate.NODE.setRules(rules, System.currentTimeMillis());
        GatewayMonitor.get().refresh();
    }

    /** Turn the gateway service on or off, and remember the choice. */
    public static void setServing(Context context, boolean serving) {
        Context app = context.getApplicationContext();
        // The choice is stored before the service is started or stopped.
        app.getSharedPreferences("gateway", 0).edit()
                .putBoolean("enabled", serving).apply();
        Intent intent = new Intent(app, GatewayService.class);
        // startForegroundService requires the service to call startForeground shortly after it
        // starts.
        if (serving) app.startForegroundService(intent);
        else app.stopService(intent);
        GatewayMonitor.get().refresh();
    }

    /** Ask the owner about the publisher keys the hub offered, ignored ones too when {@code all}. */
    public static void startOwnerPairing(Context context, boolean all) {
        IO.execute(new GatewayActions$RefreshTask(context.getApplicationContext(), all, (byte) 0));
    }
}
