package dev.ivo.aigateway.metrics;

/** One model's duration histogram: a count per bucket of {@link Metrics#BUCKETS}, not cumulative. */
public final class Metrics$Histogram {
  public final long[] counts = new long[Metrics.BUCKETS.length];
  /** All observations, including those above every bound. */
  public long count;
  /** Sum of the observations in seconds. */
  public double sum;
}
