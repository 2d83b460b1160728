/*
 * Runs the gateway as a sticky foreground service. onCreate posts the notification, takes a core
 * reference from CoreHolder and starts background ServiceTasks, which adopt the core and register
 * the network callbacks. Those callbacks fill nets with candidate Wi-Fi/Ethernet addresses and
 * call rebind. rebind brings the main listener (only when config.listen is set) and the
 * direct-lane listener in line with the best candidate, each with its own key store and TLS
 * 1.3/1.2 only. The service monitor is the lock for binding state, nets, defaultNet and destroyed;
 * binding and registration paths check destroyed and return, and onDestroy unwinds everything and
 * releases the core.
 */
package dev.ivo.aigateway;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.BatteryManager;
import android.os.PowerManager;

import dev.ivo.aigateway.api.GatewayApi;
import dev.ivo.aigateway.direct.DirectNode;
import dev.ivo.aigateway.direct.DirectCertificate;
import dev.ivo.aigateway.node.HubLink;
import dev.ivo.aigateway.peer.HttpsPeerTransport;
import dev.ivo.aigateway.runtime.RunResult;
import dev.ivo.aigateway.runtime.Timings;

import fi.iki.elonen.NanoHTTPD;

import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.KeyManagerFactory;



/// The always-on part of the app: the foreground [Service] that owns the
/// [GatewayCore] and its HTTPS [GatewayServer], plus the network callback that
/// binds/unbinds that server as the device joins or leaves Ethernet/Wi-Fi.
public class GatewayService extends Service {
    /// Service log, also handed to [GatewayNsd].
    public GatewayLog log;
    /**
     * Created only when the wait task adopts the core, so it stays null before that and every use
     * checks it.
     */
    public GatewayNsd nsd;
    /**
     * Partial wake lock created in onCreate but not acquired there; only updateWakeLock takes or
     * drops it, and onDestroy releases it.
     */
    public PowerManager.WakeLock wl;
    public ConnectivityManager cm;
    /**
     * Wi-Fi/Ethernet callback of kind 0, registered last by the wait task; it stays null if the
     * service was destroyed first or the node has nothing to bind.
     */
    public NetCallback cb;

    public GatewayServer server;
    /**
     * Set by the wait task once CoreHolder delivers a core and cleared in onDestroy; methods copy
     * it into a local first because it can become null between reads.
     */
    public volatile GatewayCore core;
    /**
     * IPv4 address the main server is bound to. Null means unbound, and rebindMain compares
     * against it to skip a rebind when the address is unchanged.
     */
    public String boundIp;
    /**
     * Default-network callback, registered only when the core has a hub link.
     */
    public DefaultNetCallback hubNet;
    /**
     * Last default network seen, written under the service lock by DefaultNetCallback and by the
     * wait task.
     */
    public Network defaultNet;
    public ProtectionMonitor protections;
    /**
     * Set first in onDestroy, under the lock; callbacks and tasks that take the same lock see it
     * and give up.
     */
    public volatile boolean destroyed;

    /// Updates the status, then refreshes the notification and the monitor.
    public final void set(String s) {
        status = s;
        try {
            // The refresh runs on the notes thread. After onDestroy has shut that executor down,
            // the task is rejected and the refresh is dropped silently.
            notes.execute(new ServiceTask(this, (byte) 0));
        } catch (RejectedExecutionException ignored) {
        }
        dev.ivo.aigateway.ui.GatewayMonitor.get().refresh();
    }

    /**
     * Direct-lane listener plus the IP, prefix and certificate name it was bound with;
     * rebindDirect compares all three to skip a needless rebind, and null or -1 mean unbound.
     */
    public GatewayServer directServer;
    public String directIp;
    public int directPrefix = -1;
    public volatile String directCn;
    /**
     * Key of the last posted notification content; the refresh task reposts only when a newly
     * computed key differs.
     */
    public volatile String noteKey;
    /**
     * Hub description for the model-node status line; nothing is shown when it is null.
     */
    public String linkHeadline;

    /// Candidate Wi-Fi/Ethernet networks, keyed by their [Network].
    public final Timings nets = new Timings((byte) 2);

    /**
     * A single daemon thread runs every notification refresh, both the periodic one and those
     * queued by set, so refreshes never overlap.
     */
    public final ScheduledExecutorService notes =
            Executors.newSingleThreadScheduledExecutor(task -> {
                Thread t = new Thread(task, "notification");
                t.setDaemon(true);
                return t;
            });

