/*
 * Turns the hub's inbound JSON text into typed Incoming messages and builds the node's outbound
 * messages as JSON strings. parse reads "type" and dispatches on it: welcome values are defaulted
 * and clamped, run messages must carry a usable id, model and base64 body, and unknown types
 * become Other rather than errors. The outbound builders each hand a JSONException to
 * Fail.unchecked and then return null. LAN hints pass through lan, which reuses HubEndpoint.of
 * validation, and lanJson writes them back in the same shape lan reads.
 */
package dev.ivo.aigateway.node;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dev.ivo.aigateway.Fail;
import dev.ivo.aigateway.direct.TicketVerifier;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The hub's wire protocol. */
public abstract class NodeProtocol {

    /**
     * One lowercase letter or digit, then up to 63 more of lowercase, digits, dot, underscore or
     * hyphen, so 1 to 64 characters; uppercase ids are refused.
     */
    public static final Pattern MODEL_ID = Pattern.compile("[a-z0-9][a-z0-9._-]{0,63}");
    /**
     * Strips all whitespace from bodyB64 before decoding, because the basic decoder rejects line
     * breaks and spaces.
     */
    public static final Pattern WS = Pattern.compile("\\s+");

    /**
     * Base of every parsed message; type holds the wire "type" string, which for Other is the
     * unrecognized value itself.
     */
    public abstract static class Incoming {
        public final String type;

        public Incoming(String type) {
            this.type = type;
        }
    }

    public static final class Welcome extends Incoming {
        public final String hub;
        public final int heartbeatSec;
        public final String node;
        public final int maxInFlight;
        public final boolean pending;
        /** Hub keys for direct-conversation tickets. May be null or empty. */
        public final LinkedHashMap<String, byte[]> ticketKeys;
        /** The hub's direct-LAN hints — parsed and validated once, here. Empty when the hub
         *  advertises none. */
        public final ArrayList<NodeProtocol$LanEndpoint> lan;
        /** The hub's sealing nonce; null when absent or longer than 256 characters. */
        public String sealingNonce;

        /**
         * sealingNonce is not a constructor argument; parse assigns it after construction, which
         * is why that field is not final.
         */
        public Welcome(String hub, int heartbeatSec, String node, int maxInFlight, boolean pending,
                       LinkedHashMap<String, byte[]> ticketKeys, ArrayList<NodeProtocol$LanEndpoint> lan) {
            super("welcome");
            this.hub = hub;
            this.heartbeatSec = heartbeatSec;
            this.node = node;
            this.maxInFlight = maxInFlight;
            this.pending = pending;
            this.ticketKeys = ticketKeys;
            this.lan = lan;
        }
    }

    public static final class Approval extends Incoming {
        public final String status;

        public Approval(String status) {
            super("approval");
            this.status = status;
        }
    }

    /** The hub asks for a benchmark. */
    public static final class BenchmarkRequest extends Incoming {
        public BenchmarkRequest(String type) {
            super(type);
        }
    }

    public static final class TicketKeys extends Incoming {
        public final LinkedHashMap<String, byte[]> keys;

        public TicketKeys(LinkedHashMap<String, byte[]> keys) {
            super("tickets");
            this.keys = keys;
        }
    }

    /** Any message type this build does not handle. */
    public static final class Other extends Incoming {
        public Other(String type) {
            super(type);
        }
    }

    /**
     * requestId is null when parsing failed before an id was read, such as bad JSON, a missing
     * type or a bad run id.
     */
    public static final class ProtocolException extends Exception {
        /** The offending run's id when it could be read. */
        @Nullable
        public final String requestId;

        public ProtocolException(String message, @Nullable String requestId) {
            super(message);
            this.requestId = requestId;
        }
    }

