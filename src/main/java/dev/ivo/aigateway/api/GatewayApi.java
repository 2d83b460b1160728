/*
 * Handles gateway requests whatever transport delivered them. measured wraps every handler and
 * records each outcome in request counters, the duration histogram, the recent-jobs list and the
 * audit file. limited sits inside it and applies a one-minute sliding window per limiter key. Work
 * then flows either through readBody, decodeAndInfer and infer to the scheduler, or through
 * peerFor, forward and peerAnswer to another gateway. registerNode, models and nodesJson read and
 * write the shared peer directory. Shared state is guarded by locking the object that owns it
 * (metrics, recent, audit, limiter, peering.directory, sched), and each of these locks is held
 * only briefly.
 */
package dev.ivo.aigateway.api;

import android.graphics.Bitmap;
import android.util.Log;

import dev.ivo.aigateway.Helpers;
import dev.ivo.aigateway.LazyValue;
import dev.ivo.aigateway.GatewayServer;
import dev.ivo.aigateway.MatcherMatchResult;
import dev.ivo.aigateway.SharedMemoryBitmap;
import dev.ivo.aigateway.Unboxed;
import dev.ivo.aigateway.audit.AuditLog;
import dev.ivo.aigateway.audit.AuditLog$Entry;
import dev.ivo.aigateway.direct.TicketVerifier$Rejected;
import dev.ivo.aigateway.metrics.Metrics;
import dev.ivo.aigateway.metrics.Metrics$Histogram;
import dev.ivo.aigateway.model.ModelManifest;
import dev.ivo.aigateway.model.ModelPackage;
import dev.ivo.aigateway.peer.Peer;
import dev.ivo.aigateway.peer.PeerAnswer;
import dev.ivo.aigateway.peer.PeerDirectory;
import dev.ivo.aigateway.peer.PeerDirectory$State;
import dev.ivo.aigateway.probe.ProbeBench;
import dev.ivo.aigateway.runtime.RunResult;
import dev.ivo.aigateway.runtime.Timings;
import dev.ivo.aigateway.sched.ModelScheduler;
import dev.ivo.aigateway.sched.ModelStatus;
import dev.ivo.aigateway.sched.SchedulerException;
import dev.ivo.aigateway.sealing.NodeSealing;
import dev.ivo.aigateway.security.ClientToken;
import dev.ivo.aigateway.security.TokenStore;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request handling for the gateway, independent of the transport that delivered the request:
 * rate limiting, inference, metrics and audit, and forwarding to peer gateways.
 */
public final class GatewayApi {
  /**
   * Group 1 is the model id and group 2 is "/run" or null. For example, "/v1/models/cat.v2/run/"
   * gives id "cat.v2" with group 2 present.
   */
  public static final Pattern MODEL_PATH =
      Pattern.compile("/v1/models/([a-z0-9][a-z0-9._-]{0,63})(/run)?/?");
  /** A model id: lowercase, URL-safe, at most 64 characters. */
  public static final Pattern MODEL_ID = Pattern.compile("[a-z0-9][a-z0-9._-]{0,63}");
  /**
   * Direct runs use the same id rule, but "/run" is required and no trailing slash is accepted.
   */
  public static final Pattern DIRECT_RUN =
      Pattern.compile("/v1/models/([a-z0-9][a-z0-9._-]{0,63})/run");

  public final GatewayApi$Settings cfg;
  public final TokenStore tokens;
  public final RateLimiter limiter;
  public final ModelScheduler sched;
  public final Metrics metrics;
  public final AuditLog audit;
  /**
   * Maps a model directory that failed to install to its error message. It is counted in /health
   * and listed in /v1/models.
   */
  public final Map<String, String> rejected;

  /** Peer gateways this gateway may forward to. */
  public final GatewayApi$Peering peering;

  public volatile MatcherMatchResult hubCallback;

  /** Supplies the name reported as {@code servedBy}; {@code cfg.name} stands in when it yields none. */
  public volatile LazyValue servedName;

  /** Serves sealed direct calls; null when this gateway takes none. */
  public volatile NodeSealing sealing;

  /** Recent inference jobs, newest first. */
  public final RecentJobs recent = new RecentJobs();

  public GatewayApi(
      GatewayApi$Settings cfg,
      TokenStore tokens,
      RateLimiter limiter,
      ModelScheduler sched,
      ProbeBench clock,
      Metrics metrics,
      AuditLog audit,
      Map<String, String> rejectedDirs,
      GatewayApi$Peering peering) {
    this.cfg = cfg;
    this.tokens = tokens;
    this.limiter = limiter;
    this.sched = sched;
    this.metrics = metrics;
    this.audit = audit;
    // A null map becomes an empty one, so readers never need a null check.
    this.rejected = rejectedDirs == null ? Collections.emptyMap() : rejectedDirs;
    this.peering = peering;
  }

