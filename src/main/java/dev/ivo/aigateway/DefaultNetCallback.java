/*
 * Tracks the system default network for a GatewayService. On each change it records the network in
 * the service's defaultNet under the service lock, then passes it to the core's hub link, or
 * passes null once it is lost. It does nothing after the service is destroyed.
 */
package dev.ivo.aigateway;

import android.net.ConnectivityManager;

/// Follows the default network and hands it to the core's hub link.
public final class DefaultNetCallback extends ConnectivityManager.NetworkCallback {
    public final GatewayCore core;
    public final GatewayService service;

    public DefaultNetCallback(GatewayService gatewayService, GatewayCore gatewayCore) {
        this.core = gatewayCore;
        this.service = gatewayService;
    }

    @Override
    public final void onAvailable(android.net.Network network) {
        synchronized (this.service) {
            if (this.service.destroyed) {
                return;
            }
            this.service.defaultNet = network;
        }
        this.core.hubLink.network(network);
    }

    @Override
    public final void onLost(android.net.Network network) {
        synchronized (this.service) {
            // A loss of any network other than the recorded default is ignored, so a late onLost
            // for the previous default doesn't clear the hub link's current network.
            if (this.service.destroyed || !network.equals(this.service.defaultNet)) {
                return;
            }
            this.service.defaultNet = null;
        }
        this.core.hubLink.network(null);
    }
}
