package dev.ivo.aigateway.runtime;

import dev.ivo.aigateway.lifecycle.NetworkChoice$Net;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Named durations, accumulated in nanoseconds and reported in milliseconds; thread-safe.
 * Callers pass the end of the previous phase to {@link #since} and get the new one back,
 * so each phase reads the clock once. With classId 2 the same map holds the candidate
 * networks instead (Network → NetworkChoice$Net), and {@link #bestNet} picks one.
 */
public final class Timings {
    public final LinkedHashMap<String, Long> nanos = new LinkedHashMap<>();
    public final byte classId;

    public Timings(byte classId) {
        this.classId = classId;
    }

    /** The network to serve on: one with an IPv4 address, Ethernet (1) before Wi-Fi (2). */
    public NetworkChoice$Net bestNet() {
        NetworkChoice$Net best = null;
        for (Object value : nanos.values()) {
            NetworkChoice$Net net = (NetworkChoice$Net) value;
            if (net.ipv4 == null) continue;
            if (best == null || net.transport == 1 && best.transport != 1) best = net;
        }
        return best;
    }

    /** Adds {@code now - prevNanos} to {@code key} (clamped at 0) and returns {@code now} for the next phase. */
    public synchronized long since(String key, long prevNanos) {
        long now = System.nanoTime();
        long delta = now - prevNanos;
        // Negative deltas count as 0, and repeated keys add up rather than replace.
        nanos.merge(key, Math.max(0, delta), Long::sum);
        return now;
    }

    /** Snapshot as ms rounded to 0.1, e.g. {@code 18.4}. Unmodifiable, insertion-ordered. */
    public synchronized Map<String, Double> ms() {
        Map<String, Double> out = new LinkedHashMap<>();
        for (Map.Entry<String, Long> e : nanos.entrySet()) {
            // Nanoseconds over 100000 gives tenths of a millisecond: 18430000 ns rounds to 184 and
            // is reported as 18.4.
            out.put(e.getKey(), Math.round(e.getValue() / 100_000d) / 10d);
        }
        return Collections.unmodifiableMap(out);
    }

    @Override public synchronized String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Double> e : ms().entrySet()) {
            if (sb.length() != 0) sb.append(' ');
            sb.append(e.getKey()).append('=').append(String.format(Locale.ROOT, "%.1f", e.getValue()));
        }
        return sb.toString();
    }
}