  /** A local model as listed by the API. */
  public static JSONObject modelJson(ModelStatus status) throws JSONException {
    // The state name is lowercased with Locale.ROOT so the device locale cannot change the
    // letters, as in Turkish with a dotted or dotless i.
    ModelManifest manifest = status.manifest;
    JSONObject o =
        new JSONObject()
            .put("id", manifest.id)
            .put("version", manifest.version)
            .put("name", manifest.name)
            .put("task", manifest.task.wire)
            .put(
                "state",
                ApiEnums.stateName(status.state).toLowerCase(Locale.ROOT))
            .put("backend", status.backend == null ? JSONObject.NULL : status.backend)
            .put("input", manifest.inputSummary())
            .put("output", manifest.outputSummary())
            .put("memoryMB", manifest.memoryMB)
            .put("queue", status.queueDepth)
            .put("runs", status.runs)
            .put("failures", status.failures)
            .put("location", "local");
    // The error key appears only when the status carries one. Clients should treat its absence as
    // "no error".
    if (status.error != null) o.put("error", status.error);
    return o;
  }

  public static ApiResponse notAllowed(String method) {
    // The Allow header names only the single method the endpoint accepts, matching the "use X"
    // message.
    ApiResponse resp = ApiEnums.error(9, "use ".concat(method));
    resp.headers.put("Allow", method);
    return resp;
  }

  public static ApiResponse ok(JSONObject body) {
    return ApiResponse.json(200, body.toString());
  }

  public static ApiResponse schedulerError(SchedulerException e) {
    // A reason ordinal of 0 gives error kind 8 with no retry hint. Ordinal 1 gives kind 15 with a
    // retry after 1 s. Every other ordinal gives kind 19 with a retry after 5 s.
    int reason = Unboxed.ordinal(e.reason);
    if (reason == 0) {
      return ApiEnums.error(8, e.getMessage());
    }
    ApiResponse resp;
    if (reason == 1) {
      resp = ApiEnums.error(15, e.getMessage());
      resp.headers.put("Retry-After", "1");
    } else {
      resp = ApiEnums.error(19, e.getMessage());
      resp.headers.put("Retry-After", "5");
    }
    return resp;
  }

  public static ApiResponse ticketRefusal(TicketVerifier$Rejected rejected) {
    // A capacity refusal gives kind 20 and a retry after 5 s. Other refusals give kind 4 when the
    // receipt was at fault and kind 3 when the ticket was.
    if (rejected.capacity) {
      ApiResponse resp = ApiEnums.error(20, rejected.getMessage());
      resp.headers.put("Retry-After", "5");
      return resp;
    }
    return ApiEnums.error(
        rejected.receipt ? 4 : 3, rejected.getMessage());
  }

  /** Runs a handler and records the outcome in metrics, the recent-jobs list and the audit log. */
  public ApiResponse measured(
      GatewayApi$Ctx ctx, String transport, String phase, String op, GatewayApi$Handler h) {
    // Timing uses nanoTime converted to milliseconds, which is monotonic, so wall-clock changes
    // cannot produce negative durations.
    long t0 = System.nanoTime() / 1_000_000L;
    ApiResponse resp;
    try {
      resp = h.handle(ctx);
    } catch (Throwable e) {
      // Every Throwable, Errors included, becomes error kind 16, which names only the exception
      // class. That way each request still reaches the counters and the audit below, and no
      // message text leaks out.
      resp = ApiEnums.error(16, e.getClass().getSimpleName());
    }
    long ms = System.nanoTime() / 1_000_000L - t0;
    String model = ctx.model;
    int status = resp.status;
    synchronized (metrics) {
      // Requests with no model, such as /health or /metrics, are counted under the model name
      // "none".
      metrics.requests.computeIfAbsent(model == null ? "none" : model, k -> new TreeMap<>())
          .merge(status, 1L, Long::sum);
    }
    // Only successful inference feeds the histogram. Each duration increments just the first
    // bucket whose bound is at least that many seconds. A duration above every bound increments no
    // bucket, only count and sum, which is why /metrics uses the count for +Inf.
    if (ctx.inference && resp.status == 200) {
      double seconds = ms / 1000.0;
      synchronized (metrics) {
        Metrics$Histogram hist =
                metrics.durations.computeIfAbsent(ctx.model, k -> new Metrics$Histogram());
        hist.count += 1L;
        hist.sum += seconds;
        for (int i = 0; i < Metrics.BUCKETS.length; i++) {
          if (seconds <= Metrics.BUCKETS[i]) {
            hist.counts[i] += 1L;
            break;
          }
        }
      }
    }
    // Every inference job is listed, whether or not it succeeded. It is added at index 0 and the
    // list is trimmed from the tail, so the newest job stays first and the list never grows past
    // recent.max.
    if (ctx.inference) {
      RecentJobs.Job job =
          new RecentJobs.Job(
              System.currentTimeMillis(),
              ctx.model,
              resp.status,
              ms,
              ctx.peer != null ? null : ctx.path); // forwarded jobs carry no intake path
      synchronized (recent) {
        recent.jobs.add(0, job);
        while (recent.jobs.size() > recent.max) {
          recent.jobs.remove(recent.jobs.size() - 1);
        }
      }
    }
    // The client comes from the token when there is one. The operation string is cut to 120
    // characters so a long path cannot inflate the log.
    AuditLog$Entry entry =
        new AuditLog$Entry(
            ctx.client != null ? ctx.client.client : null,
            transport,
            phase,
            truncate(120, op),
            ctx.model,
            resp.status,
            ms,
            ctx.bytes,
            ctx.peer);
    // Holding the audit lock makes rotation and append a single step, so two threads cannot both
    // rename the file or write into a file that is being moved.
    synchronized (audit) {
      try {
        File logFile = audit.file;
        boolean writable = true;
        // Rotation is checked before writing, so the file can exceed maxBytes by at most one
        // entry.
        if (logFile.length() > audit.maxBytes) {
          // One rotated generation; the entry is dropped if the old log cannot be moved aside.
          File rotated = new File(logFile.getPath() + ".1");
          // For example, a log one byte over maxBytes is renamed to ".1", replacing any earlier
          // ".1", and the entry starts a fresh file. If the old ".1" cannot be deleted or the
          // rename fails, writable is false and this entry is not written.
          writable = !(rotated.exists() && !rotated.delete()) && logFile.renameTo(rotated);
        }
        if (writable) {
          try (OutputStream out = new FileOutputStream(logFile, true)) {
            out.write(
                (Helpers.toJson(entry, Instant.now()) + "\n").getBytes(StandardCharsets.UTF_8));
          }
        }
      } catch (IOException ignored) {
        // Auditing is best effort.
      }
    }
    return resp;
  }

