package dev.ivo.aigateway.peer;

/** A peer gateway's or the hub's HTTP answer. */
public final class PeerAnswer {
  /** The HTTP status. */
  public final int status;
  /** The body text, or null. */
  public final String body;
  /** The Retry-After header as sent, or null. */
  public final String retryAfter;

  public PeerAnswer(int status, String body, String retryAfter) {
    this.status = status;
    this.body = body;
    this.retryAfter = retryAfter;
  }
}
