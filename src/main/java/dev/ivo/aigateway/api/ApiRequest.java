package dev.ivo.aigateway.api;

import dev.ivo.aigateway.GatewayServer;

import java.util.Map;

/**
 * A parsed HTTP request: method, path, the peer address, the request body as a stream, and the headers.
 */
public final class ApiRequest {

    public final String method;
    public final String path;
    public final String remoteIp;
    public final GatewayServer.CountingInput body;
    public final Map<String, String> headers;

    public ApiRequest(String method, String path, Map<String, String> headers,
                      String remoteIp, GatewayServer.CountingInput body) {
        this.method = method;
        this.path = path;
        // The caller's map is kept as is, not copied, so later changes to it show through here.
        this.headers = headers;
        this.remoteIp = remoteIp;
        this.body = body;
    }

    /** Header value or null. */
    public String header(String name) {
        // The name must match the stored key exactly; this method does no case folding.
        return headers.get(name);
    }
}
