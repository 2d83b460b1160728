/*
 * Advertises this node over DNS-SD through NsdManager and browses for other gateways, feeding
 * resolved services into a DiscoveredGateways sink. Each browse listener pushes found services
 * onto two parallel bounded queues. next() pops one pair at a time and resolves it, and every
 * resolve callback clears the resolving flag and calls next() again, so resolves run strictly one
 * after another. Nothing is resolved until sink is set, and stopDiscovery clears the sink, queues
 * and found map together. The object's monitor guards the queues, flag, sink and registration,
 * while the sink's own monitor guards its found map.
 */
package dev.ivo.aigateway;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import dev.ivo.aigateway.peer.DiscoveredGateways;
import dev.ivo.aigateway.peer.DiscoveredGateways$Gateway;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * mDNS/DNS-SD: advertise our own gateway and discover other gateways.
 *
 * TXT records carry the node's name, version and an optional certificate fingerprint.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class GatewayNsd {
    /** Active discovery listeners. */
    public final Serializable discovery;
    /** Found services are queued and resolved one at a time from the resolve callback. */
    public Object toResolve;
    /** The kind of each queued service, parallel to toResolve. */
    public Object toResolveKind;
    // The NsdManager system service, stored as Object and cast at each use.
    public final Object nsd;
    public final Object log;
    // True while one resolveService call is outstanding; next() starts nothing while it is set.
    public boolean resolving;
    // The DiscoveredGateways that receives resolved services; while null, next() resolves nothing
    // and queued services wait.
    public Object sink;
    // The RegistrationListener of the current advertisement, or null when nothing is advertised.
    public Object registration;
    // Bounds the resolve queue: a service found while 32 are already queued is dropped.
    private static final int MAX_PENDING = 32; // hard structural bound (no unbounded growth)

    public GatewayNsd(Context ctx, GatewayLog log) {
        this.discovery = new ArrayList<NsdManager.DiscoveryListener>();
        this.toResolve = new ArrayDeque<NsdServiceInfo>();
        this.toResolveKind = new ArrayDeque<String>();
        this.nsd = ctx.getSystemService(NsdManager.class);
        this.log = log;
    }

    /** Reads a TXT attribute as UTF-8, or null when it is absent. */
    public static String txt(Map<String, byte[]> m, String key) {
        // A null map is treated like a missing key, so callers can pass getAttributes() without a
        // check.
        byte[] v = m == null ? null : m.get(key);
        return v == null ? null : new String(v, java.nio.charset.StandardCharsets.UTF_8);
    }

    public synchronized void advertise(String type, String nodeName, int port, String version, String certSha256) {
        // Replaces any earlier advertisement, so at most one registration is held at a time.
        stopAdvertising();
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(nodeName);
        info.setServiceType(type);
        info.setPort(port);
        info.setAttribute("name", nodeName);
        info.setAttribute("version", version);
        // The certificate fingerprint is optional.
        if (certSha256 != null) info.setAttribute("certSha256", certSha256);
        NsdManager.RegistrationListener listener = new NsdManager.RegistrationListener() {
            public void onServiceRegistered(NsdServiceInfo i) { ((GatewayLog) log).line("mDNS: advertising " + i.getServiceName() + "." + type); }
            public void onRegistrationFailed(NsdServiceInfo i, int err) { ((GatewayLog) log).line("mDNS: advertise failed (" + err + ")"); }
            public void onServiceUnregistered(NsdServiceInfo i) {}
            public void onUnregistrationFailed(NsdServiceInfo i, int err) {}
        };
        // Stored before registering so stopAdvertising can unregister it, and cleared again if
        // registerService throws.
        registration = listener;
        try { ((NsdManager) nsd).registerService(info, NsdManager.PROTOCOL_DNS_SD, listener); }
        catch (RuntimeException e) { registration = null; ((GatewayLog) log).line("mDNS: advertise failed: " + e); }
    }

    /** Browses one service type; services found under it are tagged with {@code kind}. */
    public void browse(String type, String kind) {
        NsdManager.DiscoveryListener l = new NsdManager.DiscoveryListener() {
            public void onDiscoveryStarted(String t) {}
            public void onServiceFound(NsdServiceInfo info) {
                // Queue the service (bounded) and start resolving.
                synchronized (GatewayNsd.this) {
                    // When 32 services already wait, the new one is dropped, but next() still runs
                    // so resolving starts if it is idle.
                    if (((ArrayDeque) toResolve).size() < MAX_PENDING) {
                        ((ArrayDeque) toResolve).add(info);
                        ((ArrayDeque) toResolveKind).add(kind);
                    }
                    // Called under the same lock as the enqueue, so the queues and the resolving
                    // flag are seen together.
                    next();
                }
            }
            public void onServiceLost(NsdServiceInfo info) {
                DiscoveredGateways current;
                // The sink is read under this object's lock, then the found map is edited under
                // the sink's lock, the same order the resolve callback uses.
                synchronized (GatewayNsd.this) { current = (DiscoveredGateways) sink; }
                if (current != null) {
                    // The removal key must match the kind/clip(serviceName) key that
                    // onServiceResolved stores, or the lost entry stays.
                    String serviceName = info.getServiceName();
                    synchronized (current) {
                        ((LinkedHashMap) current.found).remove(kind + "/" + DiscoveredGateways.clip(serviceName));
                    }
                }
            }
            public void onDiscoveryStopped(String t) {}
            public void onStartDiscoveryFailed(String t, int err) { ((GatewayLog) log).line("mDNS: discovery of " + type + " failed (" + err + ")"); }
            public void onStopDiscoveryFailed(String t, int err) {}
        };
        // The listener is kept only when discoverServices accepts it, so stopDiscovery only stops
        // listeners that were started.
        try {
            ((NsdManager) nsd).discoverServices(type, NsdManager.PROTOCOL_DNS_SD, l);
            ((ArrayList) discovery).add(l);
        } catch (RuntimeException e) { ((GatewayLog) log).line("mDNS: discovery of " + type + " failed: " + e); }
    }

    @SuppressWarnings("deprecation")
    public synchronized void next() {
        // Three gates: one resolve at a time, something queued, and a sink to deliver to.
        if (resolving || ((ArrayDeque) toResolve).isEmpty() || sink == null) return;
        resolving = true;
        // The kind is polled together with the service below, which keeps both queues aligned
        // one-to-one.
        final String kind = (String) ((ArrayDeque) toResolveKind).poll(); // FIFO, parallel to toResolve
        ((NsdManager) nsd).resolveService((NsdServiceInfo) ((ArrayDeque) toResolve).poll(), new NsdManager.ResolveListener() {
            public void onResolveFailed(NsdServiceInfo info, int err) {
                synchronized (GatewayNsd.this) {
                    // A failed resolve just frees the slot and moves on to the next queued
                    // service.
                    resolving = false;
                    next();
                }
            }
            public void onServiceResolved(NsdServiceInfo info) {
                DiscoveredGateways s;
                synchronized (GatewayNsd.this) { s = (DiscoveredGateways) sink; }
                // Services resolved without a host are not recorded, but the queue still advances
                // below.
                if (s != null && info.getHost() != null) {
                    Map<String, byte[]> a = info.getAttributes();
                    String serviceName = info.getServiceName();
                    String hostAddress = info.getHost().getHostAddress();
                    int port = info.getPort();
                    String name = GatewayNsd.txt(a, "name");
                    String version = GatewayNsd.txt(a, "version");
                    String cert = GatewayNsd.txt(a, "certSha256");
                    synchronized (s) {
                        // Only a 64-digit hex SHA-256 (colons allowed) counts as a certificate pin.
                        String pin = null;
                        if (cert != null) {
                            // Example: " AB:CD:…" loses its colons, is trimmed and lowercased; it
                            // becomes a pin only if exactly 64 hex digits remain, otherwise the
                            // entry is stored without one.
                            String normalized = cert.replace(":", "").trim().toLowerCase(Locale.ROOT);
                            if (normalized.matches("[0-9a-f]{64}")) pin = normalized;
                        }
                        // Skip this node itself and gateways that are already known.
                        if ((pin == null || !pin.equals(s.selfCert)) && !s.isKnown(port, hostAddress, pin)) {
                            // Entries are keyed by kind and service name.
                            String key = kind + "/" + DiscoveredGateways.clip(serviceName);
                            LinkedHashMap found = (LinkedHashMap) s.found;
                            // The found map holds at most 32 gateways; when full, only an already
                            // present key may be refreshed, so new names are ignored until entries
                            // are lost or cleared.
                            if (found.size() < 32 || found.containsKey(key)) {
                                // The TXT name wins over the service name for display, and every
                                // stored string passes through clip first.
                                found.put(key, new DiscoveredGateways$Gateway(port,
                                        DiscoveredGateways.clip(name != null ? name : serviceName),
                                        DiscoveredGateways.clip(hostAddress), DiscoveredGateways.clip(version), pin, kind));
                            }
                        }
                    }
                }
                // Runs even when nothing was recorded, so a skipped or self-advertised service
                // still lets the queue advance.
                synchronized (GatewayNsd.this) {
                    resolving = false;
                    next();
                }
            }
        });
    }

    public synchronized void stopAdvertising() {
        if (registration != null) {
            // Unregister failures are ignored and the reference is cleared regardless, so a later
            // advertise starts fresh.
            try { ((NsdManager) nsd).unregisterService((NsdManager.RegistrationListener) registration); } catch (RuntimeException ignored) {}
            registration = null;
        }
    }

    public synchronized void stopDiscovery() {
        ArrayList listeners = (ArrayList) discovery;
        int size = listeners.size();
        for (int i = 0; i < size; i++) {
            NsdManager.DiscoveryListener listener = (NsdManager.DiscoveryListener) listeners.get(i);
            // Each listener is stopped on its own; a failure on one does not prevent stopping the
            // rest.
            try { ((NsdManager) nsd).stopServiceDiscovery(listener); } catch (RuntimeException ignored) {}
        }
        // Emptying the list means a later browse starts from no listeners.
        listeners.clear();
        DiscoveredGateways current = (DiscoveredGateways) sink;
        if (current != null) {
            synchronized (current) { ((LinkedHashMap) current.found).clear(); }
        }
        // A resolve already in flight then finds the sink null and records nothing; it still
        // clears resolving, and next() stops at the null sink.
        sink = null;
        ((ArrayDeque) toResolve).clear();
        ((ArrayDeque) toResolveKind).clear();
    }
}
