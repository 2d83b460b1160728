/*
 * Builds the handler functions that GatewayServer listeners call. The hub-LAN handler sends each
 * request through the API's measured wrapper. The direct-LAN handler first checks the node
 * protection gate, runs the request through a DirectRun under the same wrapper and, when a ticket
 * was verified, appends a JSON usage record to the shared pending list of DirectUsage.
 */
package dev.ivo.aigateway;

import dev.ivo.aigateway.api.ApiRequest;
import dev.ivo.aigateway.api.ApiResponse;
import dev.ivo.aigateway.api.GatewayApi;
import dev.ivo.aigateway.api.GatewayApi$Ctx;
import dev.ivo.aigateway.api.GatewayApi$DirectRun;
import dev.ivo.aigateway.direct.DirectNode;
import dev.ivo.aigateway.direct.DirectUsage;
import dev.ivo.aigateway.direct.TicketVerifier;
import dev.ivo.aigateway.direct.TicketVerifier$Ticket;
import dev.ivo.aigateway.lifecycle.ProtectionGate;

import java.util.function.Function;

import org.json.JSONException;
import org.json.JSONObject;

/** Request handlers for {@link GatewayServer} listeners. */
public final class GatewayServerHandler {

    private GatewayServerHandler() {}

    /** Serves hub requests over the LAN through the gateway API. */
    public static Function<ApiRequest, ApiResponse> hubLan(GatewayApi api) {
        return request -> {
            GatewayApi$Ctx ctx = new GatewayApi$Ctx();
            // Labels the measured context so requests from this listener are told apart from
            // direct-LAN ones.
            ctx.path = "hub-lan";
            return api.measured(ctx, request.remoteIp, request.method, request.path,
                    new GatewayCore$$ExternalSyntheticLambda16(api, request));
        };
    }

    /**
     * Serves paired peers over the direct LAN link while the node gate is serving, and records one
     * usage entry for each request that carried a verified ticket.
     */
    public static Function<ApiRequest, ApiResponse> directLan(GatewayCore core) {
        return request -> {
            ProtectionGate gate = ProtectionGate.NODE;
            ApiResponse response;
            // When the node gate is not serving, the request is not run at all and a 503 reply is
            // sent instead.
            if (gate.serving()) {
                GatewayApi api = core.api;
                DirectNode direct = core.direct;
                TicketVerifier tickets = direct.tickets;
                DirectUsage usage = direct.usage;
                GatewayApi$Ctx ctx = new GatewayApi$Ctx();
                // Set while the request is served: the verified ticket, the body hash and the receipt.
                TicketVerifier$Ticket[] verified = new TicketVerifier$Ticket[1];
                String[] bodySha = new String[1];
                String[] receipt = new String[1];
                // Milliseconds from the monotonic clock, so the recorded duration ignores
                // wall-clock changes; the at field, by contrast, is wall-clock seconds.
                long started = System.nanoTime() / 1000000L;
                // A null path is served as "/".
                String path = request.path == null ? "/" : request.path;
                ctx.path = "direct-lan";
                response = api.measured(ctx, request.remoteIp, "DIRECT", path,
                        new GatewayApi$DirectRun(api, request, path, tickets, bodySha, verified, receipt));
                TicketVerifier$Ticket ticket = verified[0];
                if (ticket != null) {
                    int status = response.status;
                    long ms = System.nanoTime() / 1000000L - started;
                    long bytes = ctx.bytes;
                    String remoteIp = request.remoteIp;
                    String receiptValue = receipt[0];
                    String bodySha256 = bodySha[0];
                    JSONObject entry;
                    try {
                        entry = new JSONObject().put("jti", ticket.jti).put("seq", ticket.seq).put("sub", ticket.sub)
                                .put("model", ticket.model).put("status", status).put("ms", ms).put("bytes", bytes)
                                .put("at", System.currentTimeMillis() / 1000L);
                        if (remoteIp != null && !remoteIp.isEmpty()) {
                            entry.put("ip", remoteIp);
                        }
                        if (receiptValue != null && !receiptValue.isEmpty()) {
                            // Receipts longer than 256 characters are cut to their first 256.
                            entry.put("receipt", receiptValue.length() > 256 ? receiptValue.substring(0, 256) : receiptValue);
                        }
                        if (bodySha256 != null) {
                            entry.put("bodySha256", bodySha256);
                        }
                    } catch (JSONException e) {
                        Fail.unchecked(e);
                        return null;
                    }
                    boolean flush;
                    synchronized (usage) {
                        if (status >= 200 && status < 300) {
                            // servedOk counts only 2xx replies, but every ticketed reply is queued
                            // as usage.
                            usage.servedOk += 1L;
                        }
                        usage.pending.add(entry);
                        // Keep at most 5000 pending entries, dropping the oldest.
                        while (usage.pending.size() > 5000) {
                            // Example: after adding the 5001st entry, index 0 is removed once,
                            // leaving 5000.
                            usage.pending.remove(0);
                        }
                        // Reaching 50 pending entries triggers flush, which runs after the usage
                        // lock is released; below that the list is only persisted, under the lock.
                        flush = usage.pending.size() >= 50;
                        if (!flush) {
                            usage.persist();
                        }
                    }
                    if (flush) {
                        usage.flush();
                    }
                }
            } else {
                response = ApiResponse.json(503, GatewayCore.pausedJson(gate));
                // Tells clients to retry after 60 seconds.
                response.headers.put("Retry-After", "60");
            }
            return response;
        };
    }
}