    /** @throws ProtocolException on structurally invalid inbound data */
    @NonNull
    public static Incoming parse(String text) throws ProtocolException {
        JSONObject o;
        try {
            // Null text or text that is not a JSON object ends as a ProtocolException with no id.
            o = new JSONObject(text);
        } catch (JSONException | NullPointerException e) {
            throw new ProtocolException("not a JSON object", null);
        }
        String type = o.optString("type", "");
        switch (type) {
            case "":
                throw new ProtocolException("message has no \"type\"", null);
            case "welcome":
                // Heartbeat interval: missing, zero or negative gives 30; then it is clamped to
                // 5..300, so 2 becomes 5 and 1000 becomes 300.
                int beat = o.optInt("heartbeatSec", 30);
                // An empty or absent node name becomes null; a negative maxInFlight becomes 0.
                String node = o.optString("node", "");
                Welcome w = new Welcome(
                        o.optString("hub", "hub"),
                        Math.max(5, Math.min(300, beat > 0 ? beat : 30)),
                        node.isEmpty() ? null : node,
                        Math.max(0, o.optInt("maxInFlight", 0)),
                        o.optBoolean("pending", false),
                        TicketVerifier.keysFromWelcome(o),
                        lan(o.optJSONArray("lan")));
                String nonce = o.optString("sealingNonce", "");
                // Example: "" gives null, a 300-character nonce gives null, "abc" is kept.
                w.sealingNonce = nonce.isEmpty() || nonce.length() > 256 ? null : nonce;
                return w;
            case "run":
                // The id may be a JSON string or number, so 42 becomes "42"; a boolean, object or
                // absent id yields null and fails below.
                Object id = o.opt("id");
                String idText = id instanceof String ? (String) id
                        : id instanceof Number ? String.valueOf(id) : null;
                if (idText == null || idText.isEmpty() || idText.length() > 128) {
                    throw new ProtocolException("run: id must be a string of 1..128 characters", null);
                }
                // A missing model reads as "" and fails the pattern; from here on failures carry
                // the run id.
                String model = o.optString("model", "");
                if (!MODEL_ID.matcher(model).matches()) {
                    throw new ProtocolException("run: model must match " + MODEL_ID.pattern(), idText);
                }
                // With a null fallback, an absent bodyB64 reads as null; both null and empty are
                // refused.
                String b64 = o.optString("bodyB64", null);
                if (b64 == null || b64.isEmpty()) {
                    throw new ProtocolException("run: bodyB64 is required", idText);
                }
                byte[] body;
                try {
                    // Example: "QUJD\nRA==" is decoded as "QUJDRA==".
                    body = Base64.getDecoder().decode(WS.matcher(b64).replaceAll(""));
                } catch (IllegalArgumentException e) {
                    throw new ProtocolException("run: bodyB64 is not base64", idText);
                }
                // contentType defaults to application/octet-stream; path stays null when absent.
                return new NodeProtocol$Run(idText, model,
                        o.optString("contentType", "application/octet-stream"), body,
                        o.optString("path", null));
            case "benchmark":
                return new BenchmarkRequest("benchmark");
            case "approval":
                return new Approval(o.optString("status", ""));
            case "tickets":
                // Reuses the welcome key reader on this message; a null result becomes an empty
                // map, so TicketKeys.keys is never null.
                LinkedHashMap<String, byte[]> keys = TicketVerifier.keysFromWelcome(o);
                return new TicketKeys(keys == null ? new LinkedHashMap<String, byte[]>() : keys);
            default:
                return new Other(type);
        }
    }

    /**
     * direct and protections are left out of the message entirely when null, not written as JSON
     * null.
     */
    public static String heartbeat(JSONArray models, int queue, @Nullable JSONObject direct,
                                   @Nullable JSONObject protections) {
        try {
            JSONObject m = new JSONObject()
                    .put("type", "heartbeat").put("models", models).put("queue", queue);
            if (direct != null) m.put("direct", direct);
            if (protections != null) m.put("protections", protections);
            return m.toString();
        } catch (JSONException e) {
            Fail.unchecked(e);
            return null;
        }
    }

    /** Our {@code benchmark} message wrapping the given results. */
    public static String benchmark(JSONArray results) {
        try {
            return new JSONObject().put("type", "benchmark").put("results", results).toString();
        } catch (JSONException e) {
            Fail.unchecked(e);
            return null;
        }
    }

