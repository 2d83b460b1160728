/*
 * Runs a NanoHTTPD listener that turns each session into an ApiRequest, passes it to the handler
 * function and copies the resulting ApiResponse status, body and headers back out. The request
 * body is wrapped in a counting stream so that, after an error reply to a POST, the server knows
 * how much of the declared body the handler left unread and can drain a bounded remainder before
 * closing the connection.
 */
package dev.ivo.aigateway;

import dev.ivo.aigateway.api.ApiEnums;
import dev.ivo.aigateway.api.ApiRequest;
import dev.ivo.aigateway.api.ApiResponse;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.function.Function;

/**
 * The local HTTP front door: thin glue between NanoHTTPD and the request handler.
 */
public final class GatewayServer extends NanoHTTPD {

    public final Function<ApiRequest, ApiResponse> handler;
    /** Cap on how many unread request body bytes are drained after an error response. */
    private static final long DRAIN_CAP = 64L << 20; // 64 MiB

    public GatewayServer(String bindIp, int port, Function<ApiRequest, ApiResponse> handler) {
        super(bindIp, port);
        this.handler = handler;
    }

    /** Counts the request body bytes read through it. */
    public static final class CountingInput extends java.io.FilterInputStream {
        /**
         * Bytes consumed by reads and skips; serve uses it to compute what remains of the declared
         * body.
         */
        long count;
        CountingInput(java.io.InputStream in) { super(in); }
        @Override public int read() throws java.io.IOException { int b = super.read(); if (b >= 0) count++; return b; }
        @Override public int read(byte[] b, int off, int len) throws java.io.IOException {
            int n = super.read(b, off, len); if (n > 0) count += n; return n;
        }
        @Override public long skip(long n) throws java.io.IOException { long s = super.skip(n); count += s; return s; }
        /**
         * Without mark support no caller can reset and re-read bytes, which would leave count
         * above the position actually consumed.
         */
        @Override public boolean markSupported() { return false; } }

    @Override public Response serve(IHTTPSession s) {
        ApiResponse c;
        CountingInput in = new CountingInput(s.getInputStream());
        try {
            String remote = s.getRemoteIpAddress();
            c = handler.apply(new ApiRequest(s.getMethod().name(), s.getUri(), s.getHeaders(), remote, in));
        } catch (Throwable fault) {
            // Any throwable from the handler, errors included, becomes an error response naming
            // only the exception class.
            c = ApiEnums.error(16, fault.getClass().getSimpleName());
        }
        final int code = c.status;
        Response.IStatus status = null;
        // Linear search over NanoHTTPD's status constants for one with the same numeric code.
        for (Response.Status candidate : Response.Status.values()) {
            if (candidate.getRequestStatus() == code) {
                status = candidate;
                break;
            }
        }
        if (status == null) {
            // A code without a NanoHTTPD constant.
            status = new Response.IStatus() {
                // Example: code 429 is described as "429 Too Many Requests", any other unmapped
                // code such as 418 as "418 Error".
                @Override public String getDescription() { return code + " " + (code == 429 ? "Too Many Requests" : "Error"); }
                @Override public int getRequestStatus() { return code; }
            };
        }
        Response out = newFixedLengthResponse(status, c.contentType, c.body);
        for (java.util.Map.Entry<String, String> h : java.util.Collections.unmodifiableMap(c.headers).entrySet())
            out.addHeader(h.getKey(), h.getValue());
        out.addHeader("Cache-Control", "no-store");
        if (c.status >= 400 && Method.POST == s.getMethod()) {
            // Drain a bounded unread body, then close the connection.
            String cl = s.getHeaders().get("content-length");
            // A missing Content-Length leaves -1, which fails the contentLength >= 0 check below,
            // so nothing is drained.
            long contentLength = -1;
            boolean parsed = true;
            if (cl != null) {
                try { contentLength = Long.parseLong(cl.trim()); }
                catch (NumberFormatException malformed) { parsed = false; } // malformed CL → no drain
            }
            if (parsed) {
                // Judge the unread remainder, not the whole body.
                long drain = contentLength - in.count;
                if (contentLength >= 0 && drain > 0 && drain <= DRAIN_CAP) {
                    try {
                        byte[] buf = new byte[16 << 10];
                        // Reads in 16 KiB chunks, never past the remainder, and stops early at end
                        // of stream.
                        while (drain > 0) { int n = in.read(buf, 0, (int) Math.min(buf.length, drain)); if (n < 0) break; drain -= n; }
                    } catch (IOException ignored) {}
                }
            }
            // Added for every failed POST, drained or not, so the connection is not reused after
            // this reply.
            out.addHeader("connection", "close");
        }
        return out; }
}
