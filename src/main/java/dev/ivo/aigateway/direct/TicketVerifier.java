/*
 * Admits joins by checking a signed ticket string and then spending its uses against an in-memory
 * record. check parses and validates a ticket without side effects and returns a Ticket with seq
 * 0. consume then re-tests expiry and charges one use under the lock on seen, returning a copy
 * that carries the use number. seen and byExpiry are shared by both methods and only touched while
 * holding the seen monitor. keysFromWelcome and add build a key map from a welcome object, for
 * callers to install in keys as a whole.
 */
package dev.ivo.aigateway.direct;

import dev.ivo.aigateway.trust.Ed25519;

import java.util.Base64;

/**
 * Verifies Hub-signed join tickets on the node, with no Hub I/O at join time.
 *
 * A ticket is {@code base64url(payload) "." base64url(sig)} where sig is an
 * Ed25519 signature over the payload bytes, made with the key the payload's
 * kid names. The payload binds the ticket to this node name (the binding that
 * blocks cross-node replay) and to a model, and may carry {@code rpk}, the
 * client's per-session key. Signing keys come from the Hub's welcome (the
 * "tickets" / "ticketKeys" fields).
 *
 * Verification order: structure -> signature (against a known key) -> required
 * fields -> time -> node and model binding. Unknown payload fields are ignored
 * for forward compatibility.
 *
 * Use counting is enforced here: jti -> (expiry ms, uses consumed). Replay
 * before expiry fails. The seen set is purged lazily on use through a binary
 * heap keyed by expiry: an entry is reclaimable 30s after its expiry, when the
 * ticket no longer verifies, so an evicted jti is never replayable. Capacity is
 * a denial-of-service brake only: forgetting an unexpired jti would mean
 * accepting its replay, so a full node refuses new jtis instead of forgetting
 * old ones.
 */
public final class TicketVerifier {

    /**
     * One base64url segment: letters, digits, '-' and '_', with at most two '=' padding characters
     * and only at the end, so standard-base64 '+' or '/' is refused before decoding.
     */
    public static final java.util.regex.Pattern PART =
            java.util.regex.Pattern.compile("[A-Za-z0-9_-]+={0,2}");

    // kid -> Ed25519 public key.
    public volatile java.util.Map<String, byte[]> keys = java.util.Collections.emptyMap();
    // jti -> {expiryMs, usesSeen}.
    public final java.util.HashMap<String, long[]> seen = new java.util.HashMap<>();
    // (expiry, jti) min-heap so purge is O(reclaimable entries log n).
    public final java.util.PriorityQueue<Object[]> byExpiry =
            new java.util.PriorityQueue<>((a, b) -> Long.compare((Long) a[0], (Long) b[0]));
    /**
     * Ceiling on distinct jtis held in seen; once it is reached consume refuses new jtis, while
     * jtis already recorded can still spend their uses.
     */
    public final int maxSeen;
    /**
     * Read afresh on every check, so the binding follows whatever the supplier returns at that
     * moment; a null name rejects every ticket.
     */
    public final java.util.function.Supplier<String> nodeName;

    public TicketVerifier(java.util.function.Supplier<String> nodeName) {
        this.nodeName = nodeName;
        this.maxSeen = 20000;
    }

    /** The key set a welcome carries: a single {keyId, publicKey} under
     *  "tickets" plus up to 16 more in a "ticketKeys" array. Returns null when
     *  the welcome has neither field; malformed entries are dropped in add(). */
    public static java.util.LinkedHashMap<String, byte[]> keysFromWelcome(org.json.JSONObject w) {
        // A welcome with neither field yields null, which differs from the empty map returned when
        // the fields exist but every entry is malformed.
        if (!w.has("tickets") && !w.has("ticketKeys")) return null;
        java.util.LinkedHashMap<String, byte[]> out = new java.util.LinkedHashMap<>();
        // The single "tickets" key goes in first; a later ticketKeys entry with the same keyId
        // replaces its bytes but keeps its insertion position.
        add(out, w.optJSONObject("tickets"));
        org.json.JSONArray ks = w.optJSONArray("ticketKeys");
        // Only the first 16 array slots are read; a slot that is not an object gives null and add
        // skips it.
        if (ks != null) for (int i = 0; i < ks.length() && i < 16; i++) add(out, ks.optJSONObject(i));
        return out;
    }

    public static void add(java.util.LinkedHashMap<String, byte[]> out, org.json.JSONObject k) {
        if (k == null) return;
        String kid = k.optString("keyId", "");
        byte[] pub = Ed25519.decode(k.optString("publicKey", null));
        // An entry is kept only with a keyId of 1 to 64 characters and a publicKey that decodes to
        // exactly 32 bytes, the Ed25519 public key length; anything else is dropped without error.
        if (!kid.isEmpty() && kid.length() <= 64 && pub != null && pub.length == 32) out.put(kid, pub);
    }

