package dev.ivo.aigateway.api;

import java.util.LinkedHashMap;
import java.util.Map;

/** An HTTP answer: status, content type, body text and extra headers. */
public final class ApiResponse {
  public final int status;
  public final String contentType;
  public final String body;
  /** Extra headers such as Allow, Retry-After or WWW-Authenticate, in insertion order. */
  public final Map<String, String> headers = new LinkedHashMap<>();

  public ApiResponse(int status, String contentType, String body) {
    this.status = status;
    this.contentType = contentType;
    this.body = body;
  }

  public static ApiResponse json(int status, String body) {
    return new ApiResponse(status, "application/json; charset=utf-8", body);
  }
}
