/*
 * Holds a fixed copy of one model's status, load count, skipped backends and latency samples, and
 * computes percentiles over the samples. The constructor copies the list and the array, so later
 * changes by the caller don't show through; each percentile call sorts its own copy.
 */
package dev.ivo.aigateway.sched;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Rolling latency window for one model. */
public final class RunStats {
    public final String id, version;
    public final int state;
    public final String backend;
    public final String error;
    public final long loads;
    public final List<String> skipped;

    public final double[] samples;

    public RunStats(String id, String version, int state, String backend, String error, long loads, List<String> skipped, double[] samples) {
        this.id = id;
        this.version = version;
        this.state = state;
        this.backend = backend;
        this.error = error;
        this.loads = loads;
        this.skipped = skipped == null ? Collections.emptyList() : List.copyOf(skipped);
        this.samples = samples.clone();
    }

    /** Nearest-rank percentile (p in 0..100) of the window; NaN when empty. */
    public double percentile(double p) {
        if (samples.length == 0) return Double.NaN;
        double[] sorted = samples.clone();
        Arrays.sort(sorted);
        // With 64 samples, p=95 gives ceil(60.8)=61, so index 60.
        int rank = (int) Math.ceil(p / 100.0 * sorted.length); // 1-based nearest rank
        // Clamping maps p=0 to index 0 and p above 100 to the last sample.
        int idx = Math.max(0, Math.min(sorted.length - 1, rank - 1));
        return Math.round(sorted[idx] * 10.0) / 10.0; // tenths of a ms
    }
}