    /** Verify {@code ticket} for {@code wantModel} (and {@code wantVer} when
     *  both the ticket and the caller name one): structure, signature, fields,
     *  time, then node and model. Spends no use; see {@link #consume}.
     *  Throws {@link TicketVerifier$Rejected} on any failure. */
    public final TicketVerifier$Ticket check(String ticket, String wantModel, String wantVer) throws TicketVerifier$Rejected {
        if (ticket.isEmpty()) throw new TicketVerifier$Rejected("missing ticket", false, false);
        if (ticket.length() > 4096) throw new TicketVerifier$Rejected("ticket too long", false, false);
        int dot = ticket.indexOf('.');
        // Exactly one dot, neither first nor last: "a.b" passes, while ".b", "a." and "a.b.c" are
        // all malformed.
        if (dot <= 0 || dot != ticket.lastIndexOf('.') || dot == ticket.length() - 1) {
            throw new TicketVerifier$Rejected("malformed ticket", false, false);
        }
        String payloadB64 = ticket.substring(0, dot);
        String sigB64 = ticket.substring(dot + 1);
        if (!PART.matcher(payloadB64).matches() || !PART.matcher(sigB64).matches())
            throw new TicketVerifier$Rejected("malformed ticket", false, false);

        byte[] payloadBytes, sig;
        try {
            payloadBytes = Base64.getUrlDecoder().decode(payloadB64);
            sig = Base64.getUrlDecoder().decode(sigB64);
        } catch (IllegalArgumentException e) {
            throw new TicketVerifier$Rejected("malformed ticket", false, false);
        }
        org.json.JSONObject p;
        try {
            // UTF-8 explicit: the signed bytes are UTF-8, and the default charset
            // is platform-dependent.
            p = new org.json.JSONObject(new String(payloadBytes, java.nio.charset.StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new TicketVerifier$Rejected("malformed ticket payload", false, false);
        }
        // Exact wire version 1: an unknown version fails closed as "unsupported"
        // instead of being half-parsed. Require an ACTUAL number, not a numeric string.
        if (p.optInt("v", 0) != 1 || !(p.opt("v") instanceof Number))
            throw new TicketVerifier$Rejected("unsupported ticket version", false, false);

        String kid = str("kid", p);
        // A missing or non-string kid and a kid absent from the current key map both end as
        // "unknown ticket key"; the signature is then checked over the raw decoded payload bytes,
        // not over re-serialised JSON.
        byte[] pub = kid == null ? null : keys.get(kid);
        if (pub == null) throw new TicketVerifier$Rejected("unknown ticket key", false, false);
        if (!Ed25519.verify(pub, payloadBytes, sig)) throw new TicketVerifier$Rejected("bad ticket signature", false, false);

        String sub = str("sub", p), cn = str("cn", p), node = str("node", p), model = str("model", p);
        String jti = str("jti", p);
        if (sub == null || node == null || model == null || jti == null || jti.length() > 128)
            throw new TicketVerifier$Rejected("incomplete ticket", false, false);
        // iat/exp must be JSON numbers - optLong would coerce a string "0" to
        // validity-in-1970 instead of refusing a non-conforming body.
        if (!(p.opt("iat") instanceof Number) || !(p.opt("exp") instanceof Number))
            throw new TicketVerifier$Rejected("incomplete ticket", false, false);
        // iat and exp are seconds and are multiplied by 1000 wherever they meet now, which is
        // milliseconds.
        long iat = p.optLong("iat"), exp = p.optLong("exp");
        long now = System.currentTimeMillis();
        // uses: absent = single use; otherwise an exact integer in range.
        int useMax;
        Object u = p.opt("uses");
        // For example 3 is accepted, 2.5 fails because its double 2.5 differs from its int 2, 0
        // and 10001 fail the range, and "3" fails the Number test.
        if (u == null) useMax = 1;
        else if (!(u instanceof Number) || ((Number) u).doubleValue() != ((Number) u).intValue()
                || ((Number) u).intValue() < 1 || ((Number) u).intValue() > 10000)
            throw new TicketVerifier$Rejected("ticket uses out of range", false, false);
        else useMax = ((Number) u).intValue();
        // The lifetime must be positive and at most 60s for a single-use ticket or 10 minutes for
        // a multi-use one: iat 1000 and exp 1061 with no uses field give 61000 ms, over 60000, and
        // are rejected, while the same times with uses 2 pass.
        if (exp * 1000L <= iat * 1000L || exp * 1000L - iat * 1000L > (useMax > 1 ? 10L * 60 * 1000 : 60L * 1000))
            throw new TicketVerifier$Rejected("ticket lifetime out of range", false, false);

        // Both time checks allow 30s of clock skew: iat may be up to 30s ahead of now, and a
        // ticket is still accepted up to 30s after exp; consume and purge use the same slack.
        if (iat * 1000L > now + 30_000L) throw new TicketVerifier$Rejected("ticket not valid yet", false, false);
        if (now > exp * 1000L + 30_000L) throw new TicketVerifier$Rejected("ticket expired", false, false);

        String me = nodeName.get();
        if (me == null || !me.equals(node)) throw new TicketVerifier$Rejected("ticket is for another node", false, false);
        if (!model.equals(wantModel)) throw new TicketVerifier$Rejected("ticket is for another model", false, false);
        // The ticket's ver claim is checked only when both it and wantVer are
        // present; it compares by its String form.
        String tv = null;
        // A numeric ver becomes its string form, so ver 2 matches wantVer "2"; a JSON null ver
        // counts as absent.
        if (p.has("ver") && !p.isNull("ver")) tv = String.valueOf(p.opt("ver"));
        if (tv != null && wantVer != null && !tv.equals(wantVer))
            throw new TicketVerifier$Rejected("ticket is for another model version", false, false);

        // The client's per-session key is optional; when present it must be 32 bytes.
        byte[] rpk = null;
        if (p.has("rpk")) {
            rpk = Ed25519.decode(p.optString("rpk", null));
            if (rpk == null || rpk.length != 32) throw new TicketVerifier$Rejected("bad ticket rpk", false, false);
        }

        // Reject an already-exhausted jti before any side effects; consume()
        // still commits the charge atomically.
        synchronized (seen) {
            // This only reads the use count and never records the jti, so two callers can both
            // pass check for one single-use ticket; consume decides which of them succeeds.
            purge(now);
            long[] slot = seen.get(jti);
            if (slot != null && slot[1] >= useMax)
                throw new TicketVerifier$Rejected(useMax == 1 ? "ticket already used" : "ticket used up", false, false);
        }
        return new TicketVerifier$Ticket(kid, sub, cn, node, model, tv, jti, iat, exp, useMax, 0, rpk);
    }

    /** Spend one use now. Purge first (already-expired entries reclaim
     *  immediately); if still full, refuse new jtis rather than evict a live
     *  one - forgetting an unexpired jti would mean accepting its replay.
     *  A positive {@code seq} must name exactly the use being spent.
     *  Returns the same ticket with {@code seq} = the 1-based use number just
     *  spent, or throws {@link TicketVerifier$Rejected}. */
    public final TicketVerifier$Ticket consume(TicketVerifier$Ticket t, int seq) throws TicketVerifier$Rejected {
        long now = System.currentTimeMillis();
        // Expiry is re-tested because time may have passed since check, and this runs before
        // taking the lock so an expired ticket never touches seen.
        if (now > t.exp * 1000L + 30_000L) throw new TicketVerifier$Rejected("ticket expired", false, false);
        synchronized (seen) {
            purge(now);
            long[] slot = seen.get(t.jti);
            // n is the use about to be spent: 1 for an unseen jti, otherwise the recorded count
            // plus one. With uses 3 and a slot holding 2, n is 3 and the spend succeeds; the next
            // call gets n 4 and fails.
            long n = slot == null ? 1 : slot[1] + 1;
            if (n > t.uses) {
                throw new TicketVerifier$Rejected(t.uses == 1 ? "ticket already used" : "ticket used up", false, false);
            }
            // seq 0 or below skips this test; a mismatch throws before anything is recorded, so no
            // use is spent. When n is 2, seq 2 passes and seq 3 is refused with the receipt flag
            // set.
            if (seq > 0 && seq != n) {
                throw TicketVerifier$Rejected.receipt("receipt seq " + seq + " is not the next use of this ticket (" + n + ")");
            }
            if (slot == null) {
                // Capacity is tested only for a new jti and after the used-up and seq checks, so a
                // spent ticket still reports as used, and a jti already in seen is never refused
                // for capacity; expiry is stored in milliseconds.
                if (seen.size() >= maxSeen) throw new TicketVerifier$Rejected("too many outstanding tickets on this node, retry shortly", true, false);
                seen.put(t.jti, new long[] {t.exp * 1000L, 1});
                byExpiry.add(new Object[] {t.exp * 1000L, t.jti});
            } else {
                slot[1] = n;
            }
            return new TicketVerifier$Ticket(t.kid, t.sub, t.cn, t.node, t.model, t.ver, t.jti,
                    t.iat, t.exp, t.uses, (int) n, t.rpk);
        }
    }

    /** Drops entries whose expiry plus the 30s ticket slack is before {@code now}. */
    public final void purge(long now) {
        // Pops heap entries in expiry order while expiry plus 30s is already past now, stopping at
        // the first live one: an entry with expiry 100000 goes once now exceeds 130000. It is
        // called here only under the seen lock, which guards both collections.
        for (Object[] top; (top = byExpiry.peek()) != null && (long) top[0] + 30_000L < now; ) {
            byExpiry.poll();
            // Only a heap entry that still matches the map's entry may evict it.
            long[] cur = seen.get((String) top[1]);
            if (cur != null && cur[0] == (long) top[0]) {
                seen.remove((String) top[1]);
            }
        }
    }

    /**
     * Returns the field only when it is a non-empty JSON string, otherwise null, so numbers,
     * booleans and empty strings all count as missing.
     */
    public static String str(String k, org.json.JSONObject p) {
        Object v = p.opt(k);
        return v instanceof String s && !s.isEmpty() ? s : null;
    }

    /** A parsed X-Use-Receipt: the use number it claims and its 64-byte signature. */
    public static final class Receipt {
        public final int counter;
        public final byte[] sig;

        public Receipt(int counter, byte[] sig) {
            this.counter = counter;
            this.sig = sig;
        }
    }
}
