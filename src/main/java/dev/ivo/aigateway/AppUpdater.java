/*
 * Checks the linked hub for a signed app update, downloads the offered APK and hands it to the
 * system installer, publishing each step as a State in a LiveData for the UI. check() marks
 * CHECKING and queues doCheck on the private worker thread, which tries each endpoint from
 * sources() until one answers. install() runs on the caller's thread, gets unknown-sources consent
 * if needed, and queues doPrepare, which downloads, verifies and commits. StatusReceiver turns
 * PackageInstaller broadcasts back into OFFERED or DONE states on the same instance that get()
 * returns.
 */
package dev.ivo.aigateway;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.MutableLiveData;

import dev.ivo.aigateway.node.HubEndpoint;
import dev.ivo.aigateway.node.NodeProtocol$LanEndpoint;
import dev.ivo.aigateway.runtime.RunResult;
import dev.ivo.aigateway.update.AppUpdate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;


import okhttp3.Request;
import okhttp3.Response;

/**
 * In-app updates fetched from the linked hub: check() reads the hub's signed manifest,
 * install() fetches the offered APK on the user's request and commit() hands it to
 * PackageInstaller; StatusReceiver reports the installer's result back into the state.
 *
 * A single instance per process (see get()); network work runs on this instance's handler thread.
 */
public final class AppUpdater {

    /**
     * commit() puts this action on the installer's callback intent, and StatusReceiver ignores any
     * broadcast that does not carry it.
     */
    public static final String ACTION_INTENT = "dev.ivo.aigateway.UPDATE_INSTALL_STATUS";

    /** UI-facing state; posted from the worker. */
    public static final class State {
        public static final int IDLE = 1;        // no offer known
        public static final int CHECKING = 2;    // manifest check in flight
        public static final int OFFERED = 3;     // prompt: ask the user
        public static final int PREPARING = 4;   // download; user waits
        public static final int AWAITING = 5;    // unknown-sources consent round-trip
        public static final int COMMITTED = 6;   // installer has it; user is in the system UI
        public static final int DONE = 7;        // failed/declined; message explains

        public final int phase;
        public final AppUpdate.Offer offer;
        /**
         * Set only in PREPARING states, from the download callback; every other state passes 0.
         */
        public final long done;               // download progress
        public final String message;

        public State(int phase, AppUpdate.Offer offer, long done, String message) {
            this.phase = phase;
            this.offer = offer;
            this.done = done;
            this.message = message;
        }
    }

    /**
     * Volatile so the unlocked read in get() sees a fully built instance once another thread has
     * published it.
     */
    public static volatile AppUpdater instance;

    public final Context app;

    public final Handler worker;
    public final MutableLiveData<State> state = new MutableLiveData<>(new State(State.IDLE, null, 0, null));
    /**
     * Counts consecutive doCheck runs that found no core or no hub link; reset to 0 on the
     * eleventh such run and whenever a link is found.
     */
    public int waits;

    /** offer → its source endpoint, recorded at check time. */
    public static final class Source {
        public final String base;
        public final HubEndpoint link;
        public Source(String base, HubEndpoint link) { this.base = base; this.link = link; }
    }

    /**
     * Remembers which endpoint produced each offer, so doPrepare downloads from the same source
     * that served the manifest.
     */
    public final ConcurrentHashMap<AppUpdate.Offer, Source> from = new ConcurrentHashMap<>();

    public AppUpdater(Context appCtx) {
        app = appCtx.getApplicationContext();
        HandlerThread t = new HandlerThread("app-update");
        t.start();
        worker = new Handler(t.getLooper());
    }

    /**
     * Double-checked locking: the first call builds the instance from the application context, and
     * later calls skip the lock.
     */
    public static AppUpdater get(Context any) {
        AppUpdater a = instance;
        if (a == null) synchronized (AppUpdater.class) {
            if (instance == null) instance = new AppUpdater(any);
            a = instance;
        }
        return a;
    }

    /** Check for a hub-routed update; a no-op while a check or an install is in flight. */
    public final void check() {
        int p = now().phase;
        // Also covers a queued retry, because doCheck leaves the phase at CHECKING while it waits
        // for a hub link.
        if (p == State.CHECKING || p == State.PREPARING || p == State.COMMITTED) return;
        // The current offer is kept while checking, so the UI can still show it.
        state.postValue(new State(State.CHECKING, now().offer, 0, null));
        worker.post(this::doCheck);
    }