    /**
     * If bodyText is null or not a JSON object, the body becomes an internal error and status is
     * forced to 500, whatever the caller passed; retryAfter is written only when positive.
     */
    public static String result(int status, int retryAfter, String id, String bodyText) {
        JSONObject body;
        try {
            body = new JSONObject(bodyText);
        } catch (JSONException | NullPointerException e) {
            try {
                body = new JSONObject().put("error", new JSONObject()
                        .put("code", "internal").put("message", "node produced no JSON answer"));
                status = 500;
            } catch (JSONException e2) {
                Fail.unchecked(e2);
                return null;
            }
        }
        try {
            JSONObject m = new JSONObject()
                    .put("type", "result").put("id", id).put("status", status).put("body", body);
            if (retryAfter > 0) m.put("retryAfter", retryAfter);
            return m.toString();
        } catch (JSONException e) {
            Fail.unchecked(e);
            return null;
        }
    }

    public static String error(String id, int status, String code, String message) {
        try {
            JSONObject body = new JSONObject().put("error",
                    new JSONObject().put("code", code).put("message", message));
            // Retry hint by status: 429 gives retryAfter 1, 503 gives 5, any other status omits
            // it; the body is serialized here and reparsed by result.
            return result(status, status == 429 ? 1 : status == 503 ? 5 : 0, id, body.toString());
        } catch (JSONException e) {
            Fail.unchecked(e);
            return null;
        }
    }

    /** Adds a {@code jobKey} object to a message; returns the message unchanged when there is none. */
    public static String withJobKey(String json, @Nullable JSONObject jobKey) {
        if (jobKey == null) {
            return json;
        }
        try {
            // Reparses the message and puts jobKey; a jobKey already in the message is replaced.
            return new JSONObject(json).put("jobKey", jobKey).toString();
        } catch (JSONException e) {
            Fail.unchecked(e);
            return null;
        }
    }

    /** Bounds (at most 4 entries) and validates one advertised LAN list. */
    public static ArrayList<NodeProtocol$LanEndpoint> lan(@Nullable JSONArray raw) {
        ArrayList<NodeProtocol$LanEndpoint> list = new ArrayList<NodeProtocol$LanEndpoint>();
        if (raw == null) {
            return list;
        }
        // Stops at the end of the array or after 4 kept hints; skipped or duplicate entries do not
        // count toward the 4.
        for (int i = 0; i < raw.length() && list.size() < 4; i++) {
            JSONObject hint = raw.optJSONObject(i);
            if (hint == null) {
                continue;
            }
            String url = hint.optString("url", "").trim();
            // The pin is normalized like HubEndpoint.of does: colons removed, trimmed, lowercased.
            String pin = hint.optString("certSha256", "").replace(":", "").trim()
                    .toLowerCase(Locale.ROOT);
            if (!url.toLowerCase(Locale.ROOT).startsWith("wss://")
                    || !pin.isEmpty() && !pin.matches("[0-9a-f]{64}")) {
                continue;
            }
            try {
                // Same validation as a configured hub; the token is only a placeholder.
                HubEndpoint checked = HubEndpoint.of(url,
                        new String(new char[32]).replace("\0", "x"), pin.isEmpty() ? null : pin);
                NodeProtocol$LanEndpoint endpoint = new NodeProtocol$LanEndpoint(checked.url, checked.certSha256);
                // Duplicates are found on the normalized URL, so the first hint for an address
                // wins and later ones are dropped.
                boolean known = false;
                for (NodeProtocol$LanEndpoint existing : list) {
                    known |= existing.url.equals(endpoint.url);
                }
                if (!known) list.add(endpoint);
            } catch (IllegalArgumentException ignored) {
                // Poisoned hint: dropped, the rest of the welcome is still good.
            }
        }
        return list;
    }

    /**
     * A null pin is written as "", which lan reads back as no pin, so lanJson output parsed by lan
     * gives back the same hints.
     */
    public static JSONArray lanJson(ArrayList<NodeProtocol$LanEndpoint> hints) {
        JSONArray raw = new JSONArray();
        for (NodeProtocol$LanEndpoint hint : hints) {
            try {
                raw.put(new JSONObject()
                        .put("url", hint.url)
                        .put("certSha256", hint.certSha256 == null ? "" : hint.certSha256));
            } catch (JSONException e) {
                Fail.unchecked(e);
                return null;
            }
        }
        return raw;
    }
}
