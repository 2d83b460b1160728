package dev.ivo.aigateway;

import java.util.List;

/**
 * A recipe benchmark's result: {@link #backend} the backend, {@link #version} the model version,
 * {@link #skipped} the accelerators skipped at load, and per run the runner, invoke and total
 * milliseconds ({@link #runner}, {@link #invoke}, {@link #total}).
 */
public final class BenchmarkResult {
    public final String backend;
    public final String version;
    public final List<String> skipped;
    public final double[] runner;
    public final double[] invoke;
    public final double[] total;

    public BenchmarkResult(String backend, String version, List<String> skipped, double[] runner, double[] invoke,
                   double[] total) {
        this.backend = backend;
        this.version = version;
        this.skipped = skipped;
        this.runner = runner;
        this.invoke = invoke;
        this.total = total;
    }
}
