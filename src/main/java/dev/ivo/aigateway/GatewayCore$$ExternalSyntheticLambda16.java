/*
 * Acts as one two-field closure for four unrelated callbacks, each reading first and second in its
 * own way. handle is the API's entry check. It refuses non-private remote addresses and answers
 * GET /livez without a token. Otherwise it resolves the bearer token against the token store's
 * digests, then against the hub callback, and only then passes a route to the API's limiter. call
 * lists models for the client already set on a context, onRefresh restarts the monitor and market
 * refresh after a pull-to-refresh gesture, and schedule runs a task after a delay on a scheduled
 * executor.
 */
package dev.ivo.aigateway;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dev.ivo.aigateway.api.ApiEnums;
import dev.ivo.aigateway.api.ApiRequest;
import dev.ivo.aigateway.api.ApiResponse;
import dev.ivo.aigateway.api.GatewayApi;
import dev.ivo.aigateway.api.GatewayApi$Route;
import dev.ivo.aigateway.api.GatewayApi$Call;
import dev.ivo.aigateway.api.GatewayApi$Ctx;
import dev.ivo.aigateway.api.GatewayApi$Handler;
import dev.ivo.aigateway.security.ClientToken;
import dev.ivo.aigateway.security.TokenStore;
import dev.ivo.aigateway.ui.GatewayMonitor;
import dev.ivo.aigateway.ui.MarketRepository;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;


import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each method reads first and second as different types, so only the method matching the objects given
 * to the constructor can be called without a cast failure.
 */
public final class GatewayCore$$ExternalSyntheticLambda16 implements GatewayApi$Handler, GatewayApi$Call, SwipeRefreshLayout.OnRefreshListener {
    /**
     * GatewayApi for call and handle, ScheduledExecutorService for schedule; onRefresh does not
     * read it.
     */
    public final Object first;
    /**
     * GatewayApi$Ctx for call, ApiRequest for handle, SwipeRefreshLayout for onRefresh, GatewayLog
     * for schedule.
     */
    public final Object second;

    public GatewayCore$$ExternalSyntheticLambda16(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override // dev.ivo.aigateway.api.GatewayApi.Call
    public final ApiResponse call() throws JSONException {
        // ctx.client is read when call runs, so the listing uses whatever client has been set on
        // that context by then.
        return ((GatewayApi) this.first).models(((GatewayApi$Ctx) this.second).client, true);
    }

    @Override // dev.ivo.aigateway.api.GatewayApi.Handler
    public final ApiResponse handle(GatewayApi$Ctx ctx) throws IOException, InterruptedException, JSONException {
        GatewayApi gatewayApi = (GatewayApi) this.first;
        ApiRequest apiRequest = (ApiRequest) this.second;
        // The address check comes first, so a non-private address is refused even for /livez and
        // before any token is looked at.
        if (!ResultKt.isPrivateAddress(apiRequest.remoteIp)) {
            return ApiEnums.error(5, "only private LAN addresses may connect");
        }
        String path = apiRequest.path;
        // A request without a path is routed as the root.
        if (path == null) {
            path = "/";
        }
        // These are exact, case-sensitive comparisons: a method spelled "get" is neither GET nor
        // POST.
        boolean isGet = "GET".equals(apiRequest.method);
        boolean isPost = "POST".equals(apiRequest.method);
        // The liveness probe needs no token; any method other than GET gets a not-allowed answer
        // naming GET.
        if ("/livez".equals(path)) {
            if (isGet) {
                return GatewayApi.ok(new JSONObject().put("ok", true));
            }
            return GatewayApi.notAllowed("GET");
        }
        String header = apiRequest.header("authorization");
        TokenStore tokens = gatewayApi.tokens;
        ClientToken hubClient = null;
        ClientToken bearerClient = null;
        // The scheme check ignores case, so "bearer abc" also passes. 7 is the length of "Bearer "
        // with its space; the rest is trimmed and digested, so stored digests, not raw tokens, are
        // compared.
        if (header != null && header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            byte[] digest = TokenStore.digest(header.substring(7).trim());
            ArrayList<?> entries = tokens.entries;
            int size = entries.size();
            // Every entry is compared in constant time; the last match wins.
            for (int i = 0; i < size; i++) {
                TokenStore.Entry entry = (TokenStore.Entry) entries.get(i);
                if (MessageDigest.isEqual(digest, entry.digest)) {
                    bearerClient = entry.token;
                }
            }
        }
        // Assigned even when no entry matched, so the context holds null rather than any earlier
        // client.
        ctx.client = bearerClient;
        MatcherMatchResult hubCallback = gatewayApi.hubCallback;
        ClientToken clientToken = ctx.client;
        // The hub callback is tried only when no stored token matched, a callback is set and
        // cfg.role is 2. Its groups field holds the digest to compare and groupValues_ the client
        // to use on a match.
        if (clientToken == null && hubCallback != null && gatewayApi.cfg.role == 2) {
            if (header != null && header.regionMatches(true, 0, "Bearer ", 0, 7) && MessageDigest.isEqual(TokenStore.digest(header.substring(7).trim()), (byte[]) hubCallback.groups)) {
                hubClient = (ClientToken) hubCallback.groupValues_;
            }
            ctx.client = hubClient;
            clientToken = hubClient;
        }
        if (clientToken == null) {
            // Reached for a missing header, a non-Bearer scheme or a token that matched neither
            // source; the WWW-Authenticate header names the expected scheme.
            ApiResponse errorResponse = ApiEnums.error(2, "missing or invalid bearer token");
            errorResponse.headers.put("WWW-Authenticate", "Bearer");
            return errorResponse;
        }
        // Limiting is keyed by the token's client name, so requests carrying different tokens with
        // the same client name share one budget.
        ctx.limiterKey = clientToken.client;
        // The route is built after authentication, so it carries the normalized path and the
        // GET/POST flags alongside a context that now holds the client.
        return gatewayApi.limited(ctx, new GatewayApi$Route(gatewayApi, apiRequest, ctx, path, isGet, isPost));
    }

    @Override // androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener
    public final void onRefresh() {
        // second is the fragment's SwipeRefreshLayout. The market observers end the spinner once the
        // market refresh posts; without a hub client nothing is posted, so it ends here.
        GatewayMonitor.get().refresh();
        MarketRepository repository = MarketRepository.get();
        // Posted to the repository's worker instead of running on the calling thread.
        repository.worker.post(repository::refresh);
        if (repository.hub == null) ((SwipeRefreshLayout) this.second).setRefreshing(false);
    }

    public final Forwarder schedule(Runnable runnable, long delayMs) {
        ScheduledExecutorService scheduledExecutorService = (ScheduledExecutorService) this.first;
        GatewayLog gatewayLog = (GatewayLog) this.second;
        // The delay is in milliseconds, and the runnable runs wrapped in a DeferredTask that also
        // holds the log. The returned Forwarder wraps the ScheduledFuture.
        ScheduledFuture<?> schedule = scheduledExecutorService.schedule(new DeferredTask(runnable, gatewayLog, (byte) 19), delayMs, TimeUnit.MILLISECONDS);
        return new Forwarder(schedule);
    }
}
