/*
 * Dispatches one authenticated request for the gateway. It first checks the hop count taken from
 * X-Gateway-Hop, then applies the role rules for model nodes and hubs, and then matches fixed
 * endpoints in a switch. Any other path must be a model path. A model installed here is described
 * or run locally through the shared run path. A model that is not installed here goes to a peer
 * found through the directory: run requests are read in full and forwarded, and info requests are
 * answered from the peer's cached entry. The context it is given is filled as it goes, with the
 * hop, the model and the body, for the metrics and audit that wrap the call.
 */
package dev.ivo.aigateway.api;

import dev.ivo.aigateway.Helpers;
import dev.ivo.aigateway.metrics.Metrics;
import dev.ivo.aigateway.metrics.Metrics$Histogram;
import dev.ivo.aigateway.peer.Peer;
import dev.ivo.aigateway.sched.ModelStatus;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

/** Routes an authenticated request to its endpoint. */
public final class GatewayApi$Route implements GatewayApi$Call {
  final ApiRequest req;
  final GatewayApi$Ctx ctx;
  final String path;
  final boolean isGet, isPost;
  final GatewayApi api;

  public GatewayApi$Route(GatewayApi api, ApiRequest req, GatewayApi$Ctx ctx, String path, boolean isGet,
      boolean isPost) {
    this.api = api;
    this.req = req;
    this.ctx = ctx;
    this.path = path;
    this.isGet = isGet;
    this.isPost = isPost;
  }