  /**
   * POST /v1/nodes/register: a node (token with "node": true) announces its callback URL and its
   * models. The callback host must be the address the registration comes from.
   */
  ApiResponse registerNode(ApiRequest req, GatewayApi$Ctx ctx) throws IOException, JSONException {
    if (peering.directory == null) {
      return ApiEnums.error(
          19, "node registration is not enabled on this gateway");
    }
    // A header that is missing or cannot be parsed leaves need at -1, so both cases fall into the
    // "required" error.
    long need = -1;
    String cl = req.header("content-length");
    if (cl != null) {
      try {
        need = Long.parseLong(cl.trim());
      } catch (NumberFormatException ignored) {
      }
    }
    if (need <= 0) return ApiEnums.error(11, "Content-Length is required");
    // The size limit is checked before any allocation, so a registration can never reserve more
    // than 65,536 bytes.
    if (need > 64 * 1024) {
      return ApiEnums.error(12, "registration larger than 64 KB");
    }
    int n = (int) need;
    byte[] raw = new byte[n];
    try {
      GatewayServer.CountingInput in = req.body;
      int off = 0;
      // A single read may return fewer bytes than asked for, so the loop continues until n bytes
      // have arrived. A -1 before that means the client sent less than it declared.
      while (off < n) {
        int read = in.read(raw, off, n - off);
        if (read < 0) throw new EOFException();
        off += read;
      }
    } catch (EOFException e) {
      return ApiEnums.error(1, "body shorter than Content-Length");
    }
    ctx.bytes = n;
    JSONObject body;
    try {
      body = new JSONObject(new String(raw, StandardCharsets.UTF_8));
    } catch (JSONException e) {
      return ApiEnums.error(1, "registration must be a JSON object");
    }
    // The node's name comes from its token, not from the body, so a node can only register under
    // its own token's name. It must differ from the hub's name so the hub never lists itself.
    String nodeName = ctx.client.client;
    Peer node;
    if (nodeName.equals(cfg.name)) {
      return ApiEnums.error(
          10, "node name \"" + nodeName + "\" is this hub's own name");
    }
    try {
      node =
          Peer.of(
              nodeName,
              body.optString("url", null),
              body.optString("callbackToken", null),
              body.optString("certSha256", null));
    } catch (IllegalArgumentException e) {
      // Peer.of reports the token under the prefix "token:". That prefix is renamed to the body's
      // field name so the client sees which field to fix.
      return ApiEnums.error(
          1, e.getMessage().replace("token:", "callbackToken:"));
    }
    // The callback host must equal the connection's remote IP, so a node can only point the hub
    // back at its own address.
    if (!node.host.equals(req.remoteIp)) {
      return ApiEnums.error(
          1, "url: host must be the address the node registers from (" + req.remoteIp + ")");
    }
    JSONArray arr = body.optJSONArray("models");
    if (arr == null) return ApiEnums.error(1, "models: list required");
    // At most 64 models are accepted. Each needs an id matching MODEL_ID. Only the MODEL_KEYS
    // fields are kept, and location is always reset to "local" as the node sees it.
    if (arr.length() > 64) return ApiEnums.error(1, "models: at most 64");
    ArrayList<JSONObject> models = new ArrayList<>();
    for (int i = 0; i < arr.length(); i++) {
      JSONObject o = arr.optJSONObject(i);
      if (o == null || !MODEL_ID.matcher(o.optString("id")).matches()) {
        return ApiEnums.error(1, "models[" + i + "].id: invalid");
      }
      JSONObject kept = new JSONObject();
      for (String k : MODEL_KEYS) if (o.has(k)) kept.put(k, o.get(k));
      models.add(kept.put("location", "local"));
    }
    // Display-only description: a label, a version and at most 16 numeric capacity entries.
    JSONObject info =
        new JSONObject()
            .put("label", truncate(64, body.optString("name", nodeName)))
            .put("version", truncate(64, body.optString("version", "?")));
    JSONObject capIn = body.optJSONObject("capacity");
    if (capIn != null) {
      JSONObject capOut = new JSONObject();
      // Copying stops after 16 entries. Keys longer than 32 characters and values that are not
      // numbers are skipped without an error, so such an entry never counts toward the 16.
      for (Iterator<String> it = capIn.keys(); it.hasNext() && capOut.length() < 16; ) {
        String k = it.next();
        if (k.length() <= 32 && capIn.opt(k) instanceof Number) capOut.put(k, capIn.get(k));
      }
      info.put("capacity", capOut);
    }
    ctx.peer = nodeName;
    String conflict;
    synchronized (peering.directory) {
      peering.directory.prune();
      Map<?, ?> states = (Map<?, ?>) peering.directory.states;
      PeerDirectory$State st = (PeerDirectory$State) states.get(node.name);
      // Registered nodes are counted only when the name is new. Re-registering an existing node
      // replaces its own entry and is never refused by the 32-node cap.
      int registered = 0;
      if (st == null) {
        for (Object o : states.values()) {
          if (((PeerDirectory$State) o).registered) registered++;
        }
      }
      // A name held by a statically configured peer cannot be taken over by a registration.
      if (st != null && !st.registered) {
        conflict = "node \"" + node.name + "\" is configured statically on this hub";
      } else if (st == null && registered >= 32) {
        conflict = "too many registered nodes (32)";
      } else {
        // The new state starts with both the last-ok time and the last-poll time set to now and no
        // error, marked as registered. It replaces any earlier registration under the same name.
        long now = System.nanoTime() / 1_000_000L;
        ((Map<String, PeerDirectory$State>) peering.directory.states)
            .put(
                node.name,
                new PeerDirectory$State(
                    node,
                    Collections.unmodifiableList(new ArrayList<>(models)),
                    now,
                    now,
                    null,
                    true,
                    info));
        conflict = null;
      }
    }
    if (conflict != null) return ApiEnums.error(10, conflict);
    return ok(
        new JSONObject()
            .put("ok", true)
            .put("hub", cfg.name)
            .put("node", nodeName)
            .put("ttlSeconds", 90)
            .put("intervalSeconds", 30));
  }

