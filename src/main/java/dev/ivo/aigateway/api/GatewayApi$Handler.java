/*
 * Declares the unit of request work that is timed, counted and audited around a shared per-request
 * context.
 */
package dev.ivo.aigateway.api;

import java.io.IOException;

import org.json.JSONException;

public interface GatewayApi$Handler {
  ApiResponse handle(GatewayApi$Ctx ctx) throws IOException, InterruptedException, JSONException;
}
