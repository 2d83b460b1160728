package dev.ivo.aigateway;

import java.util.function.LongSupplier;

/** The wall clock in epoch seconds (kind 1), for job keys and sealed requests. */
public final /* synthetic */ class CoreHolder$$ExternalSyntheticLambda5 implements LongSupplier {
    public final /* synthetic */ byte $r8$classId;

    public /* synthetic */ CoreHolder$$ExternalSyntheticLambda5(byte classId) {
        this.$r8$classId = classId;
    }

    @Override
    public final long getAsLong() {
        return System.currentTimeMillis() / 1000L;
    }
}