  /** App-local IPC entry point: runs a model on pixels the caller shares in memory. */
  public ApiResponse localRun(String token, String model, int width, int height, long memoryBytes,
                              SharedMemoryBitmap imageReader) {
    // The caller's package becomes the client, with its own "ipc:" rate bucket and access to every
    // model.
    GatewayApi$Ctx ctx = localCtx(token);
    ctx.path = "ipc";
    return measured(
        ctx,
        "local",
        "IPC",
        "/v1/models/" + (model != null && MODEL_ID.matcher(model).matches() ? model : "?") + "/run",
        c ->
            limited(
                c,
                () -> {
                  ProbeBench encoder = peering.encoder;
                  ApiResponse notFound =
                      ApiEnums.error(
                          8,
                          "no model \""
                              + (model == null ? "" : truncate(64, model))
                              + "\" available to this app");
                  // A null, malformed, disallowed or unavailable model all give the same answer,
                  // so an app cannot probe which ids exist.
                  if (model == null
                      || !MODEL_ID.matcher(model).matches()
                      || !c.client.allows(model)) {
                    return notFound;
                  }
                  Peer peer = null;
                  if (!sched.slots.containsKey(model)) {
                    // Not installed here: a peer may serve it, if frames can be encoded for it.
                    peer = encoder == null ? null : peerFor(model, c);
                    if (peer == null) return notFound;
                  }
                  c.model = model;
                  String reason = null;
                  // The limits are applied in order: positive size first, then at most 4096 on
                  // each side, then enough shared memory at 4 bytes per ARGB_8888 pixel. For
                  // example, 1920x1080 needs 8,294,400 bytes. The product is computed in long.
                  if (width < 1 || height < 1) {
                    reason = "width and height must be positive (got " + width + "x" + height + ")";
                  } else if (width > 4096 || height > 4096) {
                    reason = "image " + width + "x" + height + " exceeds 4096x4096";
                  } else if (memoryBytes < (long) width * height * 4) {
                    reason = "shared memory holds " + memoryBytes + " bytes, " + width + "x" + height
                        + " ARGB_8888 needs " + ((long) width * height * 4);
                  }
                  if (reason != null) return ApiEnums.error(1, reason);
                  c.bytes = (long) width * height * 4;
                  Timings t = new Timings((byte) 0);
                  // The start time is taken before the shared memory is read, so the "decode"
                  // timing includes copying the pixels out of shared memory.
                  long t0 = System.nanoTime();
                  Bitmap src;
                  try {
                    src = imageReader.bitmap();
                  } catch (IOException e) {
                    return ApiEnums.error(
                        1, "pixels could not be read: " + e.getMessage());
                  }
                  if (peer != null) {
                    // Over the wire the pixels travel as a JPEG.
                    ByteArrayOutputStream out = new ByteArrayOutputStream(256 * 1024);
                    // Frames are sent as JPEG at quality 95. If compression fails, the exception
                    // is turned into error kind 16 by measured.
                    if (src.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                      return forward(c, peer, model, "image/jpeg", out.toByteArray());
                    }
                    throw new IllegalStateException("JPEG encoding failed");
                  }
                  t.since("decode", t0);
                  // Local pixels are already a Bitmap, so they go straight to infer and skip
                  // decodeAndInfer.
                  return infer(c, model, src, false, t, t0);
                }));
  }

