/*
 * Parses and checks a signed trust update document, then applies it to an immutable trust set of
 * publisher keys. of() turns a generic map into a TrustUpdate, refusing it with code "invalid" at
 * the first field that breaks the format rules. apply() then checks the update against a State and
 * a clock: serial order, validity window, signatures from currently trusted keys, and quorum. Only
 * then does it build the next key list and threshold. apply() returns a new State and a Change and
 * never alters the State it was given, so the caller decides whether to store the result.
 */
package dev.ivo.aigateway.trust;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A signed update to the node's trusted publisher keys. Pure logic: the
 * caller owns storage, and the key changes only after the ordering, time and
 * signature checks all pass.
 */
public final class TrustUpdate {

    /**
     * Every top-level field of() accepts; any other field name refuses the whole document.
     */
    public static final Set<String> TOP = Set.of("type", "schema", "serial", "prev",
            "notBefore", "notAfter", "add", "remove", "threshold", "note", "signatures");
    /**
     * Form of a key id in remove and signatures: exactly 16 lowercase hex characters, with nothing
     * around them.
     */
    public static final Pattern KEY_ID = Pattern.compile("[0-9a-f]{16}");
    /**
     * Only second-precision UTC with a literal Z passes, with no fractions or offsets. A string of
     * this shape can still fail Instant.parse (month 13, say), which time() reports separately.
     */
    public static final Pattern TIME = Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}Z");

    /**
     * The raw document is kept so apply() can rebuild the signed payload and quote notBefore and
     * notAfter exactly as written.
     */
    public final Map<String, Object> doc;
    /**
     * notBeforeMs and notAfterMs are epoch milliseconds produced by time().
     */
    public final long serial, prev, notBeforeMs, notAfterMs;
    public final ArrayList<Key> add;
    public final ArrayList<String> remove;
    /** 0 = leave threshold as it is. */
    public final int threshold;
    /**
     * Each entry is {keyId, sig} in document order; the sig text is not base64-decoded until
     * apply().
     */
    public final ArrayList<String[]> signatures;

    /**
     * Stores the given lists as they are, without copying; of() is the constructor's caller in the
     * code here.
     */
    public TrustUpdate(Map<String, Object> doc, long serial, long prev, long nb, long na,
            ArrayList<Key> add, ArrayList<String> remove, int threshold, ArrayList<String[]> sigs) {
        this.doc = doc;
        this.serial = serial;
        this.prev = prev;
        this.notBeforeMs = nb;
        this.notAfterMs = na;
        this.add = add;
        this.remove = remove;
        this.threshold = threshold;
        this.signatures = sigs;
    }

    /**
     * A publisher key: its id, its standard-base64 public key and a display name.
     */
    public static final class Key {
        public final String keyId, publicKey, name;
        public Key(String keyId, String publicKey, String name) {
            this.keyId = keyId;
            this.publicKey = publicKey;
            // A missing name becomes the empty string, so name is never null.
            this.name = name == null ? "" : name;
        }
    }

    /** A refused update: stable code and reason, so the caller can report it. */
    public static final class RefusedException extends Exception {
        /**
         * Short machine-readable refusal kind, such as "invalid", "stale", "gap" or
         * "bad_signature"; the message carries the human detail.
         */
        public final String code;
        public RefusedException(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * Returns the value as a long only if it is a whole number within ±2^53, otherwise null.
     * Examples: 3.0 strips to 3 (scale 0) and is accepted, 2.5 has scale 1 and is rejected, and
     * 1E+3 strips to scale -3 and gives 1000. Zero skips the scale test through the signum check.
     */
    public static Long integer(Object v) {
        if (!(v instanceof CanonicalJson.Num) && !(v instanceof Number)) return null;
        try {
            BigDecimal d = new BigDecimal(v.toString());
            if (d.signum() != 0 && d.stripTrailingZeros().scale() > 0) return null;
            // 2^53 itself passes because only values strictly greater are refused.
            if (d.abs().compareTo(new BigDecimal(9007199254740992L)) > 0) return null;
            return d.longValueExact();
        } catch (NumberFormatException | ArithmeticException e) {
            return null;
        }
    }

    /**
     * Checks run in document order of concern: fields, type and schema, serials, times, add,
     * remove, threshold, note, signatures. The first failure throws.
     */
    public static TrustUpdate of(Map<String, Object> doc) throws RefusedException {
        for (String field : doc.keySet()) {
            if (!TOP.contains(field)) throw invalid("unknown field \"" + field + "\"");
        }
        if (!"trustUpdate".equals(doc.get("type"))) throw invalid("type must be \"trustUpdate\"");
        Long schema = integer(doc.get("schema"));
        if (schema == null || schema != 1) throw invalid("schema must be 1");

        Long serial = integer(doc.get("serial"));
        Long prev = integer(doc.get("prev"));
        if (serial == null || serial < 1) throw invalid("serial must be an integer ≥ 1");
        // prev may be 0, and it must be below serial, so serial 1 can only have prev 0.
        if (prev == null || prev < 0 || prev >= serial) {
            throw invalid("prev must be an integer, 0 ≤ prev < serial");
        }
        long notBefore = time(doc, "notBefore");
        long notAfter = time(doc, "notAfter");
        // Equal times are refused too, so the validity window is never empty.
        if (notBefore >= notAfter) throw invalid("notBefore must be before notAfter");

        // Derived ids from add, used to catch duplicates here and overlap with remove below.
        HashSet<String> added = new HashSet<>();
        ArrayList<Key> add = new ArrayList<>();
        if (doc.containsKey("add")) {
            if (!(doc.get("add") instanceof List) || ((List<?>) doc.get("add")).size() > 32) {
                throw invalid("add must be a list of at most 32 keys");
            }
            List<?> list = (List<?>) doc.get("add");
            for (int i = 0; i < list.size(); i++) {
                Object item = list.get(i);
                String where = "add[" + i + "]";
                if (!(item instanceof Map)) throw invalid(where + ": want {\"keyId\", \"publicKey\", \"name\"}");
                Map<String, ?> entry = (Map<String, ?>) item;
                for (String k : entry.keySet()) {
                    if (!k.equals("keyId") && !k.equals("publicKey") && !k.equals("name")) {
                        throw invalid(where + ": unknown field \"" + k + "\"");
                    }
                }
                Object id = entry.get("keyId");
                Object publicKey = entry.get("publicKey");
                Object name = entry.get("name");
                // The publicKey must decode to 32 bytes and re-encode to the identical string. Any
                // spelling that does not round-trip exactly through the standard encoder (padding,
                // alphabet, whitespace) is refused.
                byte[] bytes = publicKey instanceof String ? Ed25519.decode((String) publicKey) : null;
                if (bytes == null || bytes.length != 32
                        || !publicKey.equals(Base64.getEncoder().encodeToString(bytes))) {
                    throw invalid(where + ".publicKey: want standard base64 of a 32-byte Ed25519 key");
                }
                // The id is always derived from the key bytes, and the document's keyId must equal
                // it exactly; a differing keyId is refused, not corrected.
                String derivedId = Ed25519.keyId(bytes);
                if (!derivedId.equals(id)) {
                    throw invalid(where + ": keyId \"" + id + "\" does not match the public key (its id is "
                            + derivedId + ")");
                }
                // The limit counts code points, not UTF-16 units, so a character outside the BMP
                // counts as one.
                if (name != null && (!(name instanceof String)
                        || ((String) name).codePointCount(0, ((String) name).length()) > 64)) {
                    throw invalid(where + ".name: a string of at most 64 characters");
                }
                Key key = new Key(derivedId, (String) publicKey, (String) name);
                // Duplicates are detected by derived id, so two entries for the same key bytes are
                // refused.
                if (!added.add(derivedId)) throw invalid("add[" + i + "]: key " + derivedId + " listed twice");
                add.add(key);
            }
        }
        ArrayList<String> remove = new ArrayList<>();
        if (doc.containsKey("remove")) {
            if (!(doc.get("remove") instanceof List) || ((List<?>) doc.get("remove")).size() > 32) {
                throw invalid("remove must be a list of at most 32 keyIds");
            }
            List<?> list = (List<?>) doc.get("remove");
            for (int i = 0; i < list.size(); i++) {
                Object item = list.get(i);
                if (!(item instanceof String) || !KEY_ID.matcher((String) item).matches()) {
                    throw invalid("remove[" + i + "]: want a keyId (16 lowercase hex)");
                }
                // add was parsed first, so added is complete here and a key cannot be both added
                // and removed.
                if (added.contains(item)) throw invalid("remove[" + i + "]: key " + item + " is also added");
                if (remove.contains(item)) throw invalid("remove[" + i + "]: key " + item + " listed twice");
                remove.add((String) item);
            }
        }
        // 0 stands for "threshold not given"; a present threshold is always 1..32.
        int threshold = 0;
        if (doc.containsKey("threshold")) {
            Long value = integer(doc.get("threshold"));
            if (value == null || value < 1 || value > 32) {
                throw invalid("threshold must be an integer 1..32");
            }
            threshold = value.intValue();
        }
        // An update must change something; a note alone is not enough.
        if (add.isEmpty() && remove.isEmpty() && threshold == 0) {
            throw invalid("nothing to do: add, remove or threshold is required");
        }
        // note is only length-checked (500 code points) and otherwise unused; it is still part of
        // the signed payload.
        if (doc.containsKey("note") && (!(doc.get("note") instanceof String)
                || ((String) doc.get("note")).codePointCount(0, ((String) doc.get("note")).length()) > 500)) {
            throw invalid("note must be a string of at most 500 characters");
        }

        ArrayList<String[]> signatures = new ArrayList<>();
        if (doc.containsKey("signatures")) {
            if (!(doc.get("signatures") instanceof List) || ((List<?>) doc.get("signatures")).size() > 32) {
                throw invalid("signatures must be a list of at most 32 {keyId, sig}");
            }
            List<?> list = (List<?>) doc.get("signatures");
            HashSet<String> signed = new HashSet<>();
            for (int i = 0; i < list.size(); i++) {
                Object item = list.get(i);
                Map<?, ?> entry = item instanceof Map ? (Map<?, ?>) item : null;
                Object id = entry == null ? null : entry.get("keyId");
                Object signature = entry == null ? null : entry.get("sig");
                // Each signature entry must have exactly the two fields keyId and sig. Here sig
                // only has to be a non-empty string; its base64 is decoded later in apply().
                if (entry == null || entry.size() != 2 || !(id instanceof String)
                        || !KEY_ID.matcher((String) id).matches() || !(signature instanceof String)
                        || ((String) signature).isEmpty()) {
                    throw invalid("signatures[" + i + "]: want {\"keyId\": <16 lowercase hex>, "
                            + "\"sig\": <base64>}");
                }
                // One signature per key id, so a single key cannot count twice toward the quorum.
                if (!signed.add((String) id)) throw invalid("signatures[" + i + "]: key " + id + " signed twice");
                signatures.add(new String[] {(String) id, (String) signature});
            }
        }
        return new TrustUpdate(doc, serial, prev, notBefore, notAfter, add, remove, threshold, signatures);
    }

    /**
     * Reads a time field and returns it in epoch milliseconds, refusing with the field name if it
     * is absent, of the wrong shape or not a real instant.
     */
    public static long time(Map<String, Object> doc, String field) throws RefusedException {
        Object value = doc.get(field);
        if (!(value instanceof String) || !TIME.matcher((String) value).matches()) {
            throw invalid(field + " must be a UTC time like 2026-11-19T12:00:00Z");
        }
        try {
            return Instant.parse((String) value).toEpochMilli();
        } catch (DateTimeParseException e) {
            throw invalid(field + ": " + e.getMessage());
        }
    }

    /**
     * All format refusals share code "invalid"; the reason is prefixed so messages are
     * self-describing.
     */
    public static RefusedException invalid(String reason) {
        return new RefusedException("invalid", "invalid trust update: " + reason);
    }

    /** An immutable trust set: its keys, the applied serial and the threshold. */
    public static final class State {
        /**
         * An unmodifiable copy, so later changes to the list passed in do not reach the State.
         */
        public final List<Key> keys;
        public final long serial;
        /** Explicit signature threshold; 0 means a single signature suffices. */
        public final int threshold;
        public State(ArrayList<Key> keys, long serial, int threshold) {
            this.keys = Collections.unmodifiableList(new ArrayList<>(keys));
            this.serial = serial;
            this.threshold = threshold;
        }
    }

    /**
     * Result of a successful apply: signers holds the key ids whose signatures verified, added
     * holds newly trusted ids, and removed holds ids dropped from the trusted set.
     */
    public static final class Change {
        public final ArrayList<String> signers, added, removed;
        public Change(ArrayList<String> signers, ArrayList<String> added, ArrayList<String> removed) {
            this.signers = signers;
            this.added = added;
            this.removed = removed;
        }
    }

    /**
     * Verify the update against {@code state} at {@code nowMs} and apply it.
     * Nothing is trusted until every check passes; a refusal throws and
     * leaves the given state untouched.
     */
    public Map.Entry<State, Change> apply(State state, long nowMs) throws RefusedException {
        // Order matters: serial and time checks run before any signature work, so a stale or
        // expired update is refused without verifying signatures.
        long applied = state.serial;
        List<Key> trusted = state.keys;
        // An equal serial is refused as well, so re-applying the same update is a replay.
        if (serial <= applied) {
            throw new RefusedException("stale", "trust update " + serial + " is not newer than the applied one ("
                    + applied + "): replay or rollback");
        }
        // applied 0 means nothing has been applied yet, so any prev is accepted. Otherwise the
        // chain must be exact: with applied 5, an update with serial 7 and prev 6 is refused as
        // "gap".
        if (applied > 0 && prev != applied) {
            throw new RefusedException("gap",
                    "trust update " + serial + " follows " + prev + ", the node applied " + applied);
        }
        // Allows 5 minutes (300,000 ms) of clock skew before notBefore but none at notAfter. With
        // notBefore at 12:00:00, 11:56 is accepted (11:56 + 5 min ≥ 12:00) and 11:54 is refused.
        if (nowMs + 300_000L < notBeforeMs) {
            throw new RefusedException("not_yet", "trust update is not valid yet (notBefore "
                    + doc.get("notBefore") + ")");
        }
        if (nowMs >= notAfterMs) {
            throw new RefusedException("expired", "trust update has expired (notAfter " + doc.get("notAfter") + ")");
        }

        // The lookup map uses ids re-derived from each trusted key's bytes, not its stored keyId.
        // A stored key that does not decode to 32 bytes cannot verify anything.
        HashMap<String, byte[]> keys = new HashMap<>();
        for (Key key : trusted) {
            byte[] bytes = Ed25519.decode(key.publicKey);
            if (bytes != null && bytes.length == 32) keys.put(Ed25519.keyId(bytes), bytes);
        }
        if (signatures.isEmpty()) throw new RefusedException("unsigned", "trust update is not signed");
        // The signed payload is the document without its signatures field, serialized by
        // Ed25519.write. The copy leaves doc itself unchanged.
        Map<String, Object> body = new LinkedHashMap<>(doc);
        body.remove("signatures");
        byte[] payload = Ed25519.write(body).getBytes(StandardCharsets.UTF_8);

        ArrayList<String> verified = new ArrayList<>();
        for (String[] signature : signatures) {
            byte[] key = keys.get(signature[0]);
            if (key == null) continue; // unknown key id: not counted, not treated as an error
            // Malformed base64 leaves sig null, and then any one bad signature from a trusted key
            // refuses the whole update, even if others verify.
            byte[] sig = null;
            try {
                sig = Base64.getDecoder().decode(signature[1]);
            } catch (IllegalArgumentException ignored) {
            }
            if (sig == null || !Ed25519.verify(key, payload, sig)) {
                throw new RefusedException("bad_signature",
                        "trust update signature does not verify (tampered, or signed with another key) (key "
                                + signature[0] + ")");
            }
            verified.add(signature[0]);
        }
        // A stored threshold of 0 means one signature is enough.
        int threshold = Math.max(state.threshold, 1);
        if (verified.size() < threshold) {
            // Report why the quorum failed: a signature by a key this very
            // document adds could never have counted.
            if (!verified.isEmpty()) {
                // Some signatures verified but too few, e.g. 1 of 2.
                throw new RefusedException("threshold",
                        "trust update has " + verified.size() + " of " + threshold + " trusted signatures");
            }
            // No signature verified; check whether a signer is a key this update itself adds.
            for (String[] signature : signatures) {
                for (Key key : add) {
                    if (key.keyId.equals(signature[0])) {
                        throw new RefusedException("self_signed",
                                "trust update is signed only by a key it adds");
                    }
                }
            }
            // Neither case applies, so report every signer id and every trusted id to show the
            // mismatch.
            ArrayList<String> signers = new ArrayList<>();
            for (String[] signature : signatures) signers.add(signature[0]);
            ArrayList<String> currentIds = new ArrayList<>();
            for (Key key : trusted) currentIds.add(key.keyId);
            throw new RefusedException("untrusted", "trust update is not signed by a trusted publisher key: signed by "
                    + String.join(", ", signers) + ", trusted " + String.join(", ", currentIds));
        }

        ArrayList<Key> next = new ArrayList<>();
        ArrayList<String> added = new ArrayList<>();
        ArrayList<String> removed = new ArrayList<>();
        // Keeps trusted keys in order, dropping those listed in remove; remove ids that match no
        // trusted key are ignored.
        for (Key key : trusted) {
            if (remove.contains(key.keyId)) removed.add(key.keyId);
            else next.add(key);
        }
        // Adding an id that is already trusted keeps the stored public key, takes the new name and
        // is not reported in added. A new id is appended at the end.
        for (Key key : add) {
            boolean replaced = false;
            for (int i = 0; i < next.size(); i++) {
                if (next.get(i).keyId.equals(key.keyId)) {
                    next.set(i, new Key(key.keyId, next.get(i).publicKey, key.name));
                    replaced = true;
                }
            }
            if (!replaced) {
                next.add(key);
                added.add(key.keyId);
            }
        }
        // The resulting set must hold at least one key.
        if (next.isEmpty()) {
            throw new RefusedException("empty", "trust update would leave no trusted publisher key");
        }
        // Existing keys plus additions may not exceed 32.
        if (next.size() > 32) throw invalid("more than 32 trusted keys");
        // Uses the update's threshold if given, otherwise the effective current one (at least 1).
        // With 3 keys and threshold 2, removing two keys leaves 1 key, and the update is refused.
        int wanted = this.threshold > 0 ? this.threshold : threshold;
        if (wanted > next.size()) {
            throw new RefusedException("threshold", "threshold " + wanted + " with " + next.size() + " keys");
        }
        // A threshold of 1 is stored as 0, keeping a single canonical form for "one signature
        // suffices".
        int explicit = wanted == 1 ? 0 : wanted;
        // The new State takes this update's serial, so the next update must name it as prev.
        return Map.entry(new State(next, serial, explicit), new Change(verified, added, removed));
    }

    /** The result of an update attempt: the serial, the change, or the refusal. */
    public static final class Outcome {
        /**
         * The serial of the update that was attempted, reported alongside either the change or the
         * refusal.
         */
        public final long serial;
        public final Change change;
        public final RefusedException error;
        public Outcome(long serial, Change change, RefusedException error) {
            this.serial = serial;
            this.change = change;
            this.error = error;
        }
    }
}
