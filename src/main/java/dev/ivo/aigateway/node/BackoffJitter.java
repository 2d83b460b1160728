/*
 * Supplies backoff jitter: each call returns a fresh Math.random value in [0, 1).
 */
package dev.ivo.aigateway.node;

import java.util.function.DoubleSupplier;

/** The backoff jitter source. */
public final class BackoffJitter implements DoubleSupplier {
    @Override
    public double getAsDouble() {
        return Math.random();
    }
}