  public ApiResponse models(ClientToken client, boolean includeRemote) throws JSONException {
    JSONArray arr = new JSONArray();
    // Local models are shown only when the token allows them. They come first in the list.
    for (ModelStatus s : sched.snapshot()) {
      if (client.allows(s.manifest.id)) arr.put(modelJson(s));
    }
    // Models of fresh peers are listed too, unless the request was already forwarded.
    if (includeRemote && peering.directory != null && peering.transport != null) {
      LinkedHashMap<String, Peer> remote = new LinkedHashMap<>();
      synchronized (peering.directory) {
        peering.directory.prune();
        long now = System.nanoTime() / 1_000_000L;
        for (Object o : ((Map<?, ?>) peering.directory.states).values()) {
          PeerDirectory$State st = (PeerDirectory$State) o;
          // Only fresh peers are used. putIfAbsent means that when two peers list the same id, the
          // first one in the directory's iteration order is the one listed.
          if (!PeerDirectory.fresh(st, now)) continue;
          for (JSONObject m : st.models) remote.putIfAbsent(m.optString("id"), st.peer);
        }
      }
      for (Map.Entry<String, Peer> e : remote.entrySet()) {
        // Peer entries are looked up outside the directory lock. A local install of the same id
        // hides the peer's entry, and a null lookup drops the entry.
        if (sched.slots.containsKey(e.getKey())) continue; // a local model shadows a peer's
        if (!client.allows(e.getKey())) continue;
        JSONObject body = peering.directory.model(e.getValue(), e.getKey());
        if (body != null) arr.put(remoteJson(body, e.getValue()));
      }
    }
    JSONArray rej = new JSONArray();
    for (Map.Entry<String, String> e : rejected.entrySet()) {
      rej.put(new JSONObject().put("dir", e.getKey()).put("error", e.getValue()));
    }
    return ok(
        new JSONObject()
            .put("models", arr)
            .put("rejected", rej)
            .put("servedBy", cfg.name));
  }

  /** Every known peer or node with its models and state, plus what discovery found. */
  public JSONObject nodesJson(String key) throws JSONException {
    JSONArray nodes = new JSONArray();
    if (peering.directory != null) {
      // Ages are whole seconds, by integer division. A timestamp of 0 means it never happened, and
      // that is shown as JSON null, not as a huge age.
      long now = System.nanoTime() / 1_000_000L;
      for (PeerDirectory$State st : peering.directory.snapshot()) {
        JSONArray ids = new JSONArray();
        for (JSONObject m : st.models) ids.put(m.optString("id"));
        JSONObject row =
            new JSONObject()
                .put("name", st.peer.name)
                .put("url", st.peer.url)
                .put("certSha256", st.peer.certSha256)
                .put("source", st.registered ? "registered" : "config")
                .put("reachable", peering.directory.reachable(st.peer))
                .put("models", ids)
                .put("modelDetails", new JSONArray(st.models))
                .put(
                    "lastPollSecondsAgo",
                    st.lastPollMs == 0 ? JSONObject.NULL : (now - st.lastPollMs) / 1000)
                .put("lastSeenSecondsAgo", st.lastOkMs == 0 ? JSONObject.NULL : (now - st.lastOkMs) / 1000)
                .put("error", st.error == null ? JSONObject.NULL : st.error);
        // Optional self-description of the node.
        if (st.info != null) {
          for (String k : new String[] {"label", "version", "capacity"}) {
            if (st.info.has(k)) row.put(k, st.info.get(k));
          }
        }
        nodes.put(row);
      }
    }
    // Gateways found by discovery, shown as hints.
    JSONArray discovered = peering.discovered == null ? null : (JSONArray) peering.discovered.get();
    return new JSONObject()
        .put(key, nodes)
        .put("discovered", discovered != null ? discovered : new JSONArray())
        .put("servedBy", cfg.name);
  }

  public static final String[] MODEL_KEYS = {
    "id", "version", "name", "task", "state", "backend", "input", "output", "memoryMB"
  };

  /** A peer's model entry, marked with the peer it lives on. */
  public static JSONObject remoteJson(JSONObject body, Peer host) throws JSONException {
    // The entry is copied by re-parsing its text, so adding location does not change the object
    // kept in the directory.
    JSONObject o = new JSONObject(body.toString());
    return o.put("location", "peer:" + host.name);
  }

