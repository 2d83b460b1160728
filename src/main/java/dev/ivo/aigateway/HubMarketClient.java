package dev.ivo.aigateway;

import dev.ivo.aigateway.node.HubEndpoint;
import dev.ivo.aigateway.peer.PeerAnswer;
import dev.ivo.aigateway.runtime.RunResult;

import java.io.IOException;
import java.util.concurrent.TimeUnit;


import okhttp3.OkHttpClient;

/**
 * Authenticated requests to the hub this node is linked to.
 */
public final class HubMarketClient {

    /**
     * Cached client, valid only for the endpoint in httpFor.
     */
    public volatile OkHttpClient http;
    public volatile HubEndpoint httpFor;

    public static final okhttp3.MediaType JSON = okhttp3.MediaType.get("application/json");

    /**
     * One authenticated GET, or PUT when a body is given, against the linked hub. The client is rebuilt
     * when the hub link changes, and the response body is read up to 1 MiB.
     */
    public PeerAnswer call(String route, String putBody) throws IOException {
        GatewayCore core = CoreHolder.current();
        // No running core counts as not linked.
        HubEndpoint cfg = core == null ? null : core.config.hubLink;
        if (cfg == null) {
            Fail.ioException("not linked to a hub");
            return null;
        }
        okhttp3.Request.Builder b = new okhttp3.Request.Builder()
                .url(cfg.httpBase().concat(route))
                .header("Authorization", "Bearer " + cfg.token)
                .header("Accept", "application/json");
        // Without a body the builder's default GET is sent.
        if (putBody != null) {
            b.method("PUT", okhttp3.RequestBody.create(putBody, JSON));
        }
        // httpFor is compared by identity, so a new endpoint object rebuilds the client even when
        // its values match.
        if (http == null || httpFor != cfg) {
            // The hub's client from RunResult, with a 10 s connect and 20 s read timeout.
            http = RunResult.httpClient(cfg).newBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS).build();
            httpFor = cfg;
        }
        try (okhttp3.Response r = http.newCall(b.build()).execute()) {
            // Error statuses do not throw; the code reaches the parser with the body, and the
            // response is closed afterwards.
            return new PeerAnswer(r.code(), ResultKt.utf8(r.body(), 1048576L), null); }
    }

}
