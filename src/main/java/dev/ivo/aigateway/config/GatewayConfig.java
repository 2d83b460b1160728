package dev.ivo.aigateway.config;

import android.os.Build;

import com.google.zxing.WriterException;

import dev.ivo.aigateway.node.HubEndpoint;
import dev.ivo.aigateway.pair.HubPin;
import dev.ivo.aigateway.pair.HubPin$RepointException;
import dev.ivo.aigateway.peer.Peer;
import dev.ivo.aigateway.security.ClientToken;
import dev.ivo.aigateway.security.TokenStore;
import dev.ivo.aigateway.trust.TrustedPublishers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsed and validated gateway.conf. Unknown keys and unusable tokens become warnings; wrong types,
 * out-of-range values and inconsistent settings are rejected.
 *
 * <p>Role: {@code role}: "hub" (default) or "node"; a node reaches its hub through the {@code hub} block.
 */
public final class GatewayConfig {

    public final String name;
    public final int port;
    /**
     * This may be empty when the gateway does not listen; see the keystore_password check.
     */
    public final char[] keystorePassword;
    public final TokenStore tokens;
    public final int rateLimitPerMinute; // default for tokens without their own ratePerMinute
    public final int queueSize;
    /**
     * 0 is allowed. The default of 10 minutes gives 600000 ms.
     */
    public final long idleUnloadMs;
    public final int memoryBudgetMB;
    /**
     * This is MB shifted into bytes: the default 10 gives 10485760, and the maximum 50 gives
     * 52428800, which still fits an int.
     */
    public final int maxBodyBytes;
    public final int maxImageSide;
    public final int requestTimeoutSeconds;
    public final long auditMaxBytes;
    public final boolean keepAwake;
    public final boolean requireSignature;
    public final String defaultEmbeddingModel; // null = not set
    /** The nodes of a hub. Empty on a node. */
    public final List<Peer> nodes;
    public final int role; // 1 = hub, 2 = node
    public final HubEndpoint hubLink; // node: the websocket link to the hub (null = not set)
    /** Node with {@code "transport": "https"}: the hub as a peer. Null otherwise. */
    public final Peer hub;
    /** {@code true} only on a node whose hub block has no token and that was given a pairing token,
     *  which then stands in for the hub token. */
    public final boolean pairedToken;
    /** Whether this gateway opens its listener. Defaults to {@code true} unless there is a websocket
     *  hub link. */
    public final boolean listen;
    /** The loaded trusted publisher keys. */
    public final TrustedPublishers trustedPublishers;
    /** Whether signed recipes are applied automatically. Default false. */
    public final boolean autoApplyRecipes;
    /** Headless mode. Default false. */
    public final boolean headless;
    /** Listener port for direct mode (default 9443). */
    public final int directPort;
    /** Whether direct mode is on — default: true if there is a websocket <code>hub</code> link, and
     *  only possible with one. */
    public final boolean direct;
    public final List<String> warnings;

    /** Min token length. */
    public static final int TOKEN_MIN = 32;

    /** Upper limits. */
    private static final int MAX_PORT = 65535;
    private static final int MAX_RATE = 100000;
    private static final int MAX_QUEUE = 64;
    private static final int MAX_IDLE_MIN = 1440;
    private static final int MAX_MEMORY_MB = 64000;
    private static final int MAX_BODY_MB = 50;
    private static final int MAX_IMAGE_SIDE = 4096;
    private static final int MAX_TIMEOUT_S = 600;
    private static final int MAX_AUDIT_MB = 100;

    public static final List<String> KEYS = List.of(
            "name", "port", "keystore_password", "tokens", "rateLimitPerMinute",
            "queueSize", "idleUnloadMinutes", "memoryBudgetMB", "maxBodyMB", "maxImageSide",
            "requestTimeoutSeconds", "keepAwake", "requireSignature", "defaultEmbeddingModel", "auditMaxMB",
            "peers", "nodes", "role", "hub", "listen", "trustedPublishers", "autoApplyRecipes", "headless",
            "direct", "directPort");
    public static final List<String> PEER_KEYS = List.of("name", "url", "token", "certSha256");
    public static final List<String> HUB_KEYS = List.of("url", "token", "certSha256", "transport");

