package dev.ivo.aigateway.recipe;

import dev.ivo.aigateway.CoreHolder;
import dev.ivo.aigateway.GatewayCore;
import dev.ivo.aigateway.ResultKt;
import dev.ivo.aigateway.node.HubEndpoint;
import dev.ivo.aigateway.runtime.RunResult;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;

/**
 * Outlined throws shared by the app's parsers and builders. An instance is the recipe fetcher:
 * {@link #fetch} GETs {@code <hub https base>/v1/recipes} with the node token and hands the list to
 * the manager as if the hub had pushed it.
 */
public final class RecipeFetcher {

    /** Largest recipe list taken. */
    public static final long MAX_BYTES = 1 << 20;

    public RecipeFetcher() {
    }

    public void fetch(RecipeManager manager) {
        GatewayCore core = CoreHolder.current();
        HubEndpoint hub = core == null ? null : core.config.hubLink;
        String error;
        if (hub == null) {
            error = "recipe fetch: no hub link";
        } else {
            Request request = new Request.Builder().url(hub.httpBase() + "/v1/recipes")
                    .header("Authorization", "Bearer " + hub.token).build();
            try (Response response = RunResult.httpClient(hub).newCall(request).execute()) {
                if (response.code() == 200) {
                    manager.offer(ResultKt.utf8(response.body(), MAX_BYTES));
                    return;
                }
                error = "recipe fetch: hub answered HTTP " + response.code();
            } catch (IOException e) {
                error = "recipe fetch: " + e.getMessage();
            }
        }
        synchronized (manager) {
            manager.lastError = error;
        }
    }

    /** A JSONException while building JSON from known-good values: rethrown unchecked. */
    public static void m(JSONException e) {
        throw new IllegalStateException(e);
    }

    /** A value that does not match {@code pattern}; the message comes first. */
    public static void m$3(String pattern, String message) {
        throw new IllegalArgumentException(message + pattern);
    }

    public static void m(String a, String b, String c, String d, String e) {
        throw new IllegalArgumentException(a + b + c + d + e);
    }
}
