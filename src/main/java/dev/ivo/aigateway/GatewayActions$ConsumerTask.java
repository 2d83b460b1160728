/*
 * Runs a stored consumer on a stored string as a Runnable; kind 0 also refreshes the monitor, and
 * every other kind only calls the consumer.
 */
package dev.ivo.aigateway;

import dev.ivo.aigateway.ui.GatewayMonitor;

import java.util.function.Consumer;

public final class GatewayActions$ConsumerTask implements Runnable {
    public final byte kind;
    public final Consumer consumer;
    public final String value;

    public GatewayActions$ConsumerTask(Consumer consumer, String value, byte kind) {
        this.kind = kind;
        this.consumer = consumer;
        this.value = value;
    }

    @Override public void run() {
        switch(kind) {
            case 0: {
                consumer.accept(value);
                // The refresh comes after accept, so the monitor shows the consumer's effect.
                GatewayMonitor.get().refresh();
                return;
            }
            default: consumer.accept(value); return;
        }
    }
}