  /**
   * The checks run in a fixed order. Hop validation comes first, so a malformed or over-forwarded
   * request is refused before any role or token rule is applied. Role rules come next. Only after
   * both does routing by path begin.
   */
  @Override
  public ApiResponse call() throws IOException, InterruptedException, JSONException {
    // How many gateways this request already passed through; at most one is allowed.
    int hopIn = 0;
    // Parsing examples: an absent or blank header keeps 0. " 1 " trims to 1 and is allowed. "abc"
    // or "65" becomes -1, which gives error kind 1. "2" passes parsing but is refused by the check
    // that allows at most one hop.
    String hopHeader = req.header("x-gateway-hop");
    if (hopHeader != null && !hopHeader.trim().isEmpty()) {
      try {
        hopIn = Integer.parseInt(hopHeader.trim());
        // Values above 64 are treated as malformed instead of being reported as too many hops, so
        // a huge number never reaches the forwarding message.
        if (hopIn < 0 || hopIn > 64) hopIn = -1; // malformed: refused below
      } catch (NumberFormatException e) {
        hopIn = -1;
      }
    }
    // The hop is stored even when it is about to be refused, so the audit entry records what came
    // in.
    ctx.hop = hopIn;
    if (ctx.hop < 0) {
      return ApiEnums.error(1, "X-Gateway-Hop must be a small non-negative integer");
    }
    if (ctx.hop > 1) {
      return ApiEnums.error(
          22, "request already forwarded " + ctx.hop + " times; at most 1 hop is allowed");
    }
    // On a hub, the else branch compares the token's node flag with whether the path is the
    // registration path, and fails when they differ. A node token on /v1/nodes/register passes. A
    // normal token on /v1/models passes. A node token on /health fails. A normal token on
    // /v1/nodes/register fails. Either way the token's node flag decides which of the two messages
    // is given.
    if (api.cfg.role == 2) {
        // A model node admits only its hub, and serves none of the federation endpoints.
        if (!ctx.client.hub) {
          return ApiEnums.error(
              5, "this gateway is a model node: it serves its hub only; clients talk to the hub");
        }
        // These are prefix matches, so every sub-path and every trailing-slash form of these
        // endpoints is refused on a model node, including /v1/nodes/register.
        if (path.startsWith("/v1/peers")
            || path.startsWith("/v1/nodes")
            || path.startsWith("/v1/embed")) {
          return ApiEnums.error(
              7, "unknown endpoint " + GatewayApi.truncate(80, path) + " (not served by a model node)");
        }
      } else if (ctx.client.node != "/v1/nodes/register".equals(path)) {
        // Hubs: node tokens register nodes and nothing else; other tokens never register.
        return ApiEnums.error(
            5,
            ctx.client.node
                ? "node tokens may only register their node (POST /v1/nodes/register)"
                : "only node tokens (\"node\": true) may register nodes");
      }

    switch (path) {
        case "/health":
          if (isGet) {
            // Loaded, queue and served are all summed from a single scheduler snapshot, so the
            // three figures describe the same moment.
            int loaded = 0, queue = 0;
            long served = 0;
            for (ModelStatus s : api.sched.snapshot()) {
              if (s.state == 3) loaded++; // 3: loaded
              queue += s.queueDepth;
              served += s.runs;
            }
            // The default embedding model and its backend, when one is installed.
            String embedModel = api.defaultEmbeddingModel();
            // The status is looked up only when a default embedding model exists. Without one,
            // both model and backend are reported as JSON null, not left out.
            ModelStatus embedStatus = embedModel == null ? null : api.sched.status(embedModel);
            return GatewayApi.ok(
                new JSONObject()
                    .put("ok", true)
                    .put("name", api.cfg.name)
                    .put("version", api.cfg.appVersion)
                    .put(
                        "models",
                        new JSONObject()
                            .put("installed", api.sched.ids().size())
                            .put("loaded", loaded)
                            .put("rejected", api.rejected.size()))
                    .put("queue", queue)
                    .put("served", served)
                    .put("model", embedModel == null ? JSONObject.NULL : embedModel)
                    .put("backend", embedStatus == null || embedStatus.backend == null ? JSONObject.NULL : embedStatus.backend));
          }
          return GatewayApi.notAllowed("GET");

        case "/metrics":
          if (isGet) {
            Metrics metrics = api.metrics;
            // TreeMaps keep the output ordered by model name and then by status code, so repeated
            // scrapes list series in the same order.
            TreeMap<String, Map<Integer, Long>> requests = new TreeMap<>();
            TreeMap<String, Metrics$Histogram> durations = new TreeMap<>();
            TreeMap<String, Map<Integer, Long>> forwarded = new TreeMap<>();
            TreeMap<String, Double> forwardedSeconds;
            // Copy the counters under the lock, then render without it.
            synchronized (metrics) {
              for (Map.Entry<String, Map<Integer, Long>> e : metrics.requests.entrySet()) {
                requests.put(e.getKey(), new TreeMap<>(e.getValue()));
              }
              for (Map.Entry<String, Metrics$Histogram> e : metrics.durations.entrySet()) {
                Metrics$Histogram value = e.getValue();
                Metrics$Histogram copy = new Metrics$Histogram();
                // Each histogram is copied field by field while the metrics lock is held, so a
                // request finishing during rendering cannot leave count, sum and bucket counts out
                // of step.
                System.arraycopy(value.counts, 0, copy.counts, 0, value.counts.length);
                copy.count = value.count;
                copy.sum = value.sum;
                durations.put(e.getKey(), copy);
              }
              for (Map.Entry<String, Map<Integer, Long>> e : metrics.forwarded.entrySet()) {
                forwarded.put(e.getKey(), new TreeMap<>(e.getValue()));
              }
              forwardedSeconds = new TreeMap<>(metrics.forwardedSeconds);
            }
            List<ModelStatus> statuses = api.sched.snapshot();
            int usedMB;
            // The memory use is read under the scheduler's own lock, separately from the status
            // snapshot taken just before, so the two may reflect slightly different moments.
            synchronized (api.sched) {
              usedMB = api.sched.usedMB;
            }
            int budgetMB = api.sched.opts.memoryBudgetMB;
            StringBuilder sb = new StringBuilder(2048);
            Helpers.header(sb, "aigateway_requests_total", "counter", "HTTP requests by model and status code.");
            for (Map.Entry<String, Map<Integer, Long>> e : requests.entrySet()) {
              for (Map.Entry<Integer, Long> c : e.getValue().entrySet()) {
                sb.append("aigateway_requests_total{model=\"")
                    .append(Helpers.esc(e.getKey()))
                    .append("\",status=\"")
                    .append(c.getKey())
                    .append("\"} ")
                    .append(c.getValue())
                    .append('\n');
              }
            }
            Helpers.header(sb, "aigateway_request_duration_seconds", "histogram",
                "Inference request duration (queue + load + run).");
            for (Map.Entry<String, Metrics$Histogram> e : durations.entrySet()) {
              String ml = "model=\"" + Helpers.esc(e.getKey()) + "\"";
              Metrics$Histogram h = e.getValue();
              long cum = 0;
              // The histogram stores one count per bucket, not a running total, so the exposition
              // buckets are built by accumulating. For example, counts [2, 0, 3] become le lines
              // with values 2, 2 and 5. The +Inf line uses the total count, which also includes
              // durations above the largest bound that went into no bucket.
              for (int i = 0; i < Metrics.BUCKETS.length; i++) {
                cum += h.counts[i];
                sb.append("aigateway_request_duration_seconds_bucket{")
                    .append(ml)
                    .append(",le=\"")
                    .append(Helpers.num(Metrics.BUCKETS[i]))
                    .append("\"} ")
                    .append(cum)
                    .append('\n');
              }
              sb.append("aigateway_request_duration_seconds_bucket{")
                  .append(ml)
                  .append(",le=\"+Inf\"} ")
                  .append(h.count)
                  .append('\n');
              sb.append("aigateway_request_duration_seconds_sum{").append(ml).append("} ").append(Helpers.num(h.sum)).append('\n');
              sb.append("aigateway_request_duration_seconds_count{").append(ml).append("} ").append(h.count).append('\n');
            }
            // Forwarded counts and forwarded seconds are written together for every forward, so
            // checking the counts alone is enough to decide whether both families appear.
            if (!forwarded.isEmpty()) {
              Helpers.header(sb, "aigateway_forwarded_requests_total", "counter",
                  "Requests forwarded to peer gateways by peer, model and status.");
              for (Map.Entry<String, Map<Integer, Long>> e : forwarded.entrySet()) {
                // Keys are "peer NUL model" as built when forwarding. The limit of 2 keeps
                // everything after the first NUL in the model part.
                String[] pm = e.getKey().split("\0", 2);
                for (Map.Entry<Integer, Long> c : e.getValue().entrySet()) {
                  sb.append("aigateway_forwarded_requests_total{peer=\"").append(Helpers.esc(pm[0]))
                      .append("\",model=\"").append(Helpers.esc(pm[1]))
                      .append("\",status=\"").append(c.getKey()).append("\"} ").append(c.getValue()).append('\n');
                }
              }
              Helpers.header(sb, "aigateway_forwarded_seconds_total", "counter",
                  "Wall time spent on forwarded requests by peer and model.");
              for (Map.Entry<String, Double> e : forwardedSeconds.entrySet()) {
                String[] pm = e.getKey().split("\0", 2);
                sb.append("aigateway_forwarded_seconds_total{peer=\"").append(Helpers.esc(pm[0]))
                    .append("\",model=\"").append(Helpers.esc(pm[1]))
                    .append("\"} ").append(Helpers.num(e.getValue().doubleValue())).append('\n');
              }
            }
            Helpers.header(sb, "aigateway_queue_depth", "gauge", "Requests waiting in each model's queue.");
            // Queue depth and loaded state come from the snapshot taken before rendering began,
            // not from live scheduler state.
            for (ModelStatus s : statuses) {
              sb.append("aigateway_queue_depth{model=\"").append(Helpers.esc(s.manifest.id)).append("\"} ").append(s.queueDepth).append('\n');
            }
            Helpers.header(sb, "aigateway_model_loaded", "gauge", "1 if the model is loaded, else 0.");
            int loaded = 0;
            for (ModelStatus s : statuses) {
              boolean ld = s.state == 3; // 3: loaded
              if (ld) loaded++;
              sb.append("aigateway_model_loaded{model=\"").append(Helpers.esc(s.manifest.id)).append("\"} ").append(ld ? 1 : 0).append('\n');
            }
            Helpers.header(sb, "aigateway_models_loaded", "gauge", "Number of loaded models.");
            sb.append("aigateway_models_loaded ").append(loaded).append('\n');
            Helpers.header(sb, "aigateway_memory_budget_used_megabytes", "gauge",
                "Memory budget reserved by loaded models (manifest memoryMB).");
            sb.append("aigateway_memory_budget_used_megabytes ").append(usedMB).append('\n');
            Helpers.header(sb, "aigateway_memory_budget_megabytes", "gauge", "Configured memory budget.");
            sb.append("aigateway_memory_budget_megabytes ").append(budgetMB).append('\n');
            // This is the Prometheus text exposition content type, version 0.0.4.
            return new ApiResponse(200, "text/plain; version=0.0.4; charset=utf-8", sb.toString());
          }
          return GatewayApi.notAllowed("GET");

        // Both the slash and no-slash spellings are accepted. The model path pattern below handles
        // the same thing with its optional trailing slash.
        case "/v1/nodes/":
        case "/v1/nodes":
          if (isGet) return GatewayApi.ok(api.nodesJson("nodes"));
          return GatewayApi.notAllowed("GET");

        case "/v1/peers/":
        case "/v1/peers":
          if (isGet) return GatewayApi.ok(api.nodesJson("peers"));
          return GatewayApi.notAllowed("GET");

        case "/v1/nodes/register":
          if (isPost) return api.registerNode(req, ctx);
          return GatewayApi.notAllowed("POST");

        case "/v1/nodes/refresh":
        case "/v1/peers/refresh":
          if (isPost) {
            // Without a directory and transport the refresh does no polling and only returns the
            // current listing. The listing key follows the prefix the caller used.
            if (api.peering.directory != null && api.peering.transport != null) api.peering.directory.pollAll();
            return GatewayApi.ok(api.nodesJson(path.startsWith("/v1/nodes") ? "nodes" : "peers"));
          }
          return GatewayApi.notAllowed("POST");

        case "/v1/models":
        case "/v1/models/":
          // Peer models are listed only to requests that have not been forwarded yet. This keeps
          // two gateways from listing each other's peers back and forth.
          if (isGet) return api.models(ctx.client, ctx.hop == 0);
          return GatewayApi.notAllowed("GET");

        case "/v1/embed":
          if (isPost) {
            String model = api.defaultEmbeddingModel();
            if (model == null) {
              return ApiEnums.error(19, "no embedding model installed");
            }
            // Embedding goes through the same path as a model run, but the default model is chosen
            // here. The forceEmbedding flag adds the vector and its dimension at the top level of
            // the reply.
            return api.run(req, ctx, model, true);
          }
          return GatewayApi.notAllowed("POST");

        default:
          break;
      }

      // The pattern allows one optional "/run" suffix and one optional trailing slash.
      // "/v1/models/cat.v2" and "/v1/models/cat.v2/" are info requests, and
      // "/v1/models/cat.v2/run" is a run request.
      Matcher mm = GatewayApi.MODEL_PATH.matcher(path);
      if (!mm.matches()) {
        return ApiEnums.error(7, "unknown endpoint " + GatewayApi.truncate(80, path));
      }
      String id = mm.group(1);
      boolean runRequest = mm.group(2) != null;
      // Same message for unknown and disallowed ids: no enumeration.
      final ApiResponse notFound =
          ApiEnums.error(8, "no model \"" + id + "\" available to this token");
      // The permission check comes before the existence check, and both give the same response, so
      // a token cannot learn which ids exist.
      if (!ctx.client.allows(id)) return notFound;
      if (!api.sched.slots.containsKey(id)) {
        // Not installed here: ask the peers.
        Peer peer = api.peerFor(id, ctx);
        if (peer == null) return notFound;
        ctx.model = id;
        if (runRequest) {
          if (!isPost) return GatewayApi.notAllowed("POST");
          // The whole body is read under the same Content-Length and size limits as a local run
          // before anything is sent on. An empty Content-Type is replaced as well as a missing
          // one.
          ApiResponse bad = api.readBody(req, ctx);
          if (bad != null) return bad;
          String ct = req.header("content-type");
          return api.forward(
              ctx,
              peer,
              id,
              ct == null || ct.isEmpty() ? "application/octet-stream" : ct,
              ctx.body);
        }
        if (!isGet) return GatewayApi.notAllowed("GET");
        // peerFor only returns a peer when the directory exists, so the directory is never null
        // here. The entry comes from the directory's cached model list, and null means the peer no
        // longer lists the id.
        JSONObject remote = api.peering.directory.model(peer, id);
        return remote == null ? notFound : GatewayApi.ok(GatewayApi.remoteJson(remote, peer));
      }
      ctx.model = id;

      // Local models: GET without /run describes the model, and POST with /run runs it through the
      // shared read, decode and infer path.
      if (!runRequest) {
        if (!isGet) return GatewayApi.notAllowed("GET");
        return GatewayApi.ok(GatewayApi.modelJson(api.sched.status(id)));
      }
      if (!isPost) return GatewayApi.notAllowed("POST");
      return api.run(req, ctx, id, false);
  }
}
