package dev.ivo.aigateway;

import dev.ivo.aigateway.node.HubLink;

/// Reacts to hub-link and owner-protection changes of a running
/// [GatewayService].
public final class GatewayService$ChangeListener {
    public final GatewayService service;
    public final GatewayCore core;

    public GatewayService$ChangeListener(GatewayService service, GatewayCore core) {
        this.service = service;
        this.core = core;
    }

    /// HubLink state changed. A new node name for the direct lane is handled
    /// on its own thread; a new headline refreshes the status and the log.
    public final void changed(HubLink link) {
        GatewayService service = this.service;
        dev.ivo.aigateway.node.HubLink$Status s = link.status();
        // directCn is read without the service lock; the new thread re-checks under it in
        // rebindDirect.
        if (core.direct != null && s.nodeName != null
                && !s.nodeName.isEmpty() && !s.nodeName.equals(service.directCn)) {
            // The new name is applied on its own thread, so this callback does not wait on the
            // service lock or certificate loading.
            new Thread(new KeepTask(service, s, core, (byte) 3), "direct-cn").start();
        }
        String headline = s.headline();
        synchronized (service) {
            if (service.destroyed) return;
            // Same headline: no status or log line.
            if (headline.equals(service.linkHeadline)) return;
            service.linkHeadline = headline;
        }
        service.set("model node · hub " + headline
                + (GatewayService.address == null ? "" : " · serving " + GatewayService.address));
        service.log.line("hub link: " + headline
                + (s.lastError == null ? "" : " (" + s.lastError + ")"));
    }

    /// Owner protections changed: log the decision, beat to the hub right
    /// away and refresh the notification and the monitor.
    public final void changed(dev.ivo.aigateway.lifecycle.ProtectionGate gate) {
        GatewayService service = this.service;
        dev.ivo.aigateway.lifecycle.OwnerProtections$Decision d;
        // The decision is read under the gate's lock.
        synchronized (gate) { d = gate.decision; }
        service.log.line("owner protections: " +
                (d.serving ? "serving" : "paused (" + d.reason() + ")"));
        if (core.hubLink != null) core.hubLink.heartbeatNow();
        try {
            // Throws once `notes` is shut down; ignored as in GatewayService.set.
            service.notes.execute(new ServiceTask(service, (byte) 0));
        } catch (java.util.concurrent.RejectedExecutionException ignored) {
        }
        dev.ivo.aigateway.ui.GatewayMonitor.get().refresh();
    }
}
