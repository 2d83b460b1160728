package dev.ivo.aigateway.trust;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The {@code trustedPublishers} node config: the Ed25519 public keys trusted
 * to sign model manifests, recipes and update manifests.
 */
public final class TrustedPublishers {

    /**
     * With no keys, `verify` refuses every manifest as signed by an untrusted key.
     */
    public static final TrustedPublishers NONE = new TrustedPublishers(Collections.emptyMap());

    /** keyId (16 lowercase hex) to the 32 raw public-key bytes. */
    public final Map<String, byte[]> keys;

    /**
     * The map is stored as given; `parse` passes an unmodifiable one.
     */
    public TrustedPublishers(Map<String, byte[]> keys) {
        this.keys = keys;
    }

    /**
     * Parse {@code trustedPublishers}. {@code null} or an empty array means
     * no trusted publishers; entries are {@code {"keyId", "publicKey"}}
     * with the public key as base64. A keyId that does not match its key is
     * rejected.
     */
    public static TrustedPublishers parse(JSONArray array) {
        if (array == null || array.length() == 0) return NONE;
        Map<String, byte[]> keys = new LinkedHashMap<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.optJSONObject(i);
            String where = "trustedPublishers[" + i + "]";
            if (entry == null) {
                throw new IllegalArgumentException(where + ": must be {\"keyId\", \"publicKey\"}");
            }
            // Unlike trust updates, this key text is not required to be the canonical base64
            // spelling.
            byte[] bytes = Ed25519.decode(entry.optString("publicKey", null));
            if (bytes == null || bytes.length != 32) {
                throw new IllegalArgumentException(where
                        + ".publicKey: base64 of a 32-byte Ed25519 public key");
            }
            String keyId = Ed25519.keyId(bytes);
            // keyId is optional and compared trimmed and lowercased. The map is always keyed by
            // the derived id, so a key listed twice is stored once.
            String given = entry.optString("keyId", "").trim().toLowerCase(Locale.ROOT);
            if (!given.isEmpty() && !given.equals(keyId)) {
                throw new IllegalArgumentException(where + ".keyId: \"" + given
                        + "\" does not match the key (its id is " + keyId + ")");
            }
            keys.put(keyId, bytes);
        }
        return new TrustedPublishers(Collections.unmodifiableMap(keys));
    }

    /**
     * Verify the manifest's {@code signature} block; returns the keyId when
     * it is trusted (normalized to trimmed lowercase hex). Throws when the
     * manifest is unsigned, signed by a key not in {@code trustedPublishers},
     * or the signature does not verify.
     */
    @SuppressWarnings("unchecked")
    public String verify(Map<String, Object> manifest) throws SignatureException {
        Object block = manifest.get("signature");
        if (block == null) throw new SignatureException("not signed");
        if (!(block instanceof Map)) {
            throw new SignatureException("signature: must be {\"keyId\", \"sig\"}");
        }
        Map<String, Object> signature = (Map<String, Object>) block;
        // Extra fields in the signature block are not refused here.
        if (!(signature.get("keyId") instanceof String) || !(signature.get("sig") instanceof String)) {
            throw new SignatureException("signature: keyId and sig are required strings");
        }
        // Normalized so the lookup matches the derived lowercase ids.
        String keyId = ((String) signature.get("keyId")).trim().toLowerCase(Locale.ROOT);
        byte[] key = keys.get(keyId);
        if (key == null) {
            throw new SignatureException("signed by untrusted key " + keyId
                    + (keys.isEmpty() ? " (no trustedPublishers configured)"
                            : " (trusted: " + String.join(", ", keys.keySet()) + ")"));
        }
        byte[] sig = Ed25519.decode((String) signature.get("sig"));
        if (sig == null || sig.length != 64) {
            throw new SignatureException("signature: sig is not a base64 64-byte signature");
        }
        // Everything but the signature block is signed. The copy leaves the manifest unchanged.
        Map<String, Object> body = new LinkedHashMap<>(manifest);
        body.remove("signature");
        byte[] payload = Ed25519.write(body).getBytes(StandardCharsets.UTF_8);
        if (!Ed25519.verify(key, payload, sig)) {
            throw new SignatureException("signature does not verify (tampered, or signed with another key)");
        }
        return keyId;
    }

    /** A manifest is unsigned, untrusted or has a bad signature. */
    public static final class SignatureException extends Exception {
        public SignatureException(String message) {
            super(message);
        }
    }
}
