package dev.ivo.aigateway.api;

import dev.ivo.aigateway.LazyValue;
import dev.ivo.aigateway.ResultKt;
import dev.ivo.aigateway.direct.Receipts;
import dev.ivo.aigateway.direct.TicketVerifier;
import dev.ivo.aigateway.direct.TicketVerifier$Rejected;
import dev.ivo.aigateway.direct.TicketVerifier$Ticket;
import dev.ivo.aigateway.node.HubLink$Answer;
import dev.ivo.aigateway.sched.ModelScheduler;
import dev.ivo.aigateway.sealing.NodeSealing;
import dev.ivo.aigateway.security.ClientToken;

import java.io.IOException;
import java.util.Collections;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

/** Handler for ticket-authorised runs that LAN apps send straight to this gateway. */
public final class GatewayApi$DirectRun implements GatewayApi$Handler {
  final ApiRequest req;
  final String path;
  final TicketVerifier verifier;
  // Filled on admission for the caller: body digest, consumed ticket, receipt header.
  final String[] digestOut;
  final TicketVerifier$Ticket[] ticketOut;
  final String[] receiptOut;
  final GatewayApi api;

  public GatewayApi$DirectRun(GatewayApi api, ApiRequest req, String path, TicketVerifier verifier,
            String[] digestOut, TicketVerifier$Ticket[] ticketOut, String[] receiptOut) {
    this.api = api;
    this.req = req;
    this.path = path;
    this.verifier = verifier;
    this.digestOut = digestOut;
    this.ticketOut = ticketOut;
    this.receiptOut = receiptOut;
  }

  /**
   * Order: private address, then the liveness probe, path and method, ticket, and rate limit.
   * /livez needs no ticket but still needs a private address.
   */
  @Override
  public ApiResponse handle(GatewayApi$Ctx ctx) throws IOException, InterruptedException, JSONException {
    // Direct runs are for the private LAN only.
    if (!ResultKt.isPrivateAddress(req.remoteIp)) {
      return ApiEnums.error(5, "only private LAN addresses may connect");
    }
    String method = req.method;
    // Unauthenticated liveness probe.
    if ("/livez".equals(path) && "GET".equals(method)) return GatewayApi.ok(new JSONObject().put("ok", true));
    Matcher m = GatewayApi.DIRECT_RUN.matcher(path);
    if (!m.matches() || !"POST".equals(method)) return ApiEnums.error(7, "not found");
    String pid = m.group(1);

    String auth = req.header("authorization");
    // The scheme matches in any case, e.g. "ticket abc". The ticket is the trimmed rest.
    String ticket =
        (auth != null && auth.regionMatches(true, 0, "Ticket ", 0, 7))
            ? auth.substring(7).trim()
            : null;
    if (ticket == null) {
      return ApiEnums.error(3, "Authorization: Ticket <ticket> required");
    }
    // The ticket is checked against the installed version of the model, if there is one.
    TicketVerifier$Ticket t;
    try {
      String ver = null;
      ModelScheduler.Slot slot = api.sched.slots.get(pid);
      if (slot != null) ver = (slot.pkg).manifest.version;
      t = verifier.check(ticket, pid, ver);
    } catch (TicketVerifier$Rejected r) {
      return GatewayApi.ticketRefusal(r);
    }

    // Each ticket subject gets its own client and rate bucket. The client name is cut to 64
    // characters, but the limiter key keeps the full subject.
    ClientToken client =
        new ClientToken(
            "direct:" + GatewayApi.truncate(64, t.sub),
            Collections.singleton("*"),
            api.cfg.localRatePerMinute);
    ctx.client = client;
    ctx.limiterKey = "direct:".concat(t.sub);
    return api.limited(
        ctx,
        () -> {
          // Checked inside the limit, so a ticket for a model not installed here still uses up a
          // rate slot.
          if (!api.sched.slots.containsKey(pid)) {
            return ApiEnums.error(8, "no model \"" + pid + "\" on this node");
          }
          ctx.model = pid; // direct runs are attributed to their model in metrics and audit
          // With a receipt key the body is part of the proof: it is read and verified before the
          // ticket is consumed. Without one the ticket is consumed first.
          String receiptHeader = req.header("x-use-receipt");
          try {
            // A body error or a rejection before consume leaves the ticket unspent.
            if (t.rpk != null) {
              TicketVerifier.Receipt parsed = Receipts.parse(receiptHeader);
              ApiResponse bad = api.readBody(req, ctx);
              if (bad != null) return bad;
              // The digest reaches the caller even when the proof is then rejected.
              String digest = digestOut[0] = Receipts.sha256Hex(ctx.body);
              Receipts.verify(t.rpk, t.jti, parsed, digest);
              ticketOut[0] = verifier.consume(t, parsed.counter);
              receiptOut[0] = receiptHeader;
            } else {
              // The ticket is spent even if the body then turns out short or too large.
              ticketOut[0] = verifier.consume(t, 0);
              receiptOut[0] = receiptHeader;
              ApiResponse bad = api.readBody(req, ctx);
              if (bad != null) return bad;
              digestOut[0] = Receipts.sha256Hex(ctx.body);
            }
          } catch (TicketVerifier$Rejected r) {
            return GatewayApi.ticketRefusal(r);
          }
          String contentType = req.header("content-type");
          boolean sealed = false;
          if (contentType != null) {
            // The media type is compared without parameters and in any case, e.g.
            // "Application/AIGW-Sealed; v=1" counts as sealed.
            int semi = contentType.indexOf(';');
            sealed =
                (semi >= 0 ? contentType.substring(0, semi) : contentType)
                    .trim()
                    .equalsIgnoreCase("application/aigw-sealed");
          }
          if (sealed) {
            // A sealed body is opened by the sealing seam, which runs the model and seals the reply.
            NodeSealing sealing = api.sealing;
            if (sealing == null) {
              return ApiResponse.json(409, NodeSealing.error("job_key_unknown", "this node takes no sealed calls"));
            }
            LazyValue servedName = api.servedName;
            // The handler carries this ctx, so the sealed run is attributed to this request.
            HubLink$Answer answer =
                sealing.serve(
                    servedName == null ? null : (String) servedName.get(),
                    pid,
                    t.jti,
                    ctx.body,
                    new GatewayApi$ModelRun(api, ctx, pid));
            ApiResponse resp = ApiResponse.json(answer.status, answer.json);
            // Retry-After is sent only when positive.
            if (answer.retryAfter > 0) resp.headers.put("Retry-After", Integer.toString(answer.retryAfter));
            return resp;
          }
          return api.decodeAndInfer(ctx, pid, false);
        });
  }
}