    public final void doCheck() {
        GatewayCore core = CoreHolder.current();
        GatewayLog log = CoreHolder.log(app);
        if (core == null || core.config.hubLink == null) {
            // A few quiet retries, then stop.
            if (waits++ < 10) {
                worker.postDelayed(this::doCheck, 30_000);
            } else {
                waits = 0;
                state.postValue(new State(State.IDLE, null, 0, "not linked to a hub"));
            }
            return;
        }
        waits = 0;
        AppUpdate.Offer offer = null;
        String reason = null;
        boolean reached = false;
        // Every known source: LAN entries first, hub origin last.
        for (Source s : sources(core)) {
            Request mf = new Request.Builder()
                    .url(s.base + "/updates/manifest.json?channel=stable").build();
            // Redirects are off, so a 3xx reply counts as a non-200 status and the loop moves on
            // to the next source.
            try (Response mr = RunResult.httpClient(s.link).newBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS)
                    .followRedirects(false).followSslRedirects(false).build()
                    .newCall(mf).execute()) {
                // A 404 means the endpoint was reached but has no release, so no further sources
                // are tried.
                if (mr.code() == 404) { reached = true; reason = "the hub has no release yet"; break; }
                if (mr.code() != 200 || mr.body() == null) {
                    reason = s.base + ": HTTP " + mr.code(); continue;
                }
                reached = true;
                // A null offer with no exception means no update is offered; reason is cleared so
                // the final IDLE state carries no message.
                offer = AppUpdate.check(ResultKt.utf8(mr.body(), 262144L), core.config.trustedPublishers);
                if (offer != null) from.put(offer, s);
                reason = null;
                break;
            } catch (IOException e) { reason = s.base + ": " + e.getMessage(); }
            catch (AppUpdate.UpdateException e) { reason = e.getMessage(); reached = true; break; }
        }
        // Only a reachable endpoint updates lastCheckMs; if every source failed with I/O or HTTP
        // errors, the previous time is kept.
        if (reached) app.getSharedPreferences("app-update", Context.MODE_PRIVATE)
                .edit().putLong("lastCheckMs", System.currentTimeMillis()).apply();
        if (offer != null) {
            log.line("update available: " + offer + " from the hub (signed by " + offer.keyId + ")");
            state.postValue(new State(State.OFFERED, offer, 0, null));
        } else {
            if (reason != null) log.line("update check: " + reason);
            state.postValue(new State(State.IDLE, null, 0, reason));
        }
    }

    /** User accepted: make sure unknown-install consent exists, then continue on the worker. */
    public final void install(AppCompatActivity from) {
        State current = now();
        AppUpdate.Offer offer = current.offer;
        int p = current.phase;
        if (offer == null || p == State.PREPARING || p == State.COMMITTED) return;
        if (!app.getPackageManager().canRequestPackageInstalls()) {
            state.setValue(new State(State.AWAITING, offer, 0, null));
            from.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + app.getPackageName())));
            return;
        }
        state.setValue(new State(State.PREPARING, offer, 0, null));
        worker.post(() -> doPrepare(offer));
    }

    private void doPrepare(AppUpdate.Offer offer) {
        GatewayLog log = CoreHolder.log(app);
        File staging = new File(app.getCacheDir(), "update-staging");
        Source src = from.get(offer);
        try {
            // An offer missing from the map falls back to the first source. sources() always ends
            // with the hub itself when a link exists, so get(0) has at least one entry.
            if (src == null) {
                GatewayCore core = CoreHolder.current();
                if (core == null || core.config.hubLink == null) throw new IOException("not linked to a hub");
                src = sources(core).get(0);
                from.put(offer, src);
            }
            File apk = AppUpdate.downloadVerified(src.base + offer.url, offer,
                    src.link, staging, done ->
                            state.postValue(new State(State.PREPARING, offer, done, null)));
            commit(apk);
            state.postValue(new State(State.COMMITTED, offer, 0, null));
        } catch (IOException e) {
            delete(staging);
            log.line("update failed: " + e.getMessage());
            state.postValue(new State(State.DONE, offer, 0,
                    "the update could not be downloaded or verified"));
        }
    }

    /** Hand the staged APK to PackageInstaller; the system UI then confirms (signature-checked on upgrade). */
    public final void commit(File apk) throws IOException {
        PackageInstaller pi = app.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(app.getPackageName());
        params.setSize(apk.length());
        // setRequireUserAction exists only on API 31 and later, so older releases keep the
        // installer's default behaviour.
        if (Build.VERSION.SDK_INT >= 31) {
            // Always let the system installer ask the user to confirm.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
        }
        int sid = pi.createSession(params);
        try (PackageInstaller.Session s = pi.openSession(sid)) {
            try (OutputStream os = s.openWrite("base.apk", 0, apk.length());
                 InputStream is = new FileInputStream(apk)) {
                byte[] b = new byte[65536];
                // Copies in 64 KiB chunks until read returns -1 at end of file; fsync then flushes
                // the data before the session is committed.
                for (int n; (n = is.read(b)) > 0; ) os.write(b, 0, n);
                s.fsync(os);
            } catch (IOException e) {
                // A session that could not take the file is abandoned, so none is left behind.
                s.abandon();
                throw e;
            }
            // The session id serves as the request code, so each session gets its own
            // PendingIntent. FLAG_MUTABLE lets the installer add its status extras to the
            // broadcast.
            s.commit(PendingIntent.getBroadcast(app, sid,
                        new Intent(app, StatusReceiver.class).setAction(ACTION_INTENT),
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
                    .getIntentSender());
        }
    }

    /** Every endpoint worth trying, best first: the saved LAN endpoints, then the hub link itself. */
    public final ArrayList<Source> sources(GatewayCore core) {
        ArrayList<Source> out = new ArrayList<>();
        HubEndpoint hub = core.config.hubLink;
        if (hub == null) return out;
        File lan = new File(app.getFilesDir(), "hub-lan.json");
        for (NodeProtocol$LanEndpoint e : (ArrayList<NodeProtocol$LanEndpoint>) GatewayCore.loadLan(lan, hub.url)) {
            try {
                // Each LAN entry reuses the hub's token with its own certificate hash; entries
                // that HubEndpoint.of rejects are skipped silently.
                HubEndpoint link = HubEndpoint.of(e.url, hub.token, e.certSha256);
                out.add(new Source(link.httpBase(), link));
            } catch (IllegalArgumentException ignored) { }
        }
        out.add(new Source(hub.httpBase(), hub));
        return out;
    }

    private static void delete(File f) {
        // If the file cannot be deleted now, deleteOnExit retries when the process ends.
        if (f.exists() && !f.delete()) f.deleteOnExit();
    }

    public final State now() {
        State s = state.getValue();
        // Callers never get null: a missing value reads as IDLE with no offer.
        return s != null ? s : new State(State.IDLE, null, 0, null);
    }

    /** Result from PackageInstaller. */
    public static final class StatusReceiver extends BroadcastReceiver {
        @Override public final void onReceive(Context context, Intent intent) {
            if (!ACTION_INTENT.equals(intent.getAction())) return;
            // If the process was restarted, get() builds a fresh instance whose state is IDLE, so
            // s.offer may be null below.
            AppUpdater u = AppUpdater.get(context);
            Context app = u.app;
            // A broadcast without a status is treated as a plain failure.
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE);
            State s = u.now();
            // This is not a final result: the system still needs the user's confirmation, and
            // another broadcast follows once they answer.
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // System confirmation UI — launched from a non-activity context, so as a new task.
                Intent consent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (consent != null) app.startActivity(consent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            }
            // Log the installer's own reason.
            String detail = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            CoreHolder.log(app).line("update: installer status " + status
                    + (detail != null ? " (" + detail + ")" : ""));
            // On success no new state is posted, so the UI keeps showing COMMITTED.
            if (status == PackageInstaller.STATUS_SUCCESS) return; // nothing to post
            if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
                // The user backed out: the offer stands.
                u.state.postValue(new State(State.OFFERED, s.offer, 0, null));
                return;
            }
            u.state.postValue(new State(State.DONE, s.offer, 0, detail != null ? detail
                    : "the installer refused the update"));
        }
    }
}
