package dev.ivo.aigateway;

import java.util.function.LongSupplier;

/** The wall clock in epoch seconds (kind 1), for job keys and sealed requests. */
public final class GatewayCore$EpochClock implements LongSupplier {
    public final byte classId;

    public GatewayCore$EpochClock(byte classId) {
        this.classId = classId;
    }

    @Override
    public final long getAsLong() {
        return System.currentTimeMillis() / 1000L;
    }
}
