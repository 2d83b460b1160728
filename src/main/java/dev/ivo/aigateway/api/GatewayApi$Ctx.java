package dev.ivo.aigateway.api;

import dev.ivo.aigateway.security.ClientToken;

/** Per-request state shared by the handlers, the metrics and the audit log. */
public final class GatewayApi$Ctx {
  /**
   * The model the request is attributed to; null counts as "none" in metrics.
   */
  public String model;
  /** Set once the request reaches the scheduler; counts it as an inference job. */
  public boolean inference;
  public ClientToken client;
  /**
   * Key of the client's bucket in the rate limiter.
   */
  public String limiterKey;
  /** The request body, once read. */
  public byte[] body;
  /** Where the request came in, as shown in the recent-jobs list. */
  public String path;
  /**
   * Body size for the audit; for IPC runs, the pixel bytes.
   */
  public long bytes;
  /** X-Gateway-Hop as received (0 when absent). */
  public int hop;
  /** The peer gateway this request went to, or the node that registered. */
  public String peer;
}
