package dev.ivo.aigateway;

import dev.ivo.aigateway.node.HubLink;
import dev.ivo.aigateway.peer.NodeRegistrar;
import dev.ivo.aigateway.ui.GatewayMonitor;
import dev.ivo.aigateway.ui.MarketRepository;

/**
 * Kind 14: hub registration. 16: a hub link's reconnect after backoff. 18: the screen after a
 * pairing reset (target is the fragment's view, null once it is gone). 21: the market's periodic refresh.
 */
public final class TargetTask implements Runnable {
    public final Object target;
    public final byte classId;

    public TargetTask(Object target, byte classId) {
        this.target = target;
        this.classId = classId;
    }

    @Override
    public final void run() {
        switch (this.classId) {
            case 14: {
                ((NodeRegistrar) this.target).register();
                return;
            }
            case 16: {
                HubLink link = (HubLink) this.target;
                synchronized (link) {
                    // A retry that was cancelled or replaced finds no pending retry, or one whose
                    // deadline has not come yet.
                    if (!link.running || link.retry == null || System.nanoTime() / 1_000_000 < link.retryAtMs) return;
                    link.connect();
                }
                link.fire();
                return;
            }
            case 18: {
                // The screen follows the unpaired state; a view that is gone needs nothing.
                if (this.target != null) GatewayMonitor.get().refresh();
                return;
            }
            default: {
                ((MarketRepository) this.target).refresh();
                return;
            }
        }
    }
}
