/*
 * Browses mDNS once. onServiceFound queues each service, capped at 32 pending, and next() resolves
 * them one at a time, guarded by the resolving flag. Each resolved service that has a host and a
 * pin matching DiscoveredHub.HEX64 goes into found. finish runs on the main thread, either after
 * BROWSE_MS or at once when the browse cannot start. It sets done, copies found, stops discovery
 * and calls the callback. toResolve, found, resolving and done are guarded by this object's
 * monitor. done is never cleared, so each instance delivers at most one result and a new browse
 * needs a new instance.
 */
package dev.ivo.aigateway;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import dev.ivo.aigateway.pair.DiscoveredHub;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * One mDNS browse for hubs (_aigateway._tcp): services found within a few seconds are resolved
 * one at a time, and the hubs that carry a certificate pin are handed to the callback as a list
 * of {@link DiscoveredHub}, once, on the main thread. A browse that cannot start delivers an
 * empty list.
 */
public final class NsdHubDiscovery {

    /**
     * The browse window: services resolved within 4000 ms are delivered, and later ones are
     * dropped.
     */
    static final long BROWSE_MS = 4000;

    public final Context app;
    public final GatewayLog log;
    /**
     * Services waiting to be resolved. The cap of 32 counts only entries not yet polled.
     */
    public final ArrayDeque<NsdServiceInfo> toResolve = new ArrayDeque<>();
    /**
     * Keyed by "pin@address", so the same hub seen twice at one address is kept once, and a later
     * resolve replaces the earlier entry.
     */
    public final LinkedHashMap<String, DiscoveredHub> found = new LinkedHashMap<>();
    /**
     * resolving marks one resolve in flight. done marks that the result has been delivered.
     */
    public boolean resolving, done;
    public NsdManager nsd;
    public NsdManager.DiscoveryListener listener;

    public NsdHubDiscovery(Context context, GatewayLog log) {
        this.app = context.getApplicationContext();
        this.log = log;
    }

    public void browse(Consumer cb) {
        Handler main = new Handler(Looper.getMainLooper());
        nsd = app.getSystemService(NsdManager.class);
        listener = new NsdManager.DiscoveryListener() {
            public void onDiscoveryStarted(String t) {}
            public void onServiceFound(NsdServiceInfo info) {
                synchronized (NsdHubDiscovery.this) {
                    // Once done is set, late finds are ignored, so nothing is resolved after
                    // delivery.
                    if (done || toResolve.size() >= 32) return;
                    toResolve.add(info);
                    next();
                }
            }
            public void onServiceLost(NsdServiceInfo info) {}
            public void onDiscoveryStopped(String t) {}
            public void onStartDiscoveryFailed(String t, int err) {
                log.line("mDNS: hub discovery failed (" + err + ")");
                // This finish is posted to the main thread, like the timed one. The delayed finish
                // scheduled in browse() may still run later; done makes that second call return at
                // once.
                main.post(() -> finish(cb));
            }
            public void onStopDiscoveryFailed(String t, int err) {}
        };
        try {
            nsd.discoverServices("_aigateway._tcp", NsdManager.PROTOCOL_DNS_SD, listener);
        } catch (RuntimeException e) {
            log.line("mDNS: hub discovery failed: " + e);
            // Clearing listener makes finish skip stopServiceDiscovery for a discovery that never
            // started.
            listener = null;
            main.post(() -> finish(cb));
            return;
        }
        main.postDelayed(() -> finish(cb), BROWSE_MS);
    }

    @SuppressWarnings("deprecation")
    synchronized void next() {
        // Only one resolve runs at a time. The next one starts from the listener of the resolve
        // before it.
        if (resolving || done || toResolve.isEmpty()) return;
        resolving = true;
        nsd.resolveService(toResolve.poll(), new NsdManager.ResolveListener() {
            public void onResolveFailed(NsdServiceInfo info, int err) {
                synchronized (NsdHubDiscovery.this) {
                    // A failed resolve is dropped and the queue moves on.
                    resolving = false;
                    next();
                }
            }
            public void onServiceResolved(NsdServiceInfo info) {
                synchronized (NsdHubDiscovery.this) {
                    resolving = false;
                    Map<String, byte[]> txt = info.getAttributes();
                    String cert = GatewayNsd.txt(txt, "certSha256");
                    // Colons are removed and the text is lower-cased, so "AB:0F" becomes "ab0f". A
                    // missing certSha256 becomes "", which fails the pattern, and the hub is
                    // skipped.
                    String pin = cert == null ? "" : cert.replace(":", "").trim().toLowerCase(Locale.ROOT);
                    if (info.getHost() != null && DiscoveredHub.HEX64.matcher(pin).matches()) {
                        String name = GatewayNsd.txt(txt, "name");
                        String url = GatewayNsd.txt(txt, "url");
                        ArrayList<String> addrs = new ArrayList<>();
                        addrs.add(info.getHost().getHostAddress());
                        // Falls back to the service name when the TXT record has no name, and to
                        // "" when it has no url.
                        found.put(pin + "@" + addrs.get(0), new DiscoveredHub(name != null ? name : info.getServiceName(),
                                pin, url != null ? url : "", info.getPort(), addrs));
                    }
                    // Continues with the queue whether this hub was kept or skipped.
                    next();
                }
            }
        });
    }

    void finish(Consumer cb) {
        ArrayList<DiscoveredHub> hubs;
        synchronized (this) {
            // Only the first call delivers. Later calls, from the timer or a start failure, return
            // here.
            if (done) return;
            done = true;
            hubs = new ArrayList<>(found.values());
        }
        // Discovery is stopped and the callback is called outside the lock. A RuntimeException
        // from stopping is ignored so that the callback still runs.
        if (listener != null) {
            try {
                nsd.stopServiceDiscovery(listener);
            } catch (RuntimeException ignored) {
            }
        }
        cb.accept(hubs);
    }
}
