package dev.ivo.aigateway.api;

/** The transport-independent slice of the gateway configuration. */
public final class GatewayApi$Settings {
  /** 2 for a model node that serves its hub only; 0 selects the default, 1. */
  public final int role;
  public final String name;
  public final String appVersion;
  public final String defaultEmbeddingModel;
  /**
   * Caps request bodies; error messages show it in whole MB.
   */
  public final int maxBodyBytes;
  public final int maxImageSide;
  /**
   * Bounds the wait for a local run; forwarding waits this plus 5 s.
   */
  public final int timeoutSeconds;
  /** Rate budget for app-local and direct ticket clients. */
  public final int localRatePerMinute;

  public GatewayApi$Settings(
      String name,
      String appVersion,
      String defaultEmbeddingModel,
      int maxBodyBytes,
      int maxImageSide,
      int timeoutSeconds,
      int localRatePerMinute,
      int role) {
    // Role 0 is stored as 1, so readers see 1 or 2 unless another value was passed.
    this.role = role == 0 ? 1 : role;
    this.name = name;
    this.appVersion = appVersion;
    this.defaultEmbeddingModel = defaultEmbeddingModel;
    this.maxBodyBytes = maxBodyBytes;
    this.maxImageSide = maxImageSide;
    this.timeoutSeconds = timeoutSeconds;
    this.localRatePerMinute = localRatePerMinute;
  }
}
