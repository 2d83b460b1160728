package dev.ivo.aigateway.probe;

import java.util.function.Function;

/**
 * Builds a fresh cluster whose threads count starts at 0.
 */
public final class CpuInfo$ClusterFactory implements Function {
    public final String model;
    public final CpuInfo$Core core;

    public CpuInfo$ClusterFactory(String model, CpuInfo$Core core) {
        this.model = model;
        this.core = core;
    }

    @Override
    public final Object apply(Object object) {
        // The key itself is not used; the cluster takes the captured model and clock.
        return new CpuInfo$Cluster(this.model, this.core.maxMHz);
    }
}