    /** @param jsonText     the text as read from the file
     * @param pairingToken token from pairing, used when a node's hub block has no token
     * @param hubPin       handed to {@link HubPin#checkLink} together with the hub link */
    public static GatewayConfig parse(String jsonText, String pairingToken, String hubPin) {
        // WriterException is checked; it is rethrown undeclared, so callers get it without a
        // throws clause.
        try {
            JSONObject j;
            try {
                j = new JSONObject(jsonText);
            } catch (JSONException e) {
                throw new WriterException("gateway.conf is not valid JSON: " + e.getMessage());
            }
            // Every parse gets a fresh warnings list.
            return new GatewayConfig(j, pairingToken, hubPin, new ArrayList<>());
        } catch (WriterException e) {
            throw sneakyThrow(e);
        }
    }

    public GatewayConfig(JSONObject j, String pairingToken, String hubPin, ArrayList<String> w)
            throws WriterException {
        String n = j.optString("name", "").trim();
        // A blank name falls back to the device model. The 64-character limit applies to that as
        // well.
        this.name = n.isEmpty() ? Build.MODEL : n;
        if (this.name.length() > 64) {
            throw new WriterException("name: at most 64 characters");
        }
        this.port = range(j, "port", 8443, 1024, MAX_PORT);
        this.rateLimitPerMinute = range(j, "rateLimitPerMinute", 120, 1, MAX_RATE);
        this.queueSize = range(j, "queueSize", 4, 1, MAX_QUEUE);
        // The int is widened by the long factor. The maximum of 1440 minutes gives 86400000 ms.
        this.idleUnloadMs = range(j, "idleUnloadMinutes", 10, 0, MAX_IDLE_MIN) * 60_000L;
        this.memoryBudgetMB = range(j, "memoryBudgetMB", 1500, 50, MAX_MEMORY_MB);
        // This is an int shift; the bound of 50 MB keeps it from overflowing.
        this.maxBodyBytes = range(j, "maxBodyMB", 10, 1, MAX_BODY_MB) << 20;
        this.maxImageSide = range(j, "maxImageSide", 1024, 64, MAX_IMAGE_SIDE);
        this.requestTimeoutSeconds = range(j, "requestTimeoutSeconds", 60, 1, MAX_TIMEOUT_S);
        // The cast comes before the shift, so the product is a long. The default of 5 gives
        // 5242880.
        this.auditMaxBytes = (long) range(j, "auditMaxMB", 5, 1, MAX_AUDIT_MB) << 20;
        this.keepAwake = bool("keepAwake", j);
        this.requireSignature = bool("requireSignature", j);
        String def = j.optString("defaultEmbeddingModel", "");
        this.defaultEmbeddingModel = def.isEmpty() ? null : def;

        // Role — absent = hub. An unknown role is an error, not a guess.
        String roleVal = j.has("role") ? String.valueOf(j.opt("role")) : "hub";
        if ("hub".equals(roleVal)) {
            this.role = 1;
        } else if ("node".equals(roleVal)) {
            this.role = 2;
        } else {
            throw new WriterException("role: must be \"hub\" or \"node\"");
        }

        // A node whose hub block has no token (and is not https) uses the pairing token instead.
        Peer hubObj = null;
        HubEndpoint hubLinkObj = null;
        Object parsedHub = null;
        // This is read before the hub block is validated, so pairedToken may be worked out from a
        // block that is rejected later.
        JSONObject earlyHub = j.optJSONObject("hub"); // early look — only for the token decision
        // All four must hold: the node role, a missing or empty hub token, a transport that is not
        // "https" (an absent one counts), and a non-empty pairing token.
        this.pairedToken = (role == 2) && earlyHub != null
                && earlyHub.optString("token", "").isEmpty()
                && !"https".equals(earlyHub.opt("transport"))
                && (pairingToken != null && !pairingToken.isEmpty());

        if (role == 2) {
            // the transport decides the link: "websocket" (default) = HubEndpoint, "https" = Peer
            String hubTok = pairedToken ? pairingToken : null;
            if (j.has("hub")) {
                JSONObject hub = j.optJSONObject("hub");
                if (hub == null) {
                    throw new WriterException("hub: must be {\"url\"," +
                            "\"token\",\"certSha256\"?,\"transport\"?}");
                }
                for (Iterator<String> it = hub.keys(); it.hasNext(); ) {
                    String key = it.next();
                    // Keys starting with an underscore are let through. Any other unknown key in
                    // the hub block is an error, not a warning.
                    if (!HUB_KEYS.contains(key) && !key.startsWith("_")) {
                        throw new WriterException("hub." + key + ": unknown key");
                    }
                }
                // The comparison is on the raw value, so a non-string transport fails the check
                // below.
                Object tr = hub.has("transport") ? hub.opt("transport") : "websocket";
                if (!"websocket".equals(tr) && !"https".equals(tr)) {
                    throw new WriterException("hub.transport: must be \"websocket\" or \"https\"");
                }
                // a websocket link needs a token; with https it may be empty
                String token = hubTok != null ? hubTok : hub.optString("token", null);
                if ((token == null || token.isEmpty()) && "websocket".equals(tr)) {
                    throw new WriterException(
                            "hub.token: required (or pair the node with its hub: \"Pair with hub\" in the app)");
                }
                try {
                    if ("websocket".equals(tr)) {
                        parsedHub = HubEndpoint.of(hub.optString("url", null), token,
                                hub.optString("certSha256", null));
                    } else {
                        // The https path always takes hub.token itself and never the pairing
                        // token.
                        parsedHub = Peer.of("hub", hub.optString("url", null), //
                                hub.optString("token", null), hub.optString("certSha256", null));
                    }
                } catch (IllegalArgumentException e) {
                    throw new WriterException("hub." + e.getMessage());
                }
            }
            // A node without a hub block leaves both links null. It then needs a hub-flagged
            // token; see the node role rules below.
            hubObj = parsedHub instanceof Peer ? (Peer) parsedHub : null;
            hubLinkObj = parsedHub instanceof HubEndpoint ? (HubEndpoint) parsedHub : null;
        } else if (j.has("hub")) {
            w.add("hub: only used with \"role\": \"node\", ignored");
        }
        this.hub = hubObj;
        this.hubLink = hubLinkObj;

        // listens by default unless the only link is a websocket hub link; an explicit "listen" wins
        boolean listenVal = j.has("listen") ? bool("listen", j) : hubLink == null;
        this.listen = listenVal;

        TrustedPublishers tp;
        try {
            // A present non-array value reaches parse as null. Errors inside a real array
            // therefore surface before the type check below.
            tp = TrustedPublishers.parse(j.has("trustedPublishers") ? j.optJSONArray("trustedPublishers") : null);
        } catch (IllegalArgumentException e) {
            throw new WriterException(e.getMessage());
        }
        // a present but non-array value is a config error of its own
        if (j.has("trustedPublishers") && j.optJSONArray("trustedPublishers") == null) {
            throw new WriterException("trustedPublishers: must be a list of {\"keyId\", \"publicKey\"}");
        }
        this.trustedPublishers = tp;
        this.autoApplyRecipes = j.has("autoApplyRecipes") ? bool("autoApplyRecipes", j) : false;
        this.headless = bool("headless", j);

        // direct mode: on by default with a websocket hub link, and only possible with one
        this.directPort = range(j, "directPort", 9443, 1024, MAX_PORT);
        boolean directVal = j.has("direct") ? bool("direct", j) : (hubLink != null);
        // The warning is given only when "direct" was set explicitly; without a websocket link,
        // the default is silently off.
        if (directVal && hubLink == null && j.has("direct")) {
            w.add("direct: needs \"role\": \"node\" with a websocket \"hub\" link " + "(the hub issues the tickets), ignored");
        }
        // A requested direct mode without a websocket link is turned off here.
        this.direct = directVal && hubLink != null;
        // The clash matters only when both the listener and direct mode are active. For example,
        // port 8443 with directPort 8443 is rejected.
        if (this.direct && listenVal && this.directPort == this.port) {
            throw new WriterException("directPort: must differ from port (" + this.port + ")");
        }

        // the hub link's endpoint is checked against the pin
        if (hubLink != null) {
            try {
                HubPin.checkLink(hubPin, hubLink.url, hubLink.certSha256);
            } catch (HubPin$RepointException e) {
                throw new WriterException(e.getMessage());
            }
        }

        // There must be a listener or a websocket hub link, otherwise nothing could reach this gateway.
        if (!listen && (hubLink == null)) {
            throw new WriterException("listen: false needs \"role\": \"node\" with a websocket " +
                    "\"hub\" link (otherwise nothing could reach this gateway)");
        }

        String kp = j.optString("keystore_password", "");
        // The password is required only when the listener is opened.
        if (kp.isEmpty() && listen) {
            throw new WriterException("keystore_password: required (password of gateway.p12)");
        }
        this.keystorePassword = kp.toCharArray();

        JSONObject tokens = j.optJSONObject("tokens");
        // "tokens" may only be missing on a node that has a hub link and no "tokens" key at all
        if (tokens == null && !((role == 2) && ((hub != null) || (hubLink != null))
                && !j.has("tokens"))) {
            throw new WriterException("tokens: object required, e.g. {\"<token>\": \"mac\"}");
        }
        TokenStore ts;
        if (tokens == null) {
            ts = new TokenStore(new ArrayList<>(), new ArrayList<>());
        } else {
            ArrayList<TokenStore.Entry> entries = new ArrayList<>();
            ArrayList<String> warnings = new ArrayList<>();

            int idx = 0;
            for (Iterator<String> it = tokens.keys(); it.hasNext(); ) {
                String token = it.next();
                ++idx;
                Object value = tokens.opt(token);

                String client;
                Set<String> models = new LinkedHashSet<>();
                int ratePerMinute = this.rateLimitPerMinute;
                boolean hubFlag = false, nodeFlag = false;
                // A plain string value is the client name, with access to all models ("*").
                if (value instanceof String) {
                    client = (String) value;
                    models.add("*");
                } else if (value instanceof JSONObject) {
                    JSONObject tokenObj = (JSONObject) value;

                    client = tokenObj.optString("client", "");
                    JSONArray arr = tokenObj.optJSONArray("models");
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            // Empty strings are dropped. A list made only of empty strings ends up
                            // empty and the token is skipped below.
                            if (!arr.optString(i).isEmpty())
                                models.add(arr.optString(i));
                        }
                    } else {
                        models.add("*");
                    }
                    // A present but non-numeric value becomes -1, which fails the range check
                    // below.
                    if (tokenObj.has("ratePerMinute")) ratePerMinute = tokenObj.optInt("ratePerMinute", -1);
                    hubFlag = tokenObj.optBoolean("hub", false);
                    nodeFlag = tokenObj.optBoolean("node", false);
                } else {
                    warnings.add("token #" + idx + ": value must be a client name or an object");
                    continue;
                }
                // Warnings name the token only by position and a valid client name; the token text
                // itself never appears in them.
                String label = "token #" + idx + " (" + (TokenStore.CLIENT.matcher(client).matches() ? client : "?") + ")";
                if (!TokenStore.CLIENT.matcher(client).matches()) {
                    warnings.add(label + ": client name must match " + TokenStore.CLIENT.pattern());
                    continue;
                }
                if (token.length() < TOKEN_MIN) {
                    warnings.add(label + ": token shorter than " + TOKEN_MIN + " chars, ignored");
                    continue;
                }
                // whitespace, control or non-ASCII characters make a token unusable
                if (token.chars().anyMatch(c -> c <= ' ' || c >= 0x7f)) {
                    warnings.add(label + ": token has whitespace or control characters, ignored");
                    continue;
                }
                if (models.isEmpty()) {
                    warnings.add(label + ": empty models list, ignored");
                    continue;
                }
                if (ratePerMinute < 1 || ratePerMinute > MAX_RATE) {
                    warnings.add(label + ": ratePerMinute must be 1.." + MAX_RATE + ", ignored");
                    continue;
                }
                // This is checked last, so a token with several faults is reported by its first
                // failing check.
                if (hubFlag && nodeFlag) {
                    warnings.add(label + ": a token cannot be both \"hub\" and \"node\", ignored");
                    continue;
                }
                // Only the digest is kept; the raw token is not stored.
                entries.add(new TokenStore.Entry(TokenStore.digest(token),
                        new ClientToken(client, models, ratePerMinute, hubFlag, nodeFlag)));
            }
            ts = new TokenStore(entries, warnings);
        }
        this.tokens = ts;
        w.addAll(ts.warnings);
        List<TokenStore.Entry> entries = ts.entries;

        // Role rules: a hub needs at least one usable token; on a node only tokens with
        // "hub": true are used.
        List<Peer> nodes;
        if (role == 1) {
            // Only usable tokens count here; skipped ones left warnings instead.
            if (entries.size() == 0) {
                throw new WriterException("tokens: no usable token (each needs ≥ " + TOKEN_MIN + " chars)");
            }
            if (ts.count() > 0) {
                w.add("tokens: \"hub\": true only matters on a node, ignored here");
            }
            // Both keys at once is an error. When only "peers" is given, it is read under that
            // name.
            if (j.has("nodes") && j.has("peers")) {
                throw new WriterException("nodes: use \"nodes\" or the legacy \"peers\", not both");
            }
            String nodesKey = j.has("peers") ? "peers" : "nodes";
            List<Peer> peers = new ArrayList<>();
            if (j.has(nodesKey)) {
                JSONArray arr = j.optJSONArray(nodesKey);
                if (arr == null) {
                    throw new WriterException(nodesKey + ": must be a list of {\"name\",\"url\",\"token\"," + "\"certSha256\"}");
                }
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject jp = arr.optJSONObject(i);
                    String where = nodesKey + "[" + i + "]";
                    if (jp == null) {
                        throw new WriterException(where + ": must be an object");
                    }
                    Peer p;
                    try {
                        p = Peer.of(jp.optString("name", null), jp.optString("url", null), //
                                jp.optString("token", null), jp.optString("certSha256", null));
                    } catch (IllegalArgumentException e) {
                        throw new WriterException(where + "." + e.getMessage());
                    }
                    String nm = p.name;
                    // This compares against the final name, including the device-model fallback.
                    if (nm.equals(name)) {
                        throw new WriterException(where + ".name: \"" + nm + "\" is this gateway's own name");
                    }
                    for (Peer q : peers) {
                        if (q.name.equals(nm)) {
                            throw new WriterException(where + ".name: duplicate node \"" + nm + "\"");
                        }
                    }
                    for (Iterator<String> it = jp.keys(); it.hasNext(); ) {
                        String key = it.next();
                        // Unknown keys in a node entry only warn, unlike in the hub block, where
                        // they throw.
                        if (!PEER_KEYS.contains(key) && !key.startsWith("_")) {
                            w.add(where + "." + key + ": unknown key, ignored");
                        }
                    }
                    peers.add(p);
                }
            }
            nodes = Collections.unmodifiableList(peers);
        } else {
            if (hub == null && (hubLink == null) && ts.count() == 0) {
                throw new WriterException("role node: needs a \"hub\" block to register with, or a " + "token with \"hub\": true");
            }
            // These tokens are kept in the store but nothing listens for them.
            if (!listen && entries.size() > 0) {
                w.add("tokens: not used with \"listen\": false (nothing listens), ignored");
            }
            int unhubbed = entries.size() - ts.count();
            if (unhubbed > 0) {
                w.add("tokens: " + unhubbed + " token(s) without \"hub\": true are refused in node mode " + "(clients talk to the hub)");
            }
            // These keys are only read for a hub, so on a node they just warn.
            for (String key : new String[]{"nodes", "peers", "defaultEmbeddingModel"}) {
                if (j.has(key)) {
                    w.add(key + ": not used in node mode, ignored");
                }
            }
            nodes = Collections.emptyList();
        }
        this.nodes = nodes;

        // Top-level unknown keys are checked last, so their warnings come after all others.
        for (Iterator<String> it = j.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!KEYS.contains(key) && !key.startsWith("_")) {
                w.add(key + ": unknown key, ignored");
            }
        }
        // This is a read-only view of w, not a copy.
        this.warnings = Collections.unmodifiableList(w);
    }

    /**
     * An absent key is false. A non-Boolean value, including the string "true", is an error.
     */
    public static boolean bool(String key, JSONObject j) throws WriterException {
        if (!j.has(key)) {
            return false;
        }
        Object v = j.opt(key);
        if (!(v instanceof Boolean)) {
            throw new WriterException(key + ": must be true or false");
        }
        return (Boolean) v;
    }

    /** Throws a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /** A whole number in {@code min..max}, or {@code dflt} when the key is absent. */
    public static int range(JSONObject j, String key, int dflt, int min, int max) throws WriterException {
        if (!j.has(key)) {
            return dflt;
        }
        Object v = j.opt(key);
        // This rejects fractions and values outside the int range. For example, 2.5 fails, and 3e9
        // fails because its intValue differs. 2.0 passes as 2.
        if (!(v instanceof Number) || ((Number) v).doubleValue() != ((Number) v).intValue()) {
            throw new WriterException(key + ": must be a whole number");
        }
        int val = ((Number) v).intValue();
        if (val < min || val > max) {
            throw new WriterException(key + ": must be " + min + ".." + max + " (got " + val + ")");
        }
        return val;
    }
}
