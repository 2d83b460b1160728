package dev.ivo.aigateway.recipe;

import dev.ivo.aigateway.CoreHolder;
import dev.ivo.aigateway.GatewayCore;
import dev.ivo.aigateway.ResultKt;
import dev.ivo.aigateway.node.HubEndpoint;
import dev.ivo.aigateway.runtime.RunResult;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * The recipe fetcher: {@link #fetch} GETs {@code <hub https base>/v1/recipes} with the node token
 * and hands the list to the manager as if the hub had pushed it.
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

}