  /**
   * Turns a peer's reply into the reply the client sees. Successes gain {@code servedBy} (the
   * peer) and {@code via} (this gateway); peer errors in our error format keep their status and
   * body; anything else becomes a gateway error.
   */
  public ApiResponse peerAnswer(Peer peer, String model, PeerAnswer answer) {
    // answer.body holds the reply text, answer.status the status, and answer.retryAfter the
    // peer's Retry-After.
    JSONObject body;
    try {
      String text = answer.body;
      // A null body is parsed as "", which fails, so an empty reply is reported as an answer
      // without JSON (kind 18).
      body = new JSONObject(text == null ? "" : text);
    } catch (JSONException e) {
      return ApiEnums.error(
          18, "peer " + peer.name + " answered " + answer.status + " without JSON");
    }
    if (answer.status == 200) {
      try {
        return ok(body.put("servedBy", peer.name).put("via", cfg.name));
      } catch (JSONException e) {
        throw new RuntimeException(e);
      }
    }
    // The code stays empty when the body has no error object. It is used only for the messages and
    // checks that follow.
    String code = body.optJSONObject("error") == null ? "" : body.optJSONObject("error").optString("code");
    // Rejections with 401 or 403 become kind 18 whatever the body says, so the client is not told
    // its own credentials failed.
    if (answer.status == 401 || answer.status == 403) {
      // The peer refused this gateway, not our client: report it as a gateway failure.
      return ApiEnums.error(
          18, "peer " + peer.name + " rejected this gateway (" + answer.status + " " + code + "); check its token");
    }
    // The peer's state is replaced, not edited, because its model list is unmodifiable. The copy
    // leaves out this model and keeps the poll times, the error, the registered flag and the info.
    if ("model_not_found".equals(code)) {
      // The peer no longer has this model: drop it from the peer's list.
      synchronized (peering.directory) {
        PeerDirectory$State st =
            (PeerDirectory$State) ((Map<?, ?>) peering.directory.states).get(peer.name);
        if (st != null) {
          ArrayList<JSONObject> left = new ArrayList<>();
          for (JSONObject m : st.models) if (!model.equals(m.optString("id"))) left.add(m);
          ((Map<String, PeerDirectory$State>) peering.directory.states)
              .put(
                  peer.name,
                  new PeerDirectory$State(
                      st.peer,
                      Collections.unmodifiableList(left),
                      st.lastOkMs,
                      st.lastPollMs,
                      st.error,
                      st.registered,
                      st.info));
        }
      }
    }
    // JSON without an error object is reduced to kind 18 with the bare status. Only error-shaped
    // bodies pass through with the peer's status.
    if (body.optJSONObject("error") == null) {
      // Not our error format: report the bare status.
      return ApiEnums.error(
          18, "peer " + peer.name + " answered " + answer.status);
    }
    ApiResponse r = ApiResponse.json(answer.status, body.toString());
    // The peer's own Retry-After passes through.
    String retryAfter = answer.retryAfter;
    if (retryAfter != null) r.headers.put("Retry-After", retryAfter);
    return r;
  }

  /**
   * The peer that serves a model not installed here, or null. A request that already passed
   * through a gateway is never forwarded again.
   */
  public Peer peerFor(String model, GatewayApi$Ctx ctx) {
    // A request that already has a hop never gets a peer, so a request crosses at most one gateway
    // and two gateways cannot bounce it between them.
    if (peering.directory == null || peering.transport == null || ctx.hop > 0) return null;
    Peer peer = peering.directory.find(model);
    if (peer == null) {
      // A miss re-polls every peer, at most once per 10 s, so an unknown id cannot turn into a
      // poll per request.
      synchronized (peering.directory) {
        long now = System.nanoTime() / 1_000_000L;
        // Example: if the last on-demand poll was at 5,000 ms, a miss at 12,000 ms returns null
        // without polling, and a miss at 15,000 ms polls. The timestamp is set under the lock
        // before polling, so concurrent misses trigger only one round.
        if (now - peering.directory.lastOnDemand < 10_000) return null;
        peering.directory.lastOnDemand = now;
      }
      // Polling happens outside the lock, one peer after another, so a miss that triggers it waits
      // for every peer to answer or fail.
      for (Peer p : (List<Peer>) peering.directory.peers) peering.directory.poll(p);
      peer = peering.directory.find(model);
    }
    return peer;
  }

  /**
   * Sends a run request to the peer that holds the model, counting one more hop in {@code
   * X-Gateway-Hop}, and records the outcome in the forwarding metrics.
   */
  public ApiResponse forward(GatewayApi$Ctx ctx, Peer peer, String model, String contentType, byte[] body) {
    ctx.peer = peer.name;
    long t0 = System.nanoTime() / 1_000_000L;
    LinkedHashMap<String, String> headers = new LinkedHashMap<>();
    // Because peerFor refuses hops above 0, this header always carries 1, which the receiving
    // gateway accepts but will not forward again.
    headers.put("X-Gateway-Hop", String.valueOf(ctx.hop + 1));
    headers.put("Content-Type", contentType);
    headers.put("Accept", "application/json");
    ApiResponse resp;
    try {
      PeerAnswer r =
          peering.transport.send(
              peer,
              "POST",
              "/v1/models/" + model + "/run",
              headers,
              body,
              cfg.timeoutSeconds * 1000 + 5_000); // the peer's own budget plus slack
      resp = peerAnswer(peer, model, r);
    } catch (SocketTimeoutException e) {
      peering.directory.markFailed(peer, "timeout");
      resp = ApiEnums.error(
          21, "peer " + peer.name + " did not answer in time");
    } catch (IOException e) {
      peering.directory.markFailed(peer, e.getMessage());
      resp = ApiEnums.error(
          18, "peer " + peer.name + " unreachable: " + e.getMessage());
    }
    // The key joins the peer and model with a NUL character, which /metrics splits apart. The
    // seconds include failed and timed-out attempts.
    String key = peer.name + "\0" + model;
    int status = resp.status;
    double seconds = (System.nanoTime() / 1_000_000L - t0) / 1000.0;
    synchronized (metrics) {
      metrics.forwarded.computeIfAbsent(key, k -> new TreeMap<>())
          .merge(status, 1L, Long::sum);
      metrics.forwardedSeconds.merge(key, seconds, Double::sum);
    }
    return resp;
  }

