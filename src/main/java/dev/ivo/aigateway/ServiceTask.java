/*
 * Runs a GatewayService's background work, picked by kind. The refresh case rebuilds the
 * notification content and reposts it only when its key changes. The wait case blocks for the
 * shared core and adopts it under the service lock. It then starts discovery, owner protections
 * and the hub link as the role and config require, and last registers the Wi-Fi/Ethernet callback
 * that drives rebind. Each stage checks destroyed so nothing new is wired up after onDestroy has
 * run.
 */
package dev.ivo.aigateway;

import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import dev.ivo.aigateway.node.HubLink;
import dev.ivo.aigateway.peer.PeerDirectory;
import dev.ivo.aigateway.ui.PairingProgress;
import dev.ivo.aigateway.ui.UiState;


/// Background work of a [GatewayService], chosen by `kind`: 0 refreshes the
/// notification, 1 waits for the core and wires the service up, any other
/// runs headless provisioning.
public final class ServiceTask implements Runnable {
    public final byte kind;
    public final GatewayService service;

    public ServiceTask(GatewayService service, byte kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        GatewayService service = this.service;
        switch (kind) {
            case 0:
                if (service.destroyed) return;
                try {
                    UiState ui = ResultKt.present(
                            new PeerDirectory(service).collect(),
                            PairingProgress.current);
                    String key = Helpers.key(service, ui);
                    // Comparing keys avoids reposting identical content on every one-minute tick.
                    if (!key.equals(service.noteKey)) {
                        service.noteKey = key;
                        // Rechecked just before posting, since the content was built without
                        // holding the lock.
                        if (!service.destroyed) {
                            NotificationManager mgr =
                                    service.getSystemService(NotificationManager.class);
                            mgr.notify(1, Helpers.build(service, ui));
                        }
                    }
                } catch (RuntimeException e) {
                    service.log.line("notification update failed: " + e);
                }
                return;
            case 1:
                service.set("checking models…");
                GatewayCore core;
                try {
                    // Waits at most ten minutes (10 × 60 000 ms); a null result means no core
                    // arrived, and CoreHolder.error may give the reason.
                    core = CoreHolder.await(10 * 60_000L);
                } catch (InterruptedException e) {
                    // An interrupt ends the task without touching the status.
                    return;
                }
                if (core == null) {
                    if (!service.destroyed) {
                        service.set("error: " + (CoreHolder.error() != null
                                ? CoreHolder.error() : "gateway did not start"));
                    }
                    return;
                }
                // Adopt the core unless the service was stopped while it was building.
                synchronized (service) {
                    // Without this check a core could be adopted after onDestroy had already
                    // released it.
                    if (service.destroyed) return;
                    service.core = core;
                    service.nsd = new GatewayNsd(service, service.log);
                    // Role 1 browses for hubs and model nodes; other roles run no discovery.
                    if (core.config.role == 1) {
                        GatewayNsd nsd = service.nsd;
                        // Under the discovery lock, any earlier discovery is stopped before the
                        // sink is set and both service types are browsed.
                        synchronized (nsd) {
                            nsd.stopDiscovery();
                            nsd.sink = core.discovered;
                            nsd.browse("_aigateway._tcp", "hub");
                            nsd.browse("_aigateway-node._tcp", "node");
                        }
                    }
                }
                service.cm = service.getSystemService(ConnectivityManager.class);
                // With a hub link, serving is gated by the owner's protections.
                if (core.hubLink != null) {
                    synchronized (service) {
                        if (!service.destroyed) {
                            dev.ivo.aigateway.lifecycle.ProtectionGate gate =
                                    dev.ivo.aigateway.lifecycle.ProtectionGate.NODE;
                            // The gate and the hub link each get their own listener.
                            gate.listener = new GatewayService$ChangeListener(service, core);
                            // Created and started under the service lock, so onDestroy's swap of
                            // protections sees either no monitor or a started one.
                            service.protections = new ProtectionMonitor(service, gate);
                            service.protections.start();
                        }
                    }
                }
                // Start the hub link on the current default network and follow
                // that network as it changes.
                if (core.hubLink != null) {
                    synchronized (service) {
                        if (!service.destroyed) {
                            // Seeds defaultNet and the hub link with the active network at once;
                            // DefaultNetCallback then follows later changes.
                            service.defaultNet = service.cm.getActiveNetwork();
                            core.hubLink.network(service.defaultNet);
                            service.hubNet = new DefaultNetCallback(service, core);
                            service.cm.registerDefaultNetworkCallback(service.hubNet);
                            core.hubLink.listener = new GatewayService$ChangeListener(service, core);
                            HubLink hubLink = core.hubLink;
                            boolean started = false;
                            // Only a link that is not yet running is reset and then connected, or
                            // marked as waiting when its network is down; fire runs after this
                            // lock is released.
                            synchronized (hubLink) {
                                if (!hubLink.running) {
                                    hubLink.running = true;
                                    hubLink.attempts = 0;
                                    hubLink.cand = 0;
                                    if (hubLink.networkUp) {
                                        hubLink.connect();
                                    } else {
                                        hubLink.state = 2;  // no network yet
                                    }
                                    started = true;
                                }
                            }
                            if (started) {
                                hubLink.fire();
                            }
                        }
                    }
                }
                if (core.hubLink != null) {
                    // Offered again now that the hub link is running, in addition to the offer
                    // made in onCreate.
                    GatewayActions.reofferPublisherKeys(service);
                }
                if (!core.config.listen) {
                    service.log.line("not listening (\"listen\": false): jobs arrive over the hub link only"
                            + (core.direct != null
                            ? "; direct connections on port " + core.direct.port
                            + " while on Wi-Fi or Ethernet" : ""));
                    // With listen off and no direct lane there is nothing to bind, so no network
                    // callback is registered; only the wake lock is settled.
                    if (core.direct == null) {
                        service.updateWakeLock();
                        return;
                    }
                } else {
                    service.set("waiting for Wi-Fi or Ethernet…");
                }
                synchronized (service) {
                    // A service destroyed meanwhile has already unregistered its callbacks.
                    if (service.destroyed) return;
                    // The kind 0 callback's first capability and link reports fill nets and call
                    // rebind.
                    service.cb = new NetCallback(service, (byte) 0);
                    service.cm.registerNetworkCallback(
                            new NetworkRequest.Builder()
                                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                                    .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                                    .build(), service.cb);
                }
                // Final wake-lock decision once the wiring is complete.
                service.updateWakeLock();
                return;
            default:
                // Runs on its own provisioning thread, separate from the wait task.
                CoreHolder.provisionHeadless(service);
                return;
        }
    }
}
