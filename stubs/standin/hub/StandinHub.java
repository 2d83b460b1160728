// Stand-in for the hub (the server that commands nodes), which cannot be had here: a plain
// WebSocket server over TLS that speaks the node protocol of node/NodeProtocol, with no gateway logic.
package standin.hub;

import dev.ivo.aigateway.direct.SelfSignedCert;

import fi.iki.elonen.NanoWSD;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves {@code GET /healthz}, {@code GET /v1/nodes/connect} (Bearer token, WebSocket upgrade),
 * {@code POST /v1/nodes/register} and the pairing exchange ({@code POST /v1/pair},
 * {@code /v1/pair/device}, {@code /v1/pair/device/token}) on 127.0.0.1 with a self-signed
 * certificate made at start. It answers hello with welcome, logs what the node sends, and sends
 * what it is told to (run, close, approval, benchmark, tickets), from stdin or from the public
 * methods. A node token issued by pairing is accepted like the start token. With a folder
 * ({@link #files}) it serves the folder's files as the other hub routes (see {@link #FILES}) and
 * keeps a listing the node PUTs in the folder's listings.json.
 */
public class StandinHub extends NanoWSD {
    public static final String CONNECT = "/v1/nodes/connect";
    public static final String REGISTER = "/v1/nodes/register";
    public static final String PAIR = "/v1/pair";
    public static final String PAIR_DEVICE = "/v1/pair/device";
    public static final String PAIR_TOKEN = "/v1/pair/device/token";
    public static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    public static final int INBOX_MAX = 1000;
    /** The routes served from files of the folder, by path. */
    public static final Map<String, String> FILES = Map.of("/v1/recipes", "recipes.json",
            "/v1/publishers", "publishers.json", "/v1/listings", "listings.json", "/v1/earnings", "earnings.json");
    /** The one route the node calls without its token. */
    public static final String UPDATE_MANIFEST = "/updates/manifest.json";

    public final String host;
    public final String token;
    public String hubName = "standin-hub";
    /** The node name the welcome gives; null: the name the node's hello carries. */
    public String nodeName;
    public int heartbeatSec = 30;
    public int maxInFlight = 4;
    public boolean pending;
    public boolean sendTicketKeys = true;
    /** The welcome's lan hints ({@code [{url, certSha256}]}); null: none. */
    public JSONArray lan;
    public String sealingNonce;
    public PrintStream out = System.out;

    public final HubTickets tickets;
    public String certSha256;
    /** The node name of the last welcome, which tickets are bound to. */
    public volatile String welcomedNode;
    public volatile NodeSocket current;

    public final AtomicInteger jobCount = new AtomicInteger();
    /** Every message received, oldest first, until a waiter takes it. */
    public final ArrayList<JSONObject> inbox = new ArrayList<>();
    /** Job id → model, for runs sent whose result has not come. */
    public final LinkedHashMap<String, String> pendingJobs = new LinkedHashMap<>();
    /** Job id → the result message. */
    public final HashMap<String, JSONObject> results = new HashMap<>();

    /** Pairing codes not used yet; each pairs one node. */
    public final ArrayList<String> codes = new ArrayList<>();
    /** Node tokens issued by pairing. */
    public final ArrayList<String> nodeTokens = new ArrayList<>();
    /** Device code → its authorization. */
    public final LinkedHashMap<String, DeviceGrant> grants = new LinkedHashMap<>();
    public int deviceExpiresSec = 600;
    public int deviceIntervalSec = 5;
    /** Given to a pairing node as trustedPublishers / offeredPublishers; null: not given. */
    public JSONArray trustedPublishers;
    /** Served under /v1/packages/<id>/<version>/<file> when set. */
    public File packages;
    /** The folder whose files the other hub routes serve (null: none); its packages/ is {@link #packages}. */
    public File files;
    /** The node's last jobKey {kid, pub}, for sealing jobs to it. */
    public volatile JSONObject jobKey;
    /** Per sealed job: the AES key, kid, iat and model its answer is sealed with. */
    public final HashMap<String, Object[]> sealed = new HashMap<>();
    public JSONArray offeredPublishers;
    public final SecureRandom random = new SecureRandom();

    public StandinHub(String host, int port, String token) throws GeneralSecurityException {
        super(host, port);
        this.host = host;
        this.token = token;
        this.tickets = new HubTickets();
    }

    public StandinHub(int port, String token) throws GeneralSecurityException {
        this("127.0.0.1", port, token);
    }

    /** Makes the certificate, switches to TLS and starts listening (no socket read timeout). */
    public StandinHub startHub() throws IOException, GeneralSecurityException {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair kp = g.generateKeyPair();
        long now = System.currentTimeMillis();
        byte[] der = SelfSignedCert.create(kp, hubName, List.of(host),
                new Date(now - 3600_000L), new Date(now + 365L * 86400_000L));
        certSha256 = hex(MessageDigest.getInstance("SHA-256").digest(der));
        Certificate cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
        char[] pass = "standin".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("hub", kp.getPrivate(), pass, new Certificate[] {cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        makeSecure(makeSSLSocketFactory(ks, kmf.getKeyManagers()), new String[] {"TLSv1.3", "TLSv1.2"});
        // NanoHTTPD logs a stack trace whenever a client hangs up before a response is written
        // (a node reading only the 401 status line); this log says what happened instead.
        java.util.logging.Logger.getLogger(fi.iki.elonen.NanoHTTPD.class.getName()).setLevel(java.util.logging.Level.OFF);
        // 0: no read timeout, a node socket stays quiet between heartbeats
        start(0, true);
        return this;
    }

    public int port() {
        return getListeningPort();
    }

    public String url() {
        return "wss://" + host + ":" + port() + CONNECT;
    }

    /** The gateway.conf {@code hub} block (with {@code "role": "node"}) that points a node here. */
    public JSONObject hubLinkJson() {
        try {
            return new JSONObject().put("url", url()).put("token", token).put("certSha256", certSha256);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void printBanner() {
        log("listening on https://" + host + ":" + port() + " (WebSocket " + url() + ")");
        log("certificate SHA-256: " + certSha256);
        if (files != null) log("hub routes served from " + files.getAbsolutePath());
        log("ticket key: " + tickets.keyId + " " + Base64.getEncoder().encodeToString(tickets.publicKey));
        if (token.length() < 32) log("warning: the node refuses tokens shorter than 32 characters");
        newCode();
        out.println("gateway.conf of the node:");
        out.println("  \"role\": \"node\",");
        // org.json writes "/" as "\/"; both parse, the plain form reads better
        out.println("  \"hub\": " + hubLinkJson().toString().replace("\\/", "/"));
        out.flush();
    }

    // ---------------------------------------------------------------- HTTP

    @Override
    public Response serve(IHTTPSession s) {
        String path = s.getUri();
        if ("/healthz".equals(path)) {
            return s.getMethod() == Method.GET ? newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "ok")
                    : error(Response.Status.METHOD_NOT_ALLOWED, "method_not_allowed", "GET only");
        }
        if (PAIR.equals(path) || PAIR_DEVICE.equals(path) || PAIR_TOKEN.equals(path)) {
            return s.getMethod() == Method.POST ? pair(s, path)
                    : error(Response.Status.METHOD_NOT_ALLOWED, "method_not_allowed", "POST only");
        }
        if ("/device".equals(path)) {
            return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT,
                    "Approve the device on the stand-in hub: type \"approve <user code>\" on its console.");
        }
        if (packages != null && path.startsWith("/v1/packages/")) {
            String auth = s.getHeaders().get("authorization");
            if (auth == null || !knownToken(auth)) return error(Response.Status.UNAUTHORIZED, "unauthorized", "bad or missing bearer token");
            String[] part = path.substring("/v1/packages/".length()).split("/");
            File file = part.length == 3 && !path.contains("..") ? new File(packages, part[0] + "/" + part[1] + "/" + part[2]) : null;
            if (file == null || !file.isFile()) return error(Response.Status.NOT_FOUND, "not_found", "no such package file");
            try {
                byte[] bytes = Files.readAllBytes(file.toPath());
                Response r = newFixedLengthResponse(Response.Status.OK, "application/octet-stream",
                        new java.io.ByteArrayInputStream(bytes), bytes.length);
                r.addHeader("ETag", "\"" + hex(MessageDigest.getInstance("SHA-256").digest(bytes)) + "\"");
                log("package file " + path + " (" + bytes.length + " bytes)");
                return r;
            } catch (IOException | GeneralSecurityException e) {
                return error(Response.Status.INTERNAL_ERROR, "internal", e.toString());
            }
        }
        if (files != null && (FILES.containsKey(path) || path.startsWith("/updates/"))) {
            return folder(s, path);
        }
        if (!CONNECT.equals(path) && !REGISTER.equals(path)) {
            return error(Response.Status.NOT_FOUND, "not_found", "no route " + path);
        }
        String auth = s.getHeaders().get("authorization");
        if (auth == null || !knownToken(auth)) {
            log(path + " from " + s.getRemoteIpAddress() + ": " + (auth == null ? "no" : "wrong")
                    + " bearer token, 401");
            return error(Response.Status.UNAUTHORIZED, "unauthorized", "bad or missing bearer token");
        }
        if (REGISTER.equals(path)) {
            return s.getMethod() == Method.POST ? register(s)
                    : error(Response.Status.METHOD_NOT_ALLOWED, "method_not_allowed", "POST only");
        }
        if (s.getMethod() != Method.GET || !isWebsocketRequested(s)) {
            return error(Response.Status.BAD_REQUEST, "bad_request", "WebSocket upgrade required");
        }
        log("connect from " + s.getRemoteIpAddress() + " (" + s.getHeaders().get("user-agent") + ")");
        return super.serve(s);
    }

    /**
     * A route of the folder: GET answers the file as it is (recipes.json, publishers.json,
     * listings.json, earnings.json, updates/<file>); PUT /v1/listings puts the keys the node sends
     * into the listing row of its node and model (a new row if none) and writes listings.json back.
     * Every route but the update manifest takes the node token.
     */
    public Response folder(IHTTPSession s, String path) {
        String auth = s.getHeaders().get("authorization");
        if (!UPDATE_MANIFEST.equals(path) && (auth == null || !knownToken(auth))) {
            return error(Response.Status.UNAUTHORIZED, "unauthorized", "bad or missing bearer token");
        }
        String name = FILES.get(path);
        if (name == null) {
            name = path.substring(1);
            if (path.indexOf('/', "/updates/".length()) >= 0 || path.contains("..")) name = null;
        }
        File file = name == null ? null : new File(files, name);
        boolean put = s.getMethod() == Method.PUT && "/v1/listings".equals(path);
        if (s.getMethod() != Method.GET && !put) {
            return error(Response.Status.METHOD_NOT_ALLOWED, "method_not_allowed", "/v1/listings".equals(path) ? "GET or PUT only" : "GET only");
        }
        try {
            synchronized (this) {
                if (put) {
                    JSONObject sent = readJson(s);
                    if (sent == null) return error(Response.Status.BAD_REQUEST, "bad_request", "a JSON object is required");
                    JSONObject all = file.isFile() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                            : new JSONObject().put("listings", new JSONArray());
                    JSONArray rows = all.getJSONArray("listings");
                    JSONObject row = null;
                    for (int i = 0; i < rows.length() && row == null; i++) {
                        JSONObject r = rows.getJSONObject(i);
                        if (r.optString("node").equals(sent.optString("node")) && r.optString("model").equals(sent.optString("model"))) row = r;
                    }
                    if (row == null) rows.put(row = new JSONObject());
                    for (Iterator<String> k = sent.keys(); k.hasNext(); ) {
                        String key = k.next();
                        row.put(key, sent.get(key));
                    }
                    Files.write(file.toPath(), all.toString(2).getBytes(StandardCharsets.UTF_8));
                    log("listing saved: " + row);
                    return json(row);
                }
                if (file == null || !file.isFile()) return error(Response.Status.NOT_FOUND, "not_found", "no " + name + " in " + files);
                byte[] bytes = Files.readAllBytes(file.toPath());
                log("served " + path + " (" + bytes.length + " bytes)");
                return newFixedLengthResponse(Response.Status.OK, name.endsWith(".json") ? "application/json" : "application/octet-stream",
                        new ByteArrayInputStream(bytes), bytes.length);
            }
        } catch (IOException | JSONException e) {
            return error(Response.Status.INTERNAL_ERROR, "internal", e.toString());
        }
    }

    /** A JSON array from the folder's file {@code name}; null when there is no folder or no such file. */
    public JSONArray folderArray(String name) throws JSONException {
        File file = files == null ? null : new File(files, name);
        try {
            return file == null || !file.isFile() ? null
                    : new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new JSONException(e.toString());
        }
    }

    /** Whether the header is "Bearer " and the start token or a token issued by pairing. */
    public boolean knownToken(String auth) {
        ArrayList<String> known = new ArrayList<>();
        known.add(token);
        synchronized (codes) {
            known.addAll(nodeTokens);
        }
        boolean ok = false;
        for (String t : known) {
            ok |= MessageDigest.isEqual(("Bearer " + t).getBytes(StandardCharsets.UTF_8),
                    auth.getBytes(StandardCharsets.UTF_8));
        }
        return ok;
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        return new NodeSocket(handshake);
    }

    /** A node on the https transport announces itself; logged and answered, no callback is made. */
    public Response register(IHTTPSession s) {
        long n;
        try {
            n = Long.parseLong(s.getHeaders().getOrDefault("content-length", "-1").trim());
        } catch (NumberFormatException e) {
            n = -1;
        }
        if (n <= 0) return error(Response.Status.LENGTH_REQUIRED, "bad_request", "Content-Length is required");
        if (n > 64 * 1024) return error(Response.Status.PAYLOAD_TOO_LARGE, "too_large", "registration larger than 64 KB");
        JSONObject body;
        try {
            byte[] raw = new byte[(int) n];
            InputStream in = s.getInputStream();
            for (int off = 0, r; off < raw.length; off += r) {
                if ((r = in.read(raw, off, raw.length - off)) < 0) throw new IOException("short body");
            }
            body = new JSONObject(new String(raw, StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return error(Response.Status.BAD_REQUEST, "bad_request", "registration must be a JSON object");
        }
        String node = nodeName != null ? nodeName : body.optString("name", "node");
        log("register: name=" + body.optString("name") + " url=" + body.optString("url")
                + " certSha256=" + body.optString("certSha256") + " version=" + body.optString("version")
                + " models=" + models(body.optJSONArray("models")) + " capacity=" + body.opt("capacity"));
        try {
            return newFixedLengthResponse(Response.Status.OK, "application/json", new JSONObject()
                    .put("ok", true).put("hub", hubName).put("node", node)
                    .put("ttlSeconds", 90).put("intervalSeconds", 30).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Response error(Response.IStatus status, String code, String message) {
        String body;
        try {
            body = new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return newFixedLengthResponse(status, "application/json", body);
    }


    // ---------------------------------------------------------------- pairing

    /** One device authorization: its user code, expiry and the owner's answer (null: none yet). */
    public static final class DeviceGrant {
        public final String userCode;
        public final String name;
        public final long expiresAtMs;
        public Boolean approved;

        public DeviceGrant(String userCode, String name, long expiresAtMs) {
            this.userCode = userCode;
            this.name = name;
            this.expiresAtMs = expiresAtMs;
        }
    }

    /** A new one-time pairing code (8 letters or digits), printed with the payload a QR code carries. */
    public String newCode() {
        String code = randomCode();
        synchronized (codes) {
            codes.add(code);
        }
        log("pairing code: " + code);
        try {
            JSONObject payload = new JSONObject().put("v", 1).put("hub", "https://" + host + ":" + port())
                    .put("code", code).put("hubCertSha256", certSha256);
            log("pairing payload: " + payload.toString().replace("\\/", "/"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return code;
    }

    public String randomCode() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 8; i++) b.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        return b.toString();
    }

    /** The owner approves (or denies) the device that shows this user code; false if none does. */
    public boolean approve(String userCode, boolean yes) {
        String want = userCode.replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
        synchronized (codes) {
            for (DeviceGrant g : grants.values()) {
                if (g.userCode.equals(want) && g.approved == null) {
                    g.approved = yes;
                    log("device " + g.name + " (" + want + ") " + (yes ? "approved" : "denied"));
                    return true;
                }
            }
        }
        log("no device waits with the user code " + want);
        return false;
    }

    /** The newest user code still waiting for the owner, or null. */
    public String waitingUserCode() {
        String last = null;
        synchronized (codes) {
            for (DeviceGrant g : grants.values()) if (g.approved == null) last = g.userCode;
        }
        return last;
    }

    public Response pair(IHTTPSession s, String path) {
        JSONObject body = readJson(s);
        if (body == null) return error(Response.Status.BAD_REQUEST, "bad_request", "a JSON object is required");
        String name = body.optString("name", "node");
        try {
            synchronized (codes) {
                if (PAIR.equals(path)) {
                    String code = body.optString("code", "");
                    if (!codes.remove(code)) {
                        log("pair: " + name + " gave an unknown or used code, 404");
                        return error(Response.Status.NOT_FOUND, "invalid_code", "the pairing code is unknown or was used");
                    }
                    return paired(name, "code " + code);
                }
                if (PAIR_DEVICE.equals(path)) {
                    String deviceCode = randomCode() + randomCode() + randomCode() + randomCode();
                    String userCode = randomCode();
                    grants.put(deviceCode, new DeviceGrant(userCode, name, System.currentTimeMillis() + deviceExpiresSec * 1000L));
                    String verify = "https://" + host + ":" + port() + "/device";
                    log("device " + name + " asks to pair: user code " + userCode + " (approve " + userCode + ")");
                    return json(new JSONObject().put("deviceCode", deviceCode).put("userCode", userCode)
                            .put("verificationUrl", verify).put("verificationUrlComplete", verify + "?code=" + userCode)
                            .put("expiresIn", deviceExpiresSec).put("interval", deviceIntervalSec));
                }
                DeviceGrant g = grants.get(body.optString("deviceCode", ""));
                if (g == null) return error(Response.Status.BAD_REQUEST, "invalid_grant", "unknown device code");
                if (System.currentTimeMillis() >= g.expiresAtMs) {
                    grants.values().remove(g);
                    return error(Response.Status.BAD_REQUEST, "expired_token", "the device code expired");
                }
                if (g.approved == null) {
                    return error(Response.Status.BAD_REQUEST, "authorization_pending", "waiting for the owner");
                }
                grants.values().remove(g);
                if (!g.approved) return error(Response.Status.BAD_REQUEST, "access_denied", "the owner denied the device");
                return paired(g.name, "user code " + g.userCode);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The pairing answer with a fresh node token; called under the codes lock. */
    public Response paired(String name, String how) throws JSONException {
        byte[] b = new byte[32];
        random.nextBytes(b);
        String nodeToken = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        nodeTokens.add(nodeToken);
        String node = nodeName != null ? nodeName : name;
        log("paired " + node + " (" + how + "), node token issued" + (pending ? ", pending approval" : ""));
        JSONObject a = new JSONObject().put("token", nodeToken).put("node", node).put("hub", hubName)
                .put("link", url()).put("certSha256", certSha256).put("pending", pending);
        JSONArray trusted = trustedPublishers != null ? trustedPublishers : folderArray("trusted-publishers.json");
        JSONArray offered = offeredPublishers != null ? offeredPublishers : folderArray("offered-publishers.json");
        if (trusted != null) a.put("trustedPublishers", trusted);
        if (offered != null) a.put("offeredPublishers", offered);
        return json(a);
    }

    public static Response json(JSONObject o) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", o.toString());
    }

    /** The request body as a JSON object (Content-Length, at most 64 KB), or null. */
    public static JSONObject readJson(IHTTPSession s) {
        try {
            int n = Integer.parseInt(s.getHeaders().getOrDefault("content-length", "-1").trim());
            if (n <= 0 || n > 64 * 1024) return null;
            byte[] raw = new byte[n];
            InputStream in = s.getInputStream();
            for (int off = 0, r; off < raw.length; off += r) {
                if ((r = in.read(raw, off, raw.length - off)) < 0) return null;
            }
            return new JSONObject(new String(raw, StandardCharsets.UTF_8));
        } catch (IOException | JSONException | NumberFormatException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- node → hub

    /** One message from a node socket: logged, answered when it is a hello, kept for waiters. */
    public void received(NodeSocket sock, String text) {
        JSONObject m;
        try {
            m = new JSONObject(text);
        } catch (JSONException e) {
            log("not a JSON object: " + shorten(text, 200));
            return;
        }
        String type = m.optString("type", "");
        switch (type) {
            case "hello":
                log("hello: name=" + m.optString("name") + " appVersion=" + m.optString("appVersion")
                        + " models=" + models(m.optJSONArray("models"))
                        + (m.has("direct") ? " direct=" + shorten(String.valueOf(m.opt("direct")), 200) : "")
                        + (m.has("probe") ? " probe" : "") + (m.has("protections") ? " protections" : "")
                        + (m.has("jobKey") ? " jobKey " + m.optJSONObject("jobKey").optString("kid") : ""));
                if (m.has("jobKey")) jobKey = m.optJSONObject("jobKey");
                welcome(sock, m.optString("name", ""));
                break;
            case "heartbeat":
                log("heartbeat: queue=" + m.opt("queue") + " models=" + models(m.optJSONArray("models"))
                        + (m.has("jobKey") ? " jobKey" : ""));
                if (m.has("jobKey")) jobKey = m.optJSONObject("jobKey");
                break;
            case "sealingProof":
                log("sealing proof: kid=" + m.optString("kid") + " for nonce " + m.optString("nonce") + ", accepted");
                try {
                    sock.send(new JSONObject().put("type", "sealingProof").put("state", "active").toString());
                } catch (JSONException | IOException e) {
                    log("sealing proof answer not sent: " + e);
                }
                break;
            case "result":
                String id = m.optString("id", "");
                open(id, m);
                String model;
                synchronized (results) {
                    model = pendingJobs.remove(id);
                    results.put(id, m);
                    results.notifyAll();
                }
                log("result " + id + (model == null ? " (no such run sent)" : " (run of " + model + ")")
                        + ": status " + m.opt("status")
                        + (m.has("retryAfter") ? " retryAfter=" + m.opt("retryAfter") : "")
                        + " body " + shorten(String.valueOf(m.opt("body")), 300));
                break;
            case "benchmark":
                JSONArray rows = m.optJSONArray("results");
                StringBuilder b = new StringBuilder("benchmark:");
                for (int i = 0; rows != null && i < rows.length(); i++) {
                    JSONObject r = rows.optJSONObject(i);
                    b.append(r == null ? " ?" : " " + r.optString("model") + "@" + r.optString("version")
                            + "/" + r.optString("backend") + " " + r.optString("status")
                            + " p50=" + r.opt("p50ms") + " p95=" + r.opt("p95ms"));
                }
                log(b.toString());
                break;
            case "directUsage":
                JSONArray items = m.optJSONArray("items");
                log("directUsage: " + (items == null ? 0 : items.length()) + " item(s) "
                        + shorten(String.valueOf(items), 200));
                break;
            case "recipeStatus":
                log("recipeStatus: recipe=" + m.optString("recipe") + " version=" + m.opt("version")
                        + " status=" + m.optString("status") + " notes=" + shorten(m.optString("notes"), 200));
                break;
            default:
                log("message " + (type.isEmpty() ? "without type" : type) + ": " + shorten(text, 300));
        }
        synchronized (inbox) {
            inbox.add(m);
            if (inbox.size() > INBOX_MAX) inbox.remove(0);
            inbox.notifyAll();
        }
    }

    public void welcome(NodeSocket sock, String helloName) {
        String node = nodeName != null ? nodeName : helloName;
        try {
            JSONObject w = new JSONObject().put("type", "welcome").put("hub", hubName).put("node", node)
                    .put("heartbeatSec", heartbeatSec).put("maxInFlight", maxInFlight).put("pending", pending);
            if (sendTicketKeys) w.put("ticketKeys", new JSONArray().put(tickets.key()));
            if (lan != null) w.put("lan", lan);
            if (sealingNonce != null) w.put("sealingNonce", sealingNonce);
            welcomedNode = node;
            sock.send(w.toString());
            log("welcome sent: node=" + node + " heartbeatSec=" + heartbeatSec + " maxInFlight=" + maxInFlight
                    + " pending=" + pending);
        } catch (JSONException | IOException e) {
            log("welcome not sent: " + e);
        }
    }

    /** The next received message of that type (taken from the inbox), or null after timeoutMs. */
    public JSONObject awaitMessage(String type, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (inbox) {
            while (true) {
                for (Iterator<JSONObject> it = inbox.iterator(); it.hasNext(); ) {
                    JSONObject m = it.next();
                    if (type.equals(m.optString("type"))) {
                        it.remove();
                        return m;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                inbox.wait(left);
            }
        }
    }

    /** The result message of that job, or null after timeoutMs. */
    public JSONObject awaitResult(String id, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (results) {
            while (!results.containsKey(id)) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                results.wait(left);
            }
            return results.get(id);
        }
    }

    // ---------------------------------------------------------------- hub → node

    public void send(String json) throws IOException {
        NodeSocket sock = current;
        if (sock == null || !sock.isOpen()) throw new IOException("no node connected");
        sock.send(json);
    }

    /** Sends a run job and returns its id; the result is logged when it comes (see awaitResult). */
    public String run(String model, byte[] body, String contentType) throws IOException {
        String id = "job-" + jobCount.incrementAndGet();
        String msg;
        try {
            msg = new JSONObject().put("type", "run").put("id", id).put("model", model)
                    .put("bodyB64", Base64.getEncoder().encodeToString(body))
                    .put("contentType", contentType).put("path", "hub-lan").toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        synchronized (results) {
            pendingJobs.put(id, model);
        }
        try {
            send(msg);
        } catch (IOException e) {
            synchronized (results) {
                pendingJobs.remove(id);
            }
            throw e;
        }
        log("run " + id + " sent: model=" + model + " " + body.length + " bytes " + contentType);
        return id;
    }

    /**
     * Sends a job sealed to the node's current job key (application/aigw-sealed): AES-256-GCM under
     * SHA-256(ECDH(ephemeral, job key) || "aigw-sealed-v1"), additional data
     * "aigw-sealed-v1|node|model||iat". Its answer is opened when it comes (see awaitResult).
     */
    public String runSealed(String model, byte[] body) throws IOException {
        JSONObject key = jobKey;
        if (key == null) throw new IOException("the node sent no jobKey");
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair eph = g.generateKeyPair();
            java.security.PublicKey nodeKey = java.security.KeyFactory.getInstance("EC").generatePublic(
                    new java.security.spec.X509EncodedKeySpec(Base64.getDecoder().decode(key.getString("pub"))));
            javax.crypto.KeyAgreement agreement = javax.crypto.KeyAgreement.getInstance("ECDH");
            agreement.init(eph.getPrivate());
            agreement.doPhase(nodeKey, true);
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(agreement.generateSecret());
            sha.update("aigw-sealed-v1".getBytes(StandardCharsets.UTF_8));
            javax.crypto.spec.SecretKeySpec aes = new javax.crypto.spec.SecretKeySpec(sha.digest(), "AES");
            long iat = System.currentTimeMillis() / 1000;
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            c.init(javax.crypto.Cipher.ENCRYPT_MODE, aes, new javax.crypto.spec.GCMParameterSpec(128, iv));
            c.updateAAD(("aigw-sealed-v1|" + welcomedNode + "|" + model + "||" + iat).getBytes(StandardCharsets.UTF_8));
            byte[] ct = c.doFinal(body);
            String envelope = new JSONObject().put("v", 1).put("kid", key.getString("kid"))
                    .put("epk", Base64.getEncoder().encodeToString(eph.getPublic().getEncoded())).put("iat", iat)
                    .put("iv", Base64.getEncoder().encodeToString(iv)).put("ct", Base64.getEncoder().encodeToString(ct)).toString();
            String id = "job-" + (jobCount.get() + 1);
            synchronized (results) {
                sealed.put(id, new Object[] {aes, iat, model});
            }
            return run(model, envelope.getBytes(StandardCharsets.UTF_8), "application/aigw-sealed");
        } catch (GeneralSecurityException | JSONException e) {
            throw new IOException("cannot seal: " + e, e);
        }
    }

    /** A sealed job's answer is replaced by its opened body ("opened": true) when it opens. */
    void open(String id, JSONObject result) {
        Object[] job;
        synchronized (results) {
            job = sealed.remove(id);
        }
        JSONObject body = result.optJSONObject("body");
        if (job == null || body == null || !body.has("ct")) return;
        try {
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            c.init(javax.crypto.Cipher.DECRYPT_MODE, (javax.crypto.spec.SecretKeySpec) job[0],
                    new javax.crypto.spec.GCMParameterSpec(128, Base64.getDecoder().decode(body.getString("iv"))));
            c.updateAAD(("aigw-sealed-v1|reply|" + welcomedNode + "|" + job[2] + "||" + job[1]).getBytes(StandardCharsets.UTF_8));
            String plain = new String(c.doFinal(Base64.getDecoder().decode(body.getString("ct"))), StandardCharsets.UTF_8);
            result.put("body", new JSONObject(plain)).put("opened", true);
        } catch (GeneralSecurityException | JSONException | IllegalArgumentException e) {
            log("sealed answer of " + id + " does not open: " + e);
        }
    }

    public String run(String model, File file, String contentType) throws IOException {
        return run(model, Files.readAllBytes(file.toPath()),
                contentType != null ? contentType : contentType(file.getName()));
    }

    public static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".webp")) return "image/webp";
        if (n.endsWith(".json")) return "application/json";
        return "application/octet-stream";
    }

    /** Closes the node's socket with this code (1000..4999; 4400, 4409, 4429 are the refusals). */
    public void close(int code, String reason) throws IOException {
        NodeSocket sock = current;
        if (sock == null || !sock.isOpen()) throw new IOException("no node connected");
        log("sending close " + code + (reason == null || reason.isEmpty() ? "" : " (" + reason + ")"));
        sock.closeWith(code, reason == null ? "" : reason);
    }

    public void approval(String status) throws IOException {
        try {
            send(new JSONObject().put("type", "approval").put("status", status).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        log("approval " + status + " sent");
    }

    public void benchmark() throws IOException {
        send("{\"type\":\"benchmark\"}");
        log("benchmark request sent");
    }

    /** Sends the ticket key again in a {@code tickets} message. */
    public void sendTickets() throws IOException {
        try {
            send(new JSONObject().put("type", "tickets")
                    .put("ticketKeys", new JSONArray().put(tickets.key())).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        log("tickets sent: key " + tickets.keyId);
    }

    /** A direct-lane ticket for the welcomed node (or nodeName), signed with the ticket key. */
    public String ticket(String model, String version, int uses, String sub) throws GeneralSecurityException {
        String node = welcomedNode != null ? welcomedNode : nodeName;
        if (node == null) throw new IllegalStateException("no node welcomed yet (or start with --node NAME)");
        return tickets.mint(node, model, version, uses, sub);
    }

    // ---------------------------------------------------------------- control

    public static final String HELP = "commands: run <model> <file> [contentType] | run-sealed <model> <file> | close <code> [reason]"
            + " | approval <status> | benchmark | tickets | ticket <model> <version|-> [uses] [sub]"
            + " | send <json> | code | approve <userCode> | deny <userCode> | status | help";

    /** One stdin command line. */
    public void command(String line) {
        String l = line.trim();
        if (l.isEmpty()) return;
        String[] w = l.split("\\s+");
        try {
            switch (w[0]) {
                case "run":
                    if (w.length < 3) throw new IllegalArgumentException("run <model> <file> [contentType]");
                    run(w[1], new File(w[2]), w.length > 3 ? w[3] : null);
                    break;
                case "run-sealed":
                    if (w.length < 3) throw new IllegalArgumentException("run-sealed <model> <file>");
                    runSealed(w[1], Files.readAllBytes(new File(w[2]).toPath()));
                    break;
                case "close":
                    if (w.length < 2) throw new IllegalArgumentException("close <code> [reason]");
                    String[] cr = l.split("\\s+", 3);
                    close(Integer.parseInt(w[1]), cr.length > 2 ? cr[2] : "");
                    break;
                case "approval":
                    if (w.length < 2) throw new IllegalArgumentException("approval <status>");
                    approval(w[1]);
                    break;
                case "benchmark":
                    benchmark();
                    break;
                case "tickets":
                    sendTickets();
                    break;
                case "ticket":
                    if (w.length < 3) throw new IllegalArgumentException("ticket <model> <version|-> [uses] [sub]");
                    String t = ticket(w[1], "-".equals(w[2]) ? null : w[2],
                            w.length > 3 ? Integer.parseInt(w[3]) : 1, w.length > 4 ? w[4] : "standin-client");
                    out.println(t);
                    out.flush();
                    break;
                case "send":
                    String json = l.substring(4).trim();
                    new JSONObject(json);
                    send(json);
                    log("sent " + shorten(json, 200));
                    break;
                case "code":
                    newCode();
                    break;
                case "approve":
                case "deny":
                    if (w.length < 2) throw new IllegalArgumentException(w[0] + " <userCode>");
                    approve(w[1], "approve".equals(w[0]));
                    break;
                case "status":
                    NodeSocket sock = current;
                    synchronized (results) {
                        log("node " + (sock != null && sock.isOpen() ? "connected" : "not connected")
                                + ", welcomed as " + welcomedNode + ", pending jobs " + pendingJobs.keySet());
                    }
                    break;
                case "help":
                    out.println(HELP);
                    out.flush();
                    break;
                default:
                    log("unknown command; " + HELP);
            }
        } catch (Exception e) {
            log(w[0] + " failed: " + e.getMessage());
        }
    }

    // ---------------------------------------------------------------- helpers

    public void log(String s) {
        synchronized (out) {
            out.println("[hub " + new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date()) + "] " + s);
            out.flush();
        }
    }

    /** {@code [id@version state, …]} from a hello/heartbeat/registration models list. */
    public static String models(JSONArray models) {
        if (models == null) return "[]";
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < models.length(); i++) {
            JSONObject m = models.optJSONObject(i);
            if (i > 0) b.append(", ");
            if (m == null) {
                b.append(models.opt(i));
                continue;
            }
            b.append(m.optString("id", "?"));
            if (m.has("version")) b.append('@').append(m.opt("version"));
            if (m.has("state")) b.append(' ').append(m.opt("state"));
            if (m.has("backend") && !m.isNull("backend")) b.append(' ').append(m.opt("backend"));
        }
        return b.append(']').toString();
    }

    public static String shorten(String s, int max) {
        return s == null || s.length() <= max ? s : s.substring(0, max) + "…(" + s.length() + " chars)";
    }

    public static String hex(byte[] b) {
        StringBuilder s = new StringBuilder(b.length * 2);
        for (byte x : b) s.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        return s.toString();
    }

    // ---------------------------------------------------------------- socket

    /** The node's WebSocket. The newest one opened is {@link #current}. */
    public class NodeSocket extends WebSocket {
        /** A close payload with a code NanoWSD's CloseCode cannot name, put in the next close frame. */
        public volatile byte[] closePayload;
        public volatile boolean closed;

        public NodeSocket(IHTTPSession handshake) {
            super(handshake);
        }

        @Override
        protected void onOpen() {
            if (current != null && current.isOpen()) log("a second node socket opened; commands now go to the new one");
            current = this;
        }

        @Override
        protected void onMessage(WebSocketFrame message) {
            if (message.getOpCode() != WebSocketFrame.OpCode.Text) {
                log("binary frame of " + message.getBinaryPayload().length + " bytes ignored");
                return;
            }
            received(this, message.getTextPayload());
        }

        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            closed = true;
            log("node socket closed" + (code == null ? "" : " " + code.getValue())
                    + (reason == null || reason.isEmpty() ? "" : " (" + reason + ")")
                    + (initiatedByRemote ? " by the node" : ""));
            if (current == this) {
                current = null;
                synchronized (results) {
                    if (!pendingJobs.isEmpty()) log("jobs lost with the socket: " + pendingJobs.keySet());
                    pendingJobs.clear();
                }
            }
        }

        @Override
        protected void onPong(WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException e) {
            if (!(e instanceof java.io.EOFException) && !(e instanceof java.net.SocketException)) {
                log("node socket: " + e);
            }
        }

        @Override
        protected void debugFrameReceived(WebSocketFrame frame) {
            byte[] p = frame.getBinaryPayload();
            if (frame.getOpCode() == WebSocketFrame.OpCode.Close && p != null && p.length >= 2) {
                log("close frame from the node: " + (((p[0] & 0xff) << 8) | (p[1] & 0xff))
                        + (p.length > 2 ? " " + new String(p, 2, p.length - 2, StandardCharsets.UTF_8) : ""));
            }
        }

        @Override
        protected void debugFrameSent(WebSocketFrame frame) {
            // NanoWSD's close() only takes its CloseCode enum (no 4xxx); the payload is swapped here,
            // so close() still moves the socket to CLOSING and the node's answer ends it.
            byte[] p = closePayload;
            if (p != null && frame.getOpCode() == WebSocketFrame.OpCode.Close) {
                closePayload = null;
                frame.setBinaryPayload(p);
            }
        }

        public void closeWith(int code, String reason) throws IOException {
            if (code < 1000 || code > 4999) throw new IllegalArgumentException("close code: 1000..4999");
            byte[] r = reason.getBytes(StandardCharsets.UTF_8);
            byte[] p = new byte[2 + Math.min(r.length, 123)];
            p[0] = (byte) (code >> 8);
            p[1] = (byte) code;
            System.arraycopy(r, 0, p, 2, p.length - 2);
            closePayload = p;
            try {
                close(WebSocketFrame.CloseCode.NormalClosure, reason, false);
            } catch (java.net.SocketException e) {
                // The node's answer can close the socket before the flush of the frame returns.
            }
            // A node that never answers the close frame is cut after 5 s.
            Thread t = new Thread(() -> {
                try {
                    Thread.sleep(5000);
                    if (!closed) close(null, "cut: the node did not answer the close in 5 s", false);
                } catch (Exception ignored) {
                }
            }, "standin-hub-close");
            t.setDaemon(true);
            t.start();
        }
    }

    // ---------------------------------------------------------------- main

    public static final String USAGE = "usage: StandinHub <port|0> <token|-> [--host IPv4] [--name HUB]"
            + " [--node NAME] [--heartbeat SEC] [--max-in-flight N] [--pending] [--no-ticket-keys]"
            + " [--lan wss://URL[,certSha256]]... [--sealing-nonce TEXT] [--files DIR] [--no-stdin]";

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println(USAGE);
            System.exit(2);
        }
        String token = args[1];
        if ("-".equals(token)) {
            byte[] b = new byte[32];
            new SecureRandom().nextBytes(b);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        }
        String host = "127.0.0.1";
        Map<String, String> opts = new HashMap<>();
        JSONArray lan = null;
        boolean stdin = true;
        for (int i = 2; i < args.length; i++) {
            String a = args[i];
            switch (a) {
                case "--pending":
                case "--no-ticket-keys":
                    opts.put(a, "true");
                    break;
                case "--no-stdin":
                    stdin = false;
                    break;
                case "--lan":
                    if (i + 1 >= args.length) throw new IllegalArgumentException(USAGE);
                    String[] lp = args[++i].split(",", 2);
                    if (lan == null) lan = new JSONArray();
                    lan.put(new JSONObject().put("url", lp[0]).put("certSha256", lp.length > 1 ? lp[1] : ""));
                    break;
                case "--host":
                case "--name":
                case "--node":
                case "--heartbeat":
                case "--max-in-flight":
                case "--sealing-nonce":
                case "--files":
                    if (i + 1 >= args.length) throw new IllegalArgumentException(USAGE);
                    opts.put(a, args[++i]);
                    break;
                default:
                    System.err.println("unknown option " + a + "\n" + USAGE);
                    System.exit(2);
            }
        }
        if (opts.containsKey("--host")) host = opts.get("--host");
        StandinHub hub = new StandinHub(host, Integer.parseInt(args[0]), token);
        if (opts.containsKey("--name")) hub.hubName = opts.get("--name");
        hub.nodeName = opts.get("--node");
        if (opts.containsKey("--heartbeat")) hub.heartbeatSec = Integer.parseInt(opts.get("--heartbeat"));
        if (opts.containsKey("--max-in-flight")) hub.maxInFlight = Integer.parseInt(opts.get("--max-in-flight"));
        hub.pending = opts.containsKey("--pending");
        hub.sendTicketKeys = !opts.containsKey("--no-ticket-keys");
        hub.lan = lan;
        hub.sealingNonce = opts.get("--sealing-nonce");
        if (opts.containsKey("--files")) {
            hub.files = new File(opts.get("--files"));
            hub.packages = new File(hub.files, "packages");
        }
        hub.startHub();
        hub.printBanner();
        if (!stdin) {
            Thread.currentThread().join();
        }
        System.out.println(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            hub.command(line);
        }
        hub.stop();
    }
}