  /** The configured embedding model if installed; otherwise the first installed one. */
  public String defaultEmbeddingModel() {
    String preferred = cfg.defaultEmbeddingModel;
    // A configured model that is not installed gives null with no fallback, so /v1/embed then
    // reports that no embedding model is installed.
    if (preferred != null) return sched.slots.containsKey(preferred) ? preferred : null;
    // Without a configured model, the first installed image-embedding model in the scheduler's id
    // order is used.
    for (String id : sched.ids()) {
      ModelScheduler.Slot slot = sched.slots.get(id);
      ModelPackage pkg = slot == null ? null : slot.pkg;
      if (pkg.manifest.task == ModelManifest.Task.IMAGE_EMBEDDING) return id;
    }
    return null;
  }

  public ApiResponse run(ApiRequest req, GatewayApi$Ctx ctx, String id, boolean forceEmbedding)
      throws IOException, InterruptedException, JSONException {
    ctx.model = id;
    // The permission check is repeated here because /v1/embed reaches this method without the
    // model-path check in routing.
    if (!ctx.client.allows(id))
      return ApiEnums.error(8, "no model \"" + id + "\" available to this token");
    ApiResponse err = readBody(req, ctx);
    if (err != null) return err;
    return decodeAndInfer(ctx, id, forceEmbedding);
  }

  /** Reads a body of exactly Content-Length bytes into {@code ctx}; null when that worked. */
  public ApiResponse readBody(ApiRequest req, GatewayApi$Ctx ctx) throws IOException {
    int maxBodyBytes = cfg.maxBodyBytes;
    long need = -1L;
    String cl = req.header("content-length");
    if (cl != null) {
      try {
        need = Long.parseLong(cl.trim());
      } catch (NumberFormatException ignored) {
      }
    }
    // A missing, unparsable, zero or negative length gives kind 11. The size limit gives kind 12
    // and reports megabytes by integer division, so 10,485,760 bytes reads as "10 MB".
    if (need <= 0L) {
      return ApiEnums.error(
          11, "Content-Length with the image size is required");
    }
    if (need > maxBodyBytes) {
      return ApiEnums.error(
          12, "image larger than " + maxBodyBytes / 1048576 + " MB");
    }
    // The cast cannot overflow, because need has already been checked against an int limit.
    int n = (int) need;
    byte[] raw = new byte[n];
    try {
      GatewayServer.CountingInput in = req.body;
      int off = 0;
      while (off < n) {
        int read = in.read(raw, off, n - off);
        if (read < 0) throw new EOFException();
        off += read;
      }
    } catch (EOFException e) {
      return ApiEnums.error(1, "body shorter than Content-Length");
    }
    // The body and its size are stored only after a full read, so a short body leaves ctx.body as
    // it was.
    ctx.bytes = n;
    ctx.body = raw;
    return null;
  }

  /** Shared by /run, /v1/embed and sealed jobs: decodes {@code ctx.body} and runs the model. */
  public ApiResponse decodeAndInfer(GatewayApi$Ctx ctx, String id, boolean forceEmbedding)
      throws InterruptedException, JSONException {
    Timings t = new Timings((byte) 0);
    long t0 = System.nanoTime();
    Bitmap src;
    try {
      src = ProbeBench.decode(cfg.maxImageSide, ctx.body);
    } catch (IllegalArgumentException e) {
      // Decode failures, including images over the side limit, give kind 13 with the decoder's
      // message.
      return ApiEnums.error(13, e.getMessage());
    }
    t.since("decode", t0);
    return infer(ctx, id, src, forceEmbedding, t, t0);
  }

