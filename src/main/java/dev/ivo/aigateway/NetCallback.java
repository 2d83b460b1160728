/*
 * Feeds network changes to one of two owners, picked by kind. For a GatewayService it keeps the
 * nets map in step with each Wi-Fi/Ethernet network's transport and IPv4 address. It edits the map
 * under the service lock, then calls rebind so the listeners follow. For a ProtectionMonitor it
 * recomputes the metered flag and calls evaluate.
 */
package dev.ivo.aigateway;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.net.Inet4Address;
import java.util.Map;

/// Network callback shared by several owners, chosen by `kind`: 0 tracks
/// Wi-Fi/Ethernet networks for a [GatewayService], any other the metered flag
/// of a [ProtectionMonitor].
public final class NetCallback extends ConnectivityManager.NetworkCallback {
    public final byte kind;
    public final Object owner;

    public NetCallback(Object owner, byte kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onCapabilitiesChanged(android.net.Network network,
            android.net.NetworkCapabilities caps) {
        switch (kind) {
            case 0:
                // 1 = Ethernet, 2 = Wi-Fi without cellular, 0 = not usable.
                int transport = caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? 1
                        : (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                && !caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                ? 2 : 0);
                // The map is also read by rebind, so it is changed under the service lock; an
                // unusable network is dropped from the candidates.
                synchronized ((GatewayService) this.owner) {
                    Map map = ((GatewayService) this.owner).nets.nanos;
                    // For example, a Wi-Fi network that gains a cellular transport turns from 2
                    // into 0 and is removed, while a network with Ethernet maps to 1 even when it
                    // also has Wi-Fi.
                    if (transport == 0) map.remove(network);
                    else ((dev.ivo.aigateway.lifecycle.NetworkChoice$Net)
                            map.computeIfAbsent(network,
                                    k -> new dev.ivo.aigateway.lifecycle.NetworkChoice$Net()))
                            .transport = transport;
                }
                ((GatewayService) this.owner).rebind();
                return;
            // Metered unless either not-metered capability is present; a temporarily unmetered
            // network counts as unmetered.
            default:
                ((ProtectionMonitor) this.owner).metered = !caps.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                        && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_TEMPORARILY_NOT_METERED);
                ((ProtectionMonitor) this.owner).evaluate();
                return;
        }
    }

    @Override
    public final void onLinkPropertiesChanged(android.net.Network network,
            android.net.LinkProperties lp) {
        switch (kind) {
            case 0:
                String ipv4 = null;
                // The /24 default applies only when there is no IPv4 address, and then ipv4 stays
                // null, so the entry offers nothing to bind.
                int prefix = 24;
                // When several IPv4 addresses exist, the last one in the list wins.
                for (android.net.LinkAddress addr : lp.getLinkAddresses()) {
                    if (addr.getAddress() instanceof Inet4Address) {
                        ipv4 = addr.getAddress().getHostAddress();
                        prefix = addr.getPrefixLength();
                    }
                }
                synchronized ((GatewayService) this.owner) {
                    // computeIfAbsent lets link properties arrive before capabilities, creating
                    // the entry before its transport is set.
                    dev.ivo.aigateway.lifecycle.NetworkChoice$Net net =
                            (dev.ivo.aigateway.lifecycle.NetworkChoice$Net)
                            ((Map) ((GatewayService) this.owner).nets.nanos)
                            .computeIfAbsent(network,
                                    k -> new dev.ivo.aigateway.lifecycle.NetworkChoice$Net());
                    net.ipv4 = ipv4;
                    net.prefix = prefix;
                }
                ((GatewayService) this.owner).rebind();
                return;
            default:
                super.onLinkPropertiesChanged(network, lp);
                return;
        }
    }

    @Override
    public final void onLost(android.net.Network network) {
        switch (kind) {
            case 0:
                synchronized ((GatewayService) this.owner) {
                    ((GatewayService) this.owner).nets.nanos.remove(network);
                }
                ((GatewayService) this.owner).rebind();
                return;
            // Losing the tracked network clears the metered flag before re-evaluating.
            default:
                ((ProtectionMonitor) this.owner).metered = false;
                ((ProtectionMonitor) this.owner).evaluate();
                return;
        }
    }
}
