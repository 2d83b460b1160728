package dev.ivo.aigateway.metrics;

import java.util.HashMap;
import java.util.Map;

/**
 * Request counters and duration histograms behind /metrics. Writers and readers lock on the
 * instance.
 */
public final class Metrics {
  /** Upper bounds in seconds of the duration histogram buckets. */
  public static final double[] BUCKETS = {0.025, 0.05, 0.1, 0.25, 0.5, 1, 2.5, 5, 10, 30, 60};

  /** Model (or "none") → HTTP status → count. */
  public final Map<String, Map<Integer, Long>> requests = new HashMap<>();
  /** Model → durations of its successful inference runs. */
  public final Map<String, Metrics$Histogram> durations = new HashMap<>();
  /** "peer\0model" → HTTP status → count of forwarded requests. */
  public final Map<String, Map<Integer, Long>> forwarded = new HashMap<>();
  /** "peer\0model" → seconds spent forwarding. */
  public final Map<String, Double> forwardedSeconds = new HashMap<>();

  /** Requests counted for a model, whatever their status. */
  public synchronized long requestsFor(String model) {
    Map<Integer, Long> byStatus = requests.get(model);
    long n = 0;
    if (byStatus != null) for (long c : byStatus.values()) n += c;
    return n;
  }
}
