/*
 * Core cluster with its model name and top clock; threads is mutable and starts at zero.
 */
package dev.ivo.aigateway.probe;

public final class CpuInfo$Cluster {
    public final String model;
    public final int maxMHz;
    public int threads;

    public CpuInfo$Cluster(String model, int maxMHz) {
        this.model = model;
        this.maxMHz = maxMHz;
    }
}
