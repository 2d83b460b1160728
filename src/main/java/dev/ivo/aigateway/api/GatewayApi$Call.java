/*
 * Declares the deferred step that a rate limiter or router runs once the request is admitted.
 */
package dev.ivo.aigateway.api;

import java.io.IOException;

import org.json.JSONException;

public interface GatewayApi$Call {
  ApiResponse call() throws IOException, InterruptedException, JSONException;
}