    /**
     * Kind 0 receiver: any broadcast it gets re-evaluates the wake lock.
     */
    public final ServiceReceiver power = new ServiceReceiver(this, (byte) 0);

    /// Human-readable service status.
    public static volatile String status = "stopped";
    /**
     * True from onCreate until the end of onDestroy.
     */
    public static volatile boolean running;
    /**
     * https URL of the main listener; null whenever it is unbound.
     */
    public static volatile String address;

    /// The node name cached in files/direct/hub-node-name, or null when it is
    /// missing, unreadable, empty or longer than 128 characters.
    public final String loadHubNodeName() {
        try {
            java.io.File f = new java.io.File(new java.io.File(
                    getFilesDir(), "direct"), "hub-node-name");
            // readAllBytes throws for a missing file; that, and any runtime failure, ends in the
            // catch and yields null.
            String s = new String(java.nio.file.Files.readAllBytes(f.toPath()),
                    java.nio.charset.StandardCharsets.UTF_8).trim();
            // For example, a 129-character name is rejected just as an empty one is.
            if (s.isEmpty() || s.length() > 128) return null;
            return s;
        } catch (java.io.IOException | RuntimeException ignored) {
            return null;
        }
    }

    @Override
    public final android.os.IBinder onBind(android.content.Intent intent) {
        // Returns null, so the service can be started but not bound.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        running = true;
        log = CoreHolder.log(this);
        NotificationManager nm = getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(
                "gateway", getString(R.string.note_channel),
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(getString(R.string.note_channel_description));
        channel.setShowBadge(false);
        nm.createNotificationChannel(channel);
        // Notification id 1 is the same id the refresh task later replaces through notify.
        startForeground(1, Helpers.build(this, null),
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        // Periodic refresh every 60 s after an initial 60 s delay, alongside the on-demand
        // refreshes queued by set.
        notes.scheduleWithFixedDelay(new ServiceTask(this, (byte) 0), 60, 60, java.util.concurrent.TimeUnit.SECONDS);
        PowerManager pm = getSystemService(PowerManager.class);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "aigateway:serving");
        android.content.IntentFilter f =
                new android.content.IntentFilter(Intent.ACTION_POWER_CONNECTED);
        f.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // Power connect and disconnect broadcasts re-check the wake lock whenever the charger
        // state changes.
        registerReceiver(power, f);

        // Hold a reference on the shared core while the service runs.
        CoreHolder.acquire(this);
        // The wait task can block up to ten minutes for the core, so it gets its own thread rather
        // than the notes executor.
        new Thread(new ServiceTask(this, (byte) 1), "gateway-wait").start();

        new Thread(new ServiceTask(this, (byte) 2), "provisioning").start();
        // Re-offer this node's publisher keys on every start.
        GatewayActions.reofferPublisherKeys(this);
    }

    @Override
    public final int onStartCommand(android.content.Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /// Tears the gateway down: callbacks, receivers, hub link, owner
    /// protections, listeners, discovery and the wake lock. Every step
    /// tolerates a core that never came up.
    @Override
    public final void onDestroy() {
        synchronized (this) {
            // Set before any teardown so that tasks and callbacks holding the service lock see it
            // and stop binding or registering.
            destroyed = true;
        }
        // shutdownNow interrupts a running refresh and makes later set calls drop their refresh.
        notes.shutdownNow();
        try {
            unregisterReceiver(power);
        } catch (Exception ignored) {
        }
        // cm and cb are still null if the wait task never reached registration; unregister
        // failures are ignored so teardown continues.
        if (cm != null && cb != null) {
            try {
                cm.unregisterNetworkCallback(cb);
            } catch (Exception ignored) {
            }
        }
        if (cm != null && hubNet != null) {
            try {
                cm.unregisterNetworkCallback(hubNet);
            } catch (Exception ignored) {
            }
        }
        // The core may never have been adopted; with a hub link, the service's listener is cleared
        // and the link is stopped before the listeners are unbound.
        GatewayCore core = this.core;
        if (core != null && core.hubLink != null) {
            core.hubLink.listener = null;
            core.hubLink.stop();
        }
        // The gate is a static instance, so its listener is detached from this service explicitly.
        dev.ivo.aigateway.lifecycle.ProtectionGate.NODE.listener = null;
        ProtectionMonitor pm;
        synchronized (this) {
            // The wait task creates the monitor under this same lock only while destroyed is
            // false, so after this swap no new monitor can appear.
            pm = protections;
            protections = null;
        }
        if (pm != null) {
            // Its periodic work stops first, then each system listener is detached; failures for
            // listeners never registered are ignored.
            pm.tick.shutdownNow();
            try {
                pm.app.unregisterReceiver(pm.receiver);
            } catch (RuntimeException ignored) {
            }
            if (pm.pm != null) {
                try {
                    pm.pm.removeThermalStatusListener(pm.thermal);
                } catch (RuntimeException ignored) {
                }
            }
            if (pm.cm != null && pm.net != null) {
                try {
                    pm.cm.unregisterNetworkCallback(pm.net);
                } catch (RuntimeException ignored) {
                }
            }
        }
        // unbind also stops advertising and resets the core's self address and transport opener.
        unbind("service stopped");
        synchronized (this) {
            // The heartbeat flag is true, but unbindDirect skips the heartbeat because destroyed
            // is already set and the hub link was stopped above.
            unbindDirect("service stopped", true);
        }
        synchronized (this) {
            if (nsd != null) {
                nsd.stopDiscovery();
            }
        }
        // Cleared before the reference is given back, so no later reader of the field uses a
        // released core.
        this.core = null;
        // Pairs with the acquire in onCreate.
        CoreHolder.release();
        if (wl != null && wl.isHeld()) {
            wl.release();
        }
        status = "stopped";
        running = false;
        super.onDestroy();
    }

    /**
     * Synchronized, so the main and direct listeners are brought up to date as one step for each
     * network change.
     */
    public final synchronized void rebind() {
        GatewayCore core = this.core;
        if (core == null || destroyed) return;  // nothing advertising yet
        // The main server only binds when this node listens at all.
        if (core.config.listen) rebindMain();
        // The direct lane is checked whether or not the main listener is enabled.
        rebindDirect(core);
    }

    /// (Re)binds the direct-lane HTTPS listener to this device's current
    /// Wi-Fi/Ethernet IPv4, under a certificate for the node's name. Rebinds
    /// only when the address, prefix or name changes.
    public final void rebindDirect(GatewayCore core) {
        // Called from rebind, which already holds this lock; Java monitors are reentrant, so the
        // nested lock is taken again without blocking.
        synchronized (this) {
            // A null direct means this node has no direct lane, so there is nothing to bind.
            if (core.direct == null || destroyed) return;
            // nets is written by the network callbacks under this same lock, so the repeated
            // bestNet reads see one consistent state.
            String ip = nets.bestNet() == null ? null : nets.bestNet().ipv4;
            int prefix = nets.bestNet() == null ? -1 : nets.bestNet().prefix;
            // Without a usable IPv4, a running listener is stopped (which also clears the advert);
            // otherwise any stale advert or error is just cleared.
            if (ip == null) {
                if (directServer != null) {
                    unbindDirect("no Wi-Fi or Ethernet", true);
                } else {
                    DirectNode direct = core.direct;
                    direct.advert = null;
                    direct.error = null;
                }
                return;
            }
            HubLink hl = core.hubLink;
            String name;
            // Name fallback order: the hub link's node name, then the cached file, then the
            // configured name. Without a hub link only the configured name is used.
            if (hl == null) {
                name = core.config.name;
            } else {
                synchronized (hl) {
                    name = hl.nodeName;
                }
                if (name == null || name.isEmpty()) {
                    name = loadHubNodeName();
                }
                if (name == null || name.isEmpty()) {
                    name = core.config.name;
                }
            }
            if (ip.equals(directIp) && prefix == directPrefix
                    && name.equals(directCn) && directServer != null) {
                return;
            }
            try {
                // Loads or creates the certificate for this name with the IP as its only address;
                // made marks a newly created one, which is logged with its fingerprint.
                DirectCertificate material = DirectCertificate.load(
                        new java.io.File(getFilesDir(), "direct"), name, java.util.List.of(ip));
                if (material.made) {
                    log.line("direct: new certificate for " + ip + " (sha256 " + material.certSha256 + ")");
                }
                if (directServer != null) {
                    // The old listener stops before the new one binds the same port, and the
                    // reason says whether the name or the address changed. No heartbeat is sent
                    // here; one follows below.
                    unbindDirect(name.equals(directCn) ? "address changed" : "node name changed", false);
                }
                GatewayServer s = new GatewayServer(ip, core.direct.port, GatewayServerHandler.directLan(core));
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(
                        KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(material.store, material.password);
                javax.net.ssl.SSLServerSocketFactory ssf = NanoHTTPD.makeSSLSocketFactory(
                        material.store, kmf);
                // TLS 1.3 and 1.2 only.
                RunResult socketFactory = new RunResult((byte) 8);
                socketFactory.embedding = ssf;
                socketFactory.labels = new String[]{"TLSv1.3", "TLSv1.2"};
                s.setServerSocketFactory(socketFactory);
                // NanoHTTPD's start argument is the socket read timeout, here 30 s.
                s.start(30000);
                // Recorded only after a successful start, so a failed bind leaves the fields
                // unbound and the next rebind tries again.
                directServer = s; directIp = ip; directPrefix = prefix; directCn = name;
                // Publishes the bound prefix, address and certificate fingerprint on the
                // DirectNode.
                core.direct.serving(prefix, ip, material.certSha256);
                log.line("direct: listening on " + ip + ":" + core.direct.port);
            } catch (Throwable t) {
                // Throwable is caught so that any failure, such as a port in use, becomes the
                // DirectNode's error text instead of ending the calling thread.
                if (directServer != null) unbindDirect("rebind failed", false);
                DirectNode direct = core.direct;
                direct.advert = null;
                direct.error = "listener failed: " + t.getMessage();
                log.line("direct: bind failed: " + t);
            }
            // Report the direct lane's new state to the hub right away.
            if (core.hubLink != null) core.hubLink.heartbeatNow();
        }
    }

    /// Bind the main HTTPS server to the best Wi-Fi/Ethernet network.
    public final synchronized void rebindMain() {
        // Uses the same best candidate as the direct lane.
        String ip = nets.bestNet() == null ? null : nets.bestNet().ipv4;
        if (ip == null) {
            // No Wi-Fi or Ethernet: release the port.
            if (boundIp != null) unbind("no Wi-Fi or Ethernet");
            return;
        }
        if (ip.equals(boundIp)) return;  // address unchanged; keep listening
        // An address change stops the old server first, which frees the port for the new bind.
        if (boundIp != null) unbind("address changed");
        GatewayCore core = this.core;
        // A Stop may have landed meanwhile; never bind without a live core.
        if (core == null || destroyed) {
            return;
        }
        try {
            int port = core.config.port;
            GatewayApi api = core.api;
            GatewayServer s = new GatewayServer(ip, port, GatewayServerHandler.hubLan(api));
            // The key store is gateway.p12 in app-specific external storage; the configured
            // password opens the file and also unlocks its keys.
            char[] tlsPassword = core.config.keystorePassword;
            KeyStore bks = KeyStore.getInstance("PKCS12");
            java.io.File ksFile = new java.io.File(getExternalFilesDir(null), "gateway.p12");
            // A missing file or a wrong password throws here and ends in the catch below, which
            // leaves the service in an error state.
            try (java.io.FileInputStream fin = new java.io.FileInputStream(ksFile)) {
                bks.load(fin, tlsPassword);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(
                    KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(bks, tlsPassword);
            javax.net.ssl.SSLServerSocketFactory ssf = NanoHTTPD.makeSSLSocketFactory(
                    bks, kmf);
            // TLS 1.3 and 1.2 only.
            RunResult socketFactory = new RunResult((byte) 8);
            socketFactory.embedding = ssf;
            socketFactory.labels = new String[]{"TLSv1.3", "TLSv1.2"};
            s.setServerSocketFactory(socketFactory);
            // 5 s socket read timeout.
            s.start(5000);
            server = s;
            // Recorded only after start succeeds, so a failed start leaves boundIp null and the
            // next network callback retries.
            boundIp = ip;

            // SHA-256 of the first certificate in the key store, if any.
            String cert = null;
            // Failing to read a certificate only leaves cert null; the server keeps running.
            try {
                for (java.util.Enumeration<String> aliases = bks.aliases(); aliases.hasMoreElements(); ) {
                    java.security.cert.Certificate c = bks.getCertificate(aliases.nextElement());
                    if (c != null) {
                        cert = Helpers.sha256Hex(c.getEncoded());
                        break;
                    }
                }
            } catch (Exception e) {
                cert = null;
            }
            // Normalises the fingerprint, e.g. AB:CD:… becomes abcd…; anything that is not exactly
            // 64 lowercase hex digits is dropped.
            String selfCert = cert == null ? null : cert.replace(":", "").trim().toLowerCase(Locale.ROOT);
            if (selfCert != null && !selfCert.matches("[0-9a-f]{64}")) {
                selfCert = null;
            }
            core.discovered.selfCert = selfCert;
            // Role 2 is a model node; any other role serves as a hub.
            boolean isModel = core.config.role == 2;
            // NSD advertises the service under the model-node or hub type, with the app version
            // (or ? when it can't be read) and the raw cert string.
            if (nsd != null) {
                String version = "?";
                try {
                    version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (Exception ignored) {
                }
                nsd.advertise(isModel ? "_aigateway-node._tcp" : "_aigateway._tcp", core.config.name,
                        port, version, cert);
            }
            address = "https://" + ip + ":" + port;
            // Find the platform network behind the best candidate.
            Object best = nets.bestNet();
            Object network = null;
            if (best != null) {
                // nets maps Network keys to candidate values, so the platform Network is found by
                // reverse lookup on the identity of the best value.
                for (Object o : nets.nanos.entrySet()) {
                    Map.Entry<?, ?> entry = (Map.Entry<?, ?>) o;
                    if (entry.getValue() == best) {
                        network = entry.getKey();
                        break;
                    }
                }
            }
            // Peer traffic is then opened through that network; unbind restores
            // HttpsPeerTransport.DEFAULT.
            if (network instanceof Network) {
                core.transport.opener = new Forwarder((Network) network);
            }
            core.setSelf(address, cert);
            String role = isModel
                    ? "model node · " + (linkHeadline == null ? "" : "hub " + linkHeadline + " · ")
                    : "hub · ";
            set(role + "serving " + address + " · " + core.scheduler.ids().size() + " model(s)"
                    + (isModel ? "" : " · " + core.config.tokens.entries.size() + " client(s)"));
            // Transport 1 is Ethernet (see NetCallback).
            log.line("listening on " + ip + ":" + port + " ("
                    + (nets.bestNet() != null
                    ? (nets.bestNet().transport == 1
                    ? "Ethernet" : "Wi-Fi") : null) + ") as \"" + core.config.name + "\"");
        } catch (Throwable t) {
            set("error: " + t.getMessage());
            // A failed bind leaves boundIp null and shows the error as the status instead of
            // ending the caller's thread.
            log.line("bind failed: " + t);
        }
    }

    /**
     * Runs even when nothing is bound: it still stops advertising, resets the core's self address
     * and opener, and sets a paused status.
     */
    public final synchronized void unbind(String why) {
        if (nsd != null) {
            nsd.stopAdvertising();
        }
        GatewayCore core = this.core;
        if (core != null) {
            core.setSelf(null, null);
            core.transport.opener = HttpsPeerTransport.DEFAULT;
        }
        if (server != null) {
            server.stop();
            server = null;
            log.line("stopped: " + why);
        }
        boundIp = null;
        address = null;
        set("paused (" + why + ")");
    }

    /// Stops the direct-lane listener and clears its advertised state;
    /// `heartbeat` also reports the change to the hub right away.
    public final synchronized void unbindDirect(String why, boolean heartbeat) {
        GatewayCore core = this.core;
        if (directServer != null) { directServer.stop(); directServer = null; log.line("direct: stopped: " + why); }
        // directCn is kept, but the null IP makes rebindDirect's comparison fail, so the next call
        // binds again.
        directIp = null;
        directPrefix = -1;
        if (core != null && core.direct != null) {
            DirectNode direct = core.direct;
            direct.advert = null;
            direct.error = null;
            // No heartbeat once destroyed, because onDestroy has already stopped the hub link by
            // then.
            if (core.hubLink != null && !destroyed) {
                if (heartbeat) core.hubLink.heartbeatNow();
            }
        }
    }

    public final synchronized void updateWakeLock() {
        if (wl == null || destroyed) return;
        GatewayCore core = this.core;
        // Registering a null receiver for ACTION_BATTERY_CHANGED returns the sticky battery
        // intent, or null when there is none.
        android.content.Intent bat = registerReceiver(null,
                new android.content.IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        boolean keepAwake = core != null && core.config.keepAwake;
        boolean present = bat != null;
        boolean pluggedIn = present && bat.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
        int plugged = bat == null ? 0
                : bat.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        // Hold the lock unless this is a battery device running unplugged
        // without keep-awake.
        boolean allowed = keepAwake || !present || !pluggedIn || plugged != 0;
        // For example, with EXTRA_PRESENT true, plugged 0 and keepAwake false, allowed is false
        // and the lock is released; any nonzero plugged value makes it true again.
        if (allowed) {
            if (!wl.isHeld()) wl.acquire();
        } else if (wl.isHeld()) {
            wl.release();
        }
    }
}
