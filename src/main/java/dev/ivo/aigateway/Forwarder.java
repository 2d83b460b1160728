package dev.ivo.aigateway;

import android.net.Network;

import dev.ivo.aigateway.direct.Sender;
import dev.ivo.aigateway.node.HubLink;
import dev.ivo.aigateway.peer.HttpsPeerTransport$Opener;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ScheduledFuture;

/**
 * One holder, several roles picked by what it holds: the scheduler's event listener (a
 * GatewayLog), the direct-usage sender (the HubLink), the LAN discovery (an NsdHubDiscovery), the
 * peer opener (a Network) and the cancel handle of a scheduled task (a ScheduledFuture).
 */
public final class Forwarder implements Sender, HttpsPeerTransport$Opener {
    public final Object target;

    public Forwarder(GatewayLog log) {
        this.target = log;
    }

    public Forwarder(HubLink link) {
        this.target = link;
    }

    public Forwarder(NsdHubDiscovery discovery) {
        this.target = discovery;
    }

    public Forwarder(Network network) {
        this.target = network;
    }

    public Forwarder(ScheduledFuture<?> future) {
        this.target = future;
    }

    /** Scheduler events go to the gateway log, one line each. */
    public final void event(String modelId, String message) {
        ((GatewayLog) this.target).line("model " + modelId + ": " + message);
    }

    @Override
    public final boolean send(String message) {
        return ((HubLink) this.target).send(message);
    }

    /** Peer connections go out on the network the listener is bound to. */
    @Override
    public final URLConnection open(URL url) throws IOException {
        return ((Network) this.target).openConnection(url);
    }

    /** Cancels the scheduled task; one that already runs is let finish. */
    public final void cancel() {
        ((ScheduledFuture<?>) this.target).cancel(false);
    }
}
