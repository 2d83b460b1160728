package dev.ivo.aigateway.node;

import java.util.function.DoubleSupplier;

public final class RandomDoubleSupplier implements DoubleSupplier {
    @Override
    public double getAsDouble() {
        return Math.random();
    }
}
