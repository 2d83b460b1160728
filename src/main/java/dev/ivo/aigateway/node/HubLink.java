package dev.ivo.aigateway.node;

import android.net.Network;

import dev.ivo.aigateway.ConnectionPool;
import dev.ivo.aigateway.ResultCallback;
import dev.ivo.aigateway.Forwarder;
import dev.ivo.aigateway.GatewayCore$$ExternalSyntheticLambda16;
import dev.ivo.aigateway.GatewayCore$LinkBackend;
import dev.ivo.aigateway.GatewayLog;
import dev.ivo.aigateway.GatewayService$ChangeListener;
import dev.ivo.aigateway.NsdHubDiscovery;
import dev.ivo.aigateway.TargetTask;
import dev.ivo.aigateway.probe.ProbeBench;
import dev.ivo.aigateway.recipe.RecipeManager;
import dev.ivo.aigateway.runtime.RunResult;
import dev.ivo.aigateway.sched.ModelScheduler;
import dev.ivo.aigateway.sched.ModelStatus;
import dev.ivo.aigateway.sched.RunStats;
import dev.ivo.aigateway.sealing.NodeSealing;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;

import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One node's connection to its hub, preferring the hub's LAN endpoints and falling back to the
 * hub's own endpoint. Mutable state is guarded by the link's monitor; {@link #listener},
 * {@link #extension} and {@link #discovery} are volatile.
 */
public final class HubLink {

    /** How long connect() waits for the LAN browse before connecting with what it remembers. */
    private static final long DISCOVER_TIMEOUT_MS = 5_000;

    /** Welcome deadlines: LAN attempts fail fast, the hub gets longer. */
    private static final long WS_HANDSHAKE_LAN_MS = 5_000;
    private static final long WS_HANDSHAKE_HUB_MS = 20_000;

    /**
     * Backoff cap. Delays double per failure: attempts 0→1 s, 3→8 s, 5→32 s, 6 and up→60 s (1 s <<
     * 6 is 64 s, capped).
     */
    static final long BACKOFF_MAX_MS = 60_000;
    /**
     * failbackMs starts here and is reset to this after a successful switch back to the LAN.
     */
    static final long FAILBACK_START_MS = 120_000;

    public final HubEndpoint hub;   // the hub's configured endpoint
    public HubEndpoint active;      // endpoint of the current/last attempt; null before the first and while browsing
    public final RunResult connector;
    public final GatewayCore$LinkBackend backend;
    public final GatewayCore$$ExternalSyntheticLambda16 timer;
    public final ThreadPoolExecutor jobs;
    public final int maxInFlight;
    public final String name;
    public final String appVersion;
    public final JSONObject device;

    public final GatewayLog bench = new GatewayLog((byte) 29);   // per model: time and status of the last report
    public volatile GatewayService$ChangeListener listener;
    public volatile RecipeManager extension;
    public volatile Forwarder discovery;

    public boolean running;
    public boolean networkUp = true;
    public Network network;
    public int state = 1;   // 1 stopped, 2 no network, 3 connecting, 4 connected, 5 backoff

    public OkHttpConnector$Sock socket;       // current socket, also while awaiting a welcome
    public boolean welcomed;                    // handshake complete — guarded by 'this'
    public String hubName, nodeName;
    public String lastError;
    public int attempts;                        // consecutive failures → backoff exponent
    public int discoverGen;                     // bumped per connect() so stale browse answers no-op
    /**
     * Halved so that now minus this cannot overflow: the first check in connect() always passes
     * the 60 s rate limit.
     */
    public long lastDiscoverMs = Long.MIN_VALUE / 2;  // rate-limit; default = "never"
    public long connectedAtMs;                  // when the current session connected
    public boolean pending;                     // approval request parked on the hub
    public Forwarder discoverTimeout;   // pending browse deadline
    public long served, failed, rejectedBusy;
    public ArrayList<HubEndpoint> lan = new ArrayList<>();   // the hub's LAN endpoints, tried before the hub

    public Forwarder failback;      // timer probing LAN endpoints while on the hub route
    public long failbackMs = FAILBACK_START_MS;    // doubling probe cadence on the hub route (cap 30 min)
    public int heartbeatSec = 30;
    public Forwarder heartbeat;     // periodic timer while welcomed
    public Forwarder handshake;     // welcome watchdog for the current socket
    public Forwarder retry;         // pending reconnect of the current outage
    public long retryAtMs;               // monotonic deadline of the pending reconnect
    public int hubLimit;

    /**
     * HubLink$Run decrements it when a job ends. Failback and the LAN switch wait while it is
     * above zero, so jobs are not cut off.
     */
    public int inFlight;                 // job workers running — guarded by this

    /** The socket attempt under way: cand tries LAN endpoints (cand < list size) then the hub. */
    public int cand;

    public HubLink(HubEndpoint hub, RunResult connector, GatewayCore$LinkBackend backend,
                   GatewayCore$$ExternalSyntheticLambda16 timer,
                   ThreadPoolExecutor jobs, int maxInFlight, ProbeBench clock,
                   String name, String appVersion, JSONObject device) {
        this.hub = hub;
        this.connector = connector;
        this.backend = backend;
        this.timer = timer;
        this.jobs = jobs;
        // Values below 1 become 1.
        this.maxInFlight = Math.max(1, maxInFlight);
        this.name = name;
        this.appVersion = appVersion;
        this.device = device;
    }

    /** Browse answers that carry a known cert pin under a URL not remembered yet, parsed the way
     *  endpoints from the hub are. */
    public static ArrayList<NodeProtocol$LanEndpoint> discovered(List<NodeProtocol$LanEndpoint> found,
                                                                 ArrayList<NodeProtocol$LanEndpoint> known) {
        // Only pins already known through the hub qualify. A found endpoint with no pin or a new
        // pin is never accepted.
        HashSet<String> pins = new HashSet<>();
        HashSet<String> urls = new HashSet<>();
        for (NodeProtocol$LanEndpoint endpoint : known) {
            if (endpoint.certSha256 != null) {
                pins.add(endpoint.certSha256);
            }
            urls.add(endpoint.url);
        }
        // Found entries go through JSON so NodeProtocol.lan() parses them like the hub's list. A
        // null found yields an empty result.
        JSONArray array = new JSONArray();
        if (found != null) {
            for (NodeProtocol$LanEndpoint endpoint : found) {
                try {
                    array.put(new JSONObject().put("url", endpoint.url).put("certSha256", endpoint.certSha256));
                } catch (JSONException ignored) { }
            }
        }
        ArrayList<NodeProtocol$LanEndpoint> result = new ArrayList<>();
        for (Object o : NodeProtocol.lan(array)) {
            NodeProtocol$LanEndpoint endpoint = (NodeProtocol$LanEndpoint) o;
            // A URL that is already remembered is dropped, so repeated browses add nothing twice.
            if (endpoint.certSha256 != null && pins.contains(endpoint.certSha256)
                    && !urls.contains(endpoint.url)) {
                result.add(endpoint);
            }
        }
        return result;
    }

    /**
     * Order matters: the same endpoints in another order count as different. Pins are compared
     * null-safely.
     */
    public static boolean sameUrls(ArrayList<HubEndpoint> a, ArrayList<HubEndpoint> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (!a.get(i).url.equals(b.get(i).url)
                    || !Objects.equals(a.get(i).certSha256, b.get(i).certSha256)) {
                return false;
            }
        }
        return true;
    }

    /** Opens a socket to the next candidate: remembered LAN endpoints first, then the hub. Once
     *  every LAN endpoint failed, the LAN is browsed first, at most once a minute. */
    public final void connect() {
        // Without this, a reconnect left over from an earlier outage could open a second socket.
        Forwarder pending = retry;   // drop the outage timer
        if (pending != null) {
            pending.cancel();
            retry = null;
        }
        welcomed = false;
        state = 3;
        // Clamped to lan.size(), which selects the hub.
        if (cand > lan.size()) cand = lan.size();   // the LAN list may have shrunk
        // Any browse answer or deadline from an earlier call now carries a stale gen and is
        // ignored.
        final int gen = ++discoverGen;
        Forwarder timeout = discoverTimeout;
        if (timeout != null) {
            timeout.cancel();
            discoverTimeout = null;
        }
        Forwarder discovery = this.discovery;
        // Browse only when LAN endpoints exist, all of them have failed (the next try would be the
        // hub), and the last browse was at least 60 s ago. An empty LAN list never browses.
        if (discovery != null && cand > 0 && cand == lan.size()
                && System.nanoTime() / 1_000_000 - lastDiscoverMs >= 60_000) {
            // Stamped before browsing, so a failed browse also counts toward the minute.
            lastDiscoverMs = System.nanoTime() / 1_000_000;
            final ArrayList<NodeProtocol$LanEndpoint> remembered = lan();
            // The browse deadline and the answer both call onDiscovered(). The first one to arrive
            // connects, and its connect() bumps discoverGen, so the other becomes a no-op.
            active = null;
            discoverTimeout = timer.schedule(new HubLink$BrowseDeadline(this, gen, remembered), DISCOVER_TIMEOUT_MS);
            try {
                ((NsdHubDiscovery) discovery.target).browse(new ResultCallback(
                        new Consumer<List<NodeProtocol$LanEndpoint>>() {
                            @Override
                            public void accept(List<NodeProtocol$LanEndpoint> found) {
                                HubLink.this.onDiscovered(gen, remembered, found);
                            }
                        }, (byte) 1));
            } catch (RuntimeException e) {   // browse unavailable: go on with what is remembered
                // lastDiscoverMs was just set, so the nested connect() goes to the hub instead of
                // browsing again.
                onDiscovered(gen, remembered, null);
            }
            return;
        }
        // When cand equals lan.size(), the attempt goes to the hub.
        final boolean onLan = cand < lan.size();   // this attempt rides a LAN endpoint
        final OkHttpConnector$Sock sock;
        HubEndpoint attemptEndpoint = onLan ? lan.get(cand) : hub;
        active = attemptEndpoint;
        try {
            sock = connector.open(attemptEndpoint, new ConnectionPool(this, (byte) 14));
        } catch (RuntimeException e) {
            lastError = "cannot connect: " + e.getMessage();
            // This recursion is bounded by the LAN list. Reaching its end may start a browse
            // before the hub is tried.
            if (onLan) {                 // try the next candidate
                cand++;
                connect();
            } else {
                // Once the hub fails, the next round starts again from the first LAN endpoint.
                cand = 0;
                scheduleRetry();
            }
            return;
        }
        // Set before the welcome arrives. welcomed stays false until then, so send() refuses to
        // send.
        socket = sock;
        // LAN attempts get a shorter welcome window than the hub.
        handshake = timer.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (HubLink.this) {
                    // The watchdog does nothing once this socket has been welcomed or replaced.
                    if (!(socket == sock && !welcomed)) return;
                }
                // An open socket is closed with 1002; an upgrade still in progress is cancelled.
                WebSocket ws = sock.ws;
                if (ws != null) {
                    if (sock.open) {
                        ws.close(1002, "no welcome");
                    } else {
                        ws.cancel();
                    }
                }
                // Code 0 and no noFallback mean a LAN attempt moves on to the next candidate.
                HubLink.this.onGone(sock, "no welcome from the hub within "
                        + (onLan ? WS_HANDSHAKE_LAN_MS : WS_HANDSHAKE_HUB_MS) / 1000 + " s", 0, false);
            }
        }, onLan ? WS_HANDSHAKE_LAN_MS : WS_HANDSHAKE_HUB_MS);
    }

    /** Exponential backoff capped at a minute, with jitter in its upper half, floor 1 s. */
    public final void scheduleRetry() {
        // The shift is clamped at 30 to stay in range, and attempts grows on every call.
        long d = Math.min(BACKOFF_MAX_MS, 1_000L << Math.max(0, Math.min(attempts++, 30)));
        // Jitter range is [d/2, d) with a floor of 1 s. Example: attempts=3 gives d=8 s and a wait
        // of 4–8 s; attempts=0 gives 1 s.
        d = Math.max(1_000, Math.min(d, d / 2 + (long) (Math.random() * (d - d / 2))));
        // status() counts down to this deadline.
        retryAtMs = System.nanoTime() / 1_000_000 + d;
        state = 5;
        retry = timer.schedule(new TargetTask(this, (byte) 16), d);
    }

    /** Stop the failback, heartbeat and welcome timers. 'this' held. */
    public final void cancelTimers() {
        // The retry and browse deadline timers are not touched here; callers cancel them
        // themselves.
        Forwarder pending = failback;
        if (pending != null) { pending.cancel(); failback = null; }
        pending = heartbeat;
        if (pending != null) { pending.cancel(); heartbeat = null; }
        pending = handshake;
        if (pending != null) { pending.cancel(); handshake = null; }
    }

    /** Tear down the current socket: forget it, stop its timers, then close it, or cancel it if
     *  it never opened. 'this' held. */
    public final void drop(int code, String reason) {
        // Cleared first, so callbacks for s see a stale socket and do nothing.
        OkHttpConnector$Sock s = socket;
        socket = null;
        welcomed = false;
        cancelTimers();
        if (s != null) {
            try {
                WebSocket ws = s.ws;
                if (ws != null) {
                    if (s.open) {
                        ws.close(code, reason);
                        // Once closed, there is no call left to cancel.
                        return;
                    }
                    ws.cancel();
                }
            } catch (RuntimeException ignored) { }
        }
    }

    /** LAN endpoints other than the hub's own URL, carrying the hub's token. */
    public final ArrayList<HubEndpoint> endpoints(ArrayList<NodeProtocol$LanEndpoint> list) {
        ArrayList<HubEndpoint> result = new ArrayList<>();
        for (NodeProtocol$LanEndpoint endpoint : list) {
            HubEndpoint hub = this.hub;
            // The hub's own URL is skipped so the LAN list never duplicates the hub fallback.
            if (!endpoint.url.equals(hub.url)) {
                try {
                    // Endpoints that HubEndpoint.of rejects are dropped silently.
                    result.add(HubEndpoint.of(endpoint.url, hub.token, endpoint.certSha256));
                } catch (IllegalArgumentException ignored) { }
            }
        }
        return result;
    }

    /**
     * Callers invoke this after leaving their synchronized block.
     */
    public final void fire() {
        GatewayService$ChangeListener l = listener;
        if (l != null) {
            try { l.changed(this); } catch (RuntimeException ignored) { /* a listener must not break the link */ }
        }
    }

    public final void heartbeatNow() {
        GatewayCore$LinkBackend backend = this.backend;
        JSONArray models = backend.models();
        int depth = 0;
        for (ModelStatus status : ((ModelScheduler) backend.sched).snapshot()) {
            depth += status.queueDepth;
        }
        // Not sent unless a welcomed socket is current; the queue depth is summed over all models.
        send(NodeProtocol.heartbeat(models, depth, backend.direct(), backend.protections()));
    }

    public final synchronized ArrayList<NodeProtocol$LanEndpoint> lan() {
        ArrayList<NodeProtocol$LanEndpoint> list = new ArrayList<>();
        for (HubEndpoint endpoint : lan) {
            list.add(new NodeProtocol$LanEndpoint(endpoint.url, endpoint.certSha256));
        }
        return list;
    }

    /** The default network changed; null when it is gone. */
    public final void network(Network network) {
        synchronized (this) {
            boolean wasUp = networkUp;
            if (network == null) {
                // A repeated loss is a no-op and fires nothing.
                if (!wasUp && this.network == null) return;
                networkUp = false;
                this.network = null;
                // No reconnect is scheduled while offline. A later non-null network reconnects.
                drop(1001, "network lost");
                Forwarder pending = retry;
                if (pending != null) {
                    pending.cancel();
                    retry = null;
                }
                // A stopped link stays in state 1.
                if (running) state = 2;
            } else {
                // Only a return after an outage or a different network reconnects. A repeat of the
                // same network returns without firing.
                boolean changed = !wasUp || !network.equals(this.network);
                networkUp = true;
                this.network = network;
                if (!changed || !running) return;
                drop(1001, "network changed");
                // A new network starts fresh: first LAN endpoint, no backoff.
                attempts = 0;
                cand = 0;
                connect();
            }
        }
        fire();
    }

    /** Browse answer (null on timeout or failure): add newly found LAN endpoints, then connect.
     *  Stale answers are ignored. */
    public final void onDiscovered(int gen, ArrayList<NodeProtocol$LanEndpoint> known,
                                   List<NodeProtocol$LanEndpoint> found) {
        synchronized (this) {
            // Also ignored when stopped, offline, or already holding a socket.
            if (gen != discoverGen || !running || !networkUp || socket != null) return;
            ArrayList<NodeProtocol$LanEndpoint> merged = discovered(found, known);
            if (!merged.isEmpty()) {
                lastError = "remembered LAN endpoints failed; found the hub on the LAN at "
                        + merged.get(0).url;
                // cand still equals the old list size, so connect() tries the first newly found
                // endpoint next. With nothing found, it goes to the hub.
                lan.addAll(endpoints(merged));
            }
            connect();
        }
        if (!Thread.holdsLock(this)) {   // not when called from connect() under the monitor
            fire();
        }
    }

    /** The socket closed or failed; code is the HTTP status of a refused upgrade, else 0. */
    public final void onGone(OkHttpConnector$Sock sock, String reason, int code, boolean noFallback) {
        synchronized (this) {
            // Events for a replaced socket are ignored and fire nothing.
            if (sock != socket) return;
            boolean wasWelcomed = welcomed;
            // Identity with the hub instance, not URL equality, decides the route.
            boolean onLan = active != null && active != hub;
            socket = null;
            welcomed = false;
            cancelTimers();
            // 401 and 403 mean the token was rejected; any other code above 0 is a refused
            // upgrade.
            boolean rejected = code == 401 || code == 403;
            if (rejected) {
                reason = "hub rejected the node token (HTTP " + code + ")";
            } else if (code > 0) {
                reason = "hub refused the connection (HTTP " + code + "): " + reason;
            }
            lastError = reason;
            if (onLan) {
                lastError = "LAN " + active.url + ": " + lastError;
            }
            if (rejected) {
                // a rejected token goes straight to the longest backoff
                int exponent = 0;
                // Finds the first exponent that reaches the cap: 6, because 1 s << 6 = 64 s. The
                // next retry then waits 30–60 s.
                while (Math.min(BACKOFF_MAX_MS, 1_000L << exponent) < BACKOFF_MAX_MS) {
                    exponent++;
                }
                attempts = Math.max(attempts, exponent);
            }
            // Only a LAN attempt that never got welcomed falls through to the next candidate. A
            // welcomed session that drops backs off and starts over.
            if (running && networkUp && onLan && !wasWelcomed && !rejected && !noFallback) {
                cand++;
                connect();
            } else if (running) {
                if (networkUp) {
                    cand = 0;
                    scheduleRetry();
                } else {
                    state = 2;
                }
            } else {
                state = 1;
            }
        }
        fire();
    }

    /** Probe the LAN endpoints in turn; past the last one, back off the failback cadence. */
    public final void probeNext(OkHttpConnector$Sock sock, ArrayList<HubEndpoint> list, int index) {
        // Past the last endpoint, the cadence doubles, capped at 30 min: 120, 240, 480, 960, 1800
        // s.
        if (index >= list.size()) {
            synchronized (this) {
                failbackMs = Math.min(failbackMs << 1, 1_800_000L);
                // Re-armed only if the session that started the probes is still current.
                if (socket == sock) {
                    scheduleFailback();
                }
            }
            return;
        }
        try {
            connector.probe(list.get(index), new HubLink$Probe(this, sock, list, index));
        } catch (RuntimeException e) {
            // A synchronous failure moves straight to the next endpoint; recursion is bounded by
            // the list size.
            probeNext(sock, list, index + 1);
        }
    }

    public final HubLink$Answer runSealed(NodeProtocol$Run run, String scope, String pathLabel) {
        NodeSealing sealing = (NodeSealing) backend.sealing;
        // A job that is sealed but cannot be opened gets 409 job_key_unknown.
        if (sealing == null) {
            return new HubLink$Answer(NodeSealing.error("job_key_unknown", "this node takes no sealed jobs"),
                    409, 0);
        }
        String nodeName;
        synchronized (this) {
            nodeName = this.nodeName;
        }
        HubLink$Answer answer = sealing.serve(nodeName, run.model, "", run.body,
                new HubLink$Sealed(this, scope, run, pathLabel));
        return new HubLink$Answer(answer.json, answer.status, answer.retryAfter);
    }

    /** While on the hub route, probe the LAN endpoints after failbackMs. */
    public final void scheduleFailback() {
        // At most one failback timer is pending at a time.
        Forwarder pending = failback;
        if (pending != null) {
            pending.cancel();
            failback = null;
        }
        // Only while riding the hub instance and with LAN endpoints known.
        if (active == hub && !lan.isEmpty()) {
            // Captured so that the timer does nothing once the session has changed.
            final OkHttpConnector$Sock sock = this.socket;
            failback = timer.schedule(new Runnable() {
                @Override
                public void run() {
                    ArrayList<HubEndpoint> list;
                    synchronized (HubLink.this) {
                        if (socket != sock || !welcomed || active != hub) return;
                        if (inFlight > 0) {   // wait for the session to go idle
                            scheduleFailback();
                            return;
                        }
                        // Copied so that the probes run outside the monitor.
                        list = new ArrayList<>(lan);
                    }
                    probeNext(sock, list, 0);
                }
            }, failbackMs);
        }
    }

    /**
     * Returns false, sending nothing, before the welcome or with no socket. The write itself
     * happens outside the monitor.
     */
    public final boolean send(String message) {
        OkHttpConnector$Sock socket;
        synchronized (this) {
            socket = this.socket;
            if (socket == null || !welcomed) return false;
        }
        return socket.send(message);
    }

    /** Report benchmark results: each model at most every six hours, unless forced or it just
     *  stopped failing. */
    public final void sendBenchmarks(boolean force) {
        OkHttpConnector$Sock socket;
        synchronized (this) {
            socket = this.socket;
            if (socket == null || !welcomed) return;
        }
        GatewayLog bench = this.bench;
        ModelScheduler scheduler = (ModelScheduler) backend.sched;
        ArrayList<RunStats> stats = new ArrayList<>();
        for (String id : scheduler.ids()) {
            stats.add(scheduler.runStats(id));
        }
        long now = System.nanoTime() / 1_000_000;
        JSONArray array;
        // Locking bench keeps two reports from both sending the same model.
        synchronized (bench) {
            array = new JSONArray();
            for (RunStats model : stats) {
                JSONObject result = GatewayLog.result(model, force ? 1 : 5);
                if (result == null) continue;
                String status = result.optString("status");
                Long sentAt = (Long) ((HashMap) bench.f).get(model.id);
                // recovered: the last reported status was "fails" and the current one is not.
                boolean recovered = "fails".equals(((HashMap) bench.fmt).get(model.id)) && !"fails".equals(status);
                // 21_600_000 ms is six hours.
                if (!force && sentAt != null && now - sentAt < 21_600_000L && !recovered) continue;
                ((HashMap) bench.f).put(model.id, now);
                ((HashMap) bench.fmt).put(model.id, status);
                array.put(result);
            }
        }
        // An empty batch is not sent.
        if (array.length() > 0) {
            socket.send(NodeProtocol.benchmark(array));
        }
    }

    public final synchronized HubLink$Status status() {
        long now = System.nanoTime() / 1_000_000;
        String url = (active == null ? hub : active).url;
        // Rounded up: 1 500 ms left shows 2 s. Past the deadline it shows 0.
        long backoffSeconds = state == 5 ? Math.max(0L, (retryAtMs - now + 999L) / 1000L) : 0L;
        long connectedSeconds = state == 4 ? (now - connectedAtMs) / 1000L : 0L;
        return new HubLink$Status(state, url, hubName, nodeName, lastError, served, failed, rejectedBusy,
                backoffSeconds, connectedSeconds, inFlight, state == 4 && pending,
                active != null && active != hub);
    }

    /**
     * A text frame from the hub. Frames of a socket that is no longer current are dropped; a
     * malformed run is answered with a 400 result.
     */
    public final void onMessage(OkHttpConnector$Sock sock, String text) {
        synchronized (this) {
            if (sock != socket) return;
        }
        NodeProtocol.Incoming in;
        try {
            in = NodeProtocol.parse(text);
        } catch (NodeProtocol.ProtocolException e) {
            if (e.requestId != null) sock.send(NodeProtocol.error(e.requestId, 400, "bad_request", e.getMessage()));
            synchronized (this) {
                lastError = "bad message from the hub: " + e.getMessage();
            }
            return;
        }
        switch (in.type) {
            case "welcome":
                welcome(sock, (NodeProtocol.Welcome) in);
                return;
            case "run":
                admit(sock, (NodeProtocol$Run) in);
                return;
            case "approval":
                synchronized (this) {
                    if (sock != socket) return;
                    pending = "pending".equals(((NodeProtocol.Approval) in).status);
                }
                fire();
                return;
            case "benchmark":
                sendBenchmarks(true);
                return;
            case "tickets":
                backend.ticketKeys(((NodeProtocol.TicketKeys) in).keys);
                return;
            case "sealingProof": {
                NodeSealing sealing = (NodeSealing) backend.sealing;
                if (sealing != null) {
                    String state = "";
                    try {
                        state = new JSONObject(text).optString("state", "");
                    } catch (JSONException ignored) { }
                    synchronized (sealing) {
                        if (!state.isEmpty()) sealing.proofState = state;
                    }
                }
                return;
            }
            default: {
                RecipeManager manager = extension;
                if (manager != null) manager.message(in.type, text);
            }
        }
    }

    /** The hub's welcome: the session is up; names, limits, LAN hints, ticket keys and the heartbeat. */
    public final void welcome(OkHttpConnector$Sock sock, NodeProtocol.Welcome w) {
        String proof = null;
        synchronized (this) {
            if (sock != socket) return;
            welcomed = true;
            state = 4;
            connectedAtMs = System.nanoTime() / 1_000_000;
            attempts = 0;
            lastError = null;
            Forwarder pending = handshake;
            if (pending != null) {
                pending.cancel();
                handshake = null;
            }
            hubName = w.hub;
            nodeName = w.node;
            heartbeatSec = w.heartbeatSec;
            hubLimit = w.maxInFlight;
            this.pending = w.pending;
            ArrayList<HubEndpoint> hinted = endpoints(w.lan);
            if (!sameUrls(hinted, lan)) {
                lan = hinted;
                backend.lanEndpoints(w.lan);
            }
            if (w.ticketKeys != null) backend.ticketKeys(w.ticketKeys);
            NodeSealing sealing = (NodeSealing) backend.sealing;
            if (sealing != null && w.sealingNonce != null) {
                try {
                    proof = sealing.prove(w.sealingNonce);
                } catch (GeneralSecurityException e) {
                    lastError = "sealing proof failed: " + e.getMessage();
                }
            }
            Forwarder beat = heartbeat;
            if (beat != null) beat.cancel();
            heartbeat = timer.schedule(new HubLink$Beat(this, sock), heartbeatSec * 1000L);
            scheduleFailback();
        }
        if (proof != null) sock.send(proof);
        RecipeManager manager = extension;
        if (manager != null) manager.welcomed(this);
        fire();
    }

    /** A run job: admitted under the in-flight limit (the hub's, if lower), else refused busy. */
    public final void admit(OkHttpConnector$Sock sock, NodeProtocol$Run run) {
        String scope;
        synchronized (this) {
            if (sock != socket || !welcomed) return;
            int limit = hubLimit > 0 ? Math.min(maxInFlight, hubLimit) : maxInFlight;
            if (inFlight >= limit) {
                rejectedBusy++;
                scope = null;
            } else {
                inFlight++;
                scope = hubName;
            }
        }
        if (scope == null) {
            sock.send(NodeProtocol.error(run.id, 429, "busy", "the node is at its limit of " + maxInFlight + " jobs"));
            fire();
            return;
        }
        try {
            jobs.execute(new HubLink$Run(this, sock, run, scope, run.path));
        } catch (RejectedExecutionException e) {
            synchronized (this) {
                inFlight--;
            }
            sock.send(NodeProtocol.error(run.id, 503, "unavailable", "the node is stopping"));
        }
        fire();
    }

    public final void stop() {
        synchronized (this) {
            // Cleared first, so browse answers and probes that are still pending find the link
            // stopped.
            running = false;
            drop(1001, "node stopping");
            Forwarder pending = retry;
            if (pending != null) {
                pending.cancel();
                retry = null;
            }
            state = 1;
        }
        fire();
    }

}