  /** Scheduler submission, result wiring and response shaping shared by every intake path. */
  public ApiResponse infer(
      GatewayApi$Ctx ctx, String id, Bitmap src, boolean forceEmbedding, Timings t, long t0)
      throws InterruptedException, JSONException {
    // The inference flag is set before submission, so scheduler refusals and timeouts also appear
    // in the recent-jobs list. Only a 200 reaches the histogram.
    ctx.inference = true;
    Future<?> pending;
    try {
      pending = sched.submit(id, src, t);
    } catch (SchedulerException e) {
      return schedulerError(e);
    }

    ModelScheduler.Outcome o;
    try {
      // The wait is bounded by the configured timeout. cancel(false) does not interrupt a run
      // already in progress, so the scheduler may still finish work whose result is discarded.
      o = (ModelScheduler.Outcome) pending.get(cfg.timeoutSeconds, TimeUnit.SECONDS);
    } catch (TimeoutException e) {
      pending.cancel(false);
      return ApiEnums.error(
          21, "inference took longer than " + cfg.timeoutSeconds + " s");
    } catch (ExecutionException e) {
      // A SchedulerException inside the failure is mapped exactly like one thrown at submission.
      // Any other cause gives kind 17 with its class and message.
      Throwable cause = e.getCause();
      if (cause instanceof SchedulerException)
        return schedulerError((SchedulerException) cause);
      return ApiEnums.error(
          17, cause == null ? "unknown" : cause.getClass().getSimpleName() + ": " + cause.getMessage());
    }
    t.since("total", t0);
    Log.d("aigateway", "run " + id + " on " + o.backend + ": " + t);

    ModelScheduler.Slot slot = sched.slots.get(id);
    ModelPackage pkg = slot == null ? null : slot.pkg;
    JSONObject output = new JSONObject();
    JSONArray emb = null;
    // An embedding result is reported as a vector of doubles. Otherwise the result is reported as
    // label and score pairs.
    if (o.result.embedding != null) {
      emb = new JSONArray();
      for (float v : (float[]) o.result.embedding) emb.put((double) v);
      output.put("embedding", emb);
    } else {
      JSONArray labels = new JSONArray();
      for (RunResult.Label lb : (List<RunResult.Label>) o.result.labels) {
        labels.put(new JSONObject().put("label", lb.label).put("score", lb.score));
      }
      output.put("labels", labels);
    }
    LazyValue nameSource = servedName;
    // A name supplied by servedName wins. An empty or null value falls back to cfg.name.
    String served = nameSource == null ? null : (String) nameSource.get();
    JSONObject body =
        new JSONObject()
            .put("model", new JSONObject().put("id", pkg.manifest.id).put("version", pkg.manifest.version))
            .put("output", output)
            .put("ms", o.ms)
            .put("backend", o.backend)
            .put("servedBy", served == null || served.isEmpty() ? cfg.name : served);
    JSONObject tms = new JSONObject();
    for (Map.Entry<String, Double> e : ((Map<String, Double>) o.timings.ms()).entrySet()) {
      tms.put(e.getKey(), e.getValue().doubleValue());
    }
    body.put("timings", tms);
    // For /v1/embed the same vector is also placed at the top level, with dim set to its length.
    // It is the same array instance already under output.
    if (forceEmbedding && emb != null) {
      body.put("dim", emb.length()).put("embedding", emb);
    }
    return ok(body);
  }

  /** Runs {@code inner} if the client's one-minute rate budget allows it, else answers 429. */
  public ApiResponse limited(GatewayApi$Ctx ctx, GatewayApi$Call inner)
      throws IOException, InterruptedException, JSONException {
    int rate = ctx.client.ratePerMinute;
    boolean admitted;
    // A sliding one-minute window of admission times per limiter key.
    synchronized (limiter) {
      long now = System.nanoTime() / 1_000_000L;
      ArrayDeque<Long> window =
          limiter.windows.computeIfAbsent(ctx.limiterKey, k -> new ArrayDeque<>());
      while (!window.isEmpty() && now - window.peekFirst() >= 60_000L) window.pollFirst();
      admitted = window.size() < rate;
      if (admitted) window.addLast(now);
    }
    if (!admitted) {
      ApiResponse resp = ApiEnums.error(
          14, "rate limit of " + ctx.client.ratePerMinute + " requests/min exceeded");
      long wait;
      // Example: with a rate of 2, admissions at 0 and 10,000 ms, and a refusal at 20,000 ms, the
      // wait is max(1, (60,999 − 20,000) / 1000) = 40 s. The extra 999 ms rounds up, so a client
      // that waits that long finds the oldest entry gone.
      synchronized (limiter) {
        ArrayDeque<Long> window = limiter.windows.get(ctx.limiterKey);
        wait =
            window != null && window.size() >= rate
                ? Math.max(1L, (60_999L - (System.nanoTime() / 1_000_000L - window.peekFirst())) / 1000L)
                : 0L;
      }
      resp.headers.put("Retry-After", String.valueOf(wait));
      return resp;
    }
    // The work runs outside the limiter lock, so a slow inference does not block admissions for
    // other clients.
    return inner.call();
  }

  /** The app-local IPC client: no network token, and a rate-limit bucket of its own. */
  public GatewayApi$Ctx localCtx(String callerPackage) {
    GatewayApi$Ctx ctx = new GatewayApi$Ctx();
    ctx.client =
        new ClientToken(
            callerPackage == null || callerPackage.isEmpty() ? "unknown-app" : callerPackage,
            Collections.singleton("*"),
            cfg.localRatePerMinute);
    // The "ipc:" prefix keeps app buckets apart from the "direct:" buckets of ticket clients, even
    // when the names are the same.
    ctx.limiterKey = "ipc:" + ctx.client.client;
    return ctx;
  }

  /** Cuts {@code s} to {@code max} characters, marking the cut with an ellipsis. */
  public static String truncate(int max, String s) {
    if (s == null) return null;
    // The ellipsis is added after the cut, so the result can be max + 1 characters. For example,
    // max 3 turns "abcdef" into "abc…".
    return s.length() <= max ? s : s.substring(0, max) + "\u2026";
  }

}
