package dev.ivo.aigateway.api;

import dev.ivo.aigateway.api.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers of unboxed enums. The API error catalogue: error n (ordinal + 1) has an HTTP status and
 * a wire code; the answer body is {"error":{"code","message"}}.
 */
public final class ApiEnums {
  private static final int[] STATUS = {
    400, 401, 401, 401, 403, 404, 404, 404, 405, 409, 411,
    413, 415, 429, 429, 500, 500, 502, 503, 503, 504, 508
  };
  private static final String[] CODE = {
    "bad_request",
    "unauthorized",
    "invalid_ticket",
    "invalid_receipt",
    "forbidden",
    "not_found",
    "unknown_endpoint",
    "model_not_found",
    "method_not_allowed",
    "conflict",
    "length_required",
    "payload_too_large",
    "unsupported_image",
    "rate_limited",
    "overloaded",
    "internal",
    "inference_failed",
    "bad_gateway",
    "unavailable",
    "capacity",
    "timeout",
    "loop_detected"
  };

  private ApiEnums() {}

  /** The error answer for error {@code code} (1..22) with {@code message}. */
  public static ApiResponse error(int code, String message) {
    String body;
    try {
      body =
          new JSONObject()
              .put(
                  "error",
                  new JSONObject()
                      .put("code", CODE[code - 1])
                      .put("message", message == null ? "" : message))
              .toString();
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    return ApiResponse.json(STATUS[code - 1], body);
  }

  /** Name of a model state: 1 IDLE, 2 LOADING, 3 LOADED, 4 FAILED. */
  public static String stateName(int state) {
    switch (state) {
      case 1:
        return "IDLE";
      case 2:
        return "LOADING";
      case 3:
        return "LOADED";
      case 4:
        return "FAILED";
      default:
        throw new NullPointerException();
    }
  }

  public static String concat(String a, String b, String c) {
    return a + b + c;
  }
}
