/*
 * Runs a model on a request body in one of two ways: as an HTTP handler, where the captured body
 * bytes are inferred inside the API's rate limiter, or as a sealed-job runner, where the captured
 * request context takes the opened plaintext as its body.
 */
package dev.ivo.aigateway.api;

import dev.ivo.aigateway.node.HubLink$Answer;
import dev.ivo.aigateway.sealing.NodeSealing$Runner;

import java.io.IOException;

import org.json.JSONException;

/** Runs a model on a request body, either as a rate-limited handler or as a sealed job. */
public final class GatewayApi$ModelRun implements GatewayApi$Handler, NodeSealing$Runner {
  final GatewayApi api;
  final String model;
  /**
   * Which constructor was used decides how this may be used: handle casts it to bytes and run
   * casts it to a context.
   */
  final Object payload; // the request context for a sealed job, the body bytes for the handler

  public GatewayApi$ModelRun(GatewayApi api, GatewayApi$Ctx ctx, String model) {
    this.api = api;
    this.payload = ctx;
    this.model = model;
  }

  public GatewayApi$ModelRun(GatewayApi api, String model, byte[] body) {
    this.api = api;
    this.model = model;
    this.payload = body;
  }

  @Override
  public ApiResponse handle(GatewayApi$Ctx ctx) throws IOException, InterruptedException, JSONException {
    byte[] body = (byte[]) payload;
    return api.limited(
        ctx,
        () -> {
          ctx.body = body;
          return api.decodeAndInfer(ctx, model, false);
        });
  }

  @Override
  public HubLink$Answer run(String to, byte[] body) {
    GatewayApi$Ctx ctx = (GatewayApi$Ctx) payload;
    ctx.body = body;
    ApiResponse r;
    try {
      r = api.decodeAndInfer(ctx, model, false);
    } catch (Exception e) {
      // Error 16 maps to HTTP 500 with code "internal".
      r = ApiEnums.error(16, "job failed on the node");
    }
    // A missing or non-numeric Retry-After leaves 0; " 5 " gives 5 after trimming.
    int retry = 0;
    String ra = r.headers.get("Retry-After");
    if (ra != null) {
      try {
        retry = Integer.parseInt(ra.trim());
      } catch (NumberFormatException ignored) {
      }
    }
    return new HubLink$Answer(r.body, r.status, retry);
  }
}
