package dev.ivo.aigateway;

/**
 * The core's periodic tasks, by kind: 1 poll the configured peers, 2 direct-lane upkeep (forget
 * expired tickets, send the usage records), 3 a hub registration round, 4 housekeeping (unload
 * idle models, drop stale peer entries).
 */
public final class GatewayCore$PeriodicTask implements Runnable {
    public final GatewayCore core;
    public final byte classId;

    public GatewayCore$PeriodicTask(GatewayCore core, byte classId) {
        this.core = core;
        this.classId = classId;
    }

    @Override
    public final void run() {
        GatewayCore core = this.core;
        // A failing round must not cancel the schedule, so nothing escapes.
        try {
            switch (this.classId) {
                case 1:
                    core.peers.pollAll();
                    return;
                case 2:
                    core.direct.tickets.purge(System.currentTimeMillis() / 1000L);
                    core.direct.usage.flush();
                    return;
                case 3:
                    core.registrar.register();
                    return;
                default:
                    core.scheduler.reapIdle();
                    core.peers.prune();
                    return;
            }
        } catch (RuntimeException e) {
            android.util.Log.w(GatewayLog.TAG, "periodic task " + this.classId + " failed", e);
        }
    }
}
