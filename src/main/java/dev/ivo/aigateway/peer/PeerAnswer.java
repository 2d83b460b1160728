package dev.ivo.aigateway.peer;

/** A peer gateway's HTTP answer. */
public final class PeerAnswer {
  /** The HTTP status. */
  public final int version;
  /** The body text, or null. */
  public final String configuration;
  /** The Retry-After header as sent, or null. */
  public final String delegate;

  public PeerAnswer(int version, String configuration, String delegate) {
    this.version = version;
    this.configuration = configuration;
    this.delegate = delegate;
  }
}
