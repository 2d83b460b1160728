package dev.ivo.aigateway.trust;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

/**
 * Ed25519 verification (BouncyCastle, the same on Android and the JVM), key ids, base64, and the
 * canonical JSON entry points: {@link #parse}, {@link #parseObject} and {@link #write}.
 */
public final class Ed25519 {

    private Ed25519() {
    }

    /**
     * Base64 in either alphabet (standard or URL-safe), padding optional, surrounding whitespace
     * ignored. Null for null, empty or undecodable text.
     */
    public static byte[] decode(String b64) {
        if (b64 == null) return null;
        String t = b64.trim().replace('-', '+').replace('_', '/');
        if (t.isEmpty()) return null;
        try {
            return Base64.getDecoder().decode(t);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The key id: the first 8 bytes of SHA-256 of the raw 32-byte public key, as 16 lowercase hex. */
    public static String keyId(byte[] publicKey) {
        byte[] h;
        try {
            h = MessageDigest.getInstance("SHA-256").digest(publicKey);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder sb = new StringBuilder(16);
        for (int k = 0; k < 8; k++) {
            sb.append(Character.forDigit((h[k] >> 4) & 0xf, 16)).append(Character.forDigit(h[k] & 0xf, 16));
        }
        return sb.toString();
    }

    /**
     * True when {@code sig} is a valid Ed25519 signature (RFC 8032) of {@code msg} by the raw
     * 32-byte key {@code pub}; false for any other key or signature length, or a key that is not a
     * curve point.
     */
    public static boolean verify(byte[] pub, byte[] msg, byte[] sig) {
        if (pub == null || pub.length != 32 || msg == null || sig == null || sig.length != 64) return false;
        try {
            Ed25519Signer verifier = new Ed25519Signer();
            verifier.init(false, new Ed25519PublicKeyParameters(pub, 0));
            verifier.update(msg, 0, msg.length);
            return verifier.verifySignature(sig);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Any JSON value: Map, List, String, Boolean, CanonicalJson.Num, or null for JSON null. */
    public static Object parse(String text) throws CanonicalJson.JsonException {
        if (text == null) throw new CanonicalJson.JsonException("no JSON text");
        return new CanonicalJson$Parser(0, text).document();
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseObject(String text) throws CanonicalJson.JsonException {
        Object v = parse(text);
        if (!(v instanceof Map)) throw new CanonicalJson.JsonException("not a JSON object");
        return (Map<String, Object>) v;
    }

    /**
     * Canonical JSON: no whitespace, object keys sorted by UTF-16 code units (String.compareTo),
     * strings with only the escapes JSON requires, numbers as their literal.
     */
    public static String write(Map<String, Object> map) {
        StringBuilder out = new StringBuilder();
        write(out, map);
        return out.toString();
    }

    public static void write(StringBuilder out, Object v) {
        if (v == null) {
            out.append("null");
        } else if (v instanceof Map) {
            List<String> keys = new ArrayList<>();
            for (Object k : ((Map<?, ?>) v).keySet()) {
                if (!(k instanceof String)) throw new IllegalArgumentException("object key is not a string: " + k);
                keys.add((String) k);
            }
            Collections.sort(keys);
            out.append('{');
            for (int k = 0; k < keys.size(); k++) {
                if (k > 0) out.append(',');
                quote(out, keys.get(k));
                out.append(':');
                write(out, ((Map<?, ?>) v).get(keys.get(k)));
            }
            out.append('}');
        } else if (v instanceof List) {
            out.append('[');
            List<?> list = (List<?>) v;
            for (int k = 0; k < list.size(); k++) {
                if (k > 0) out.append(',');
                write(out, list.get(k));
            }
            out.append(']');
        } else if (v instanceof String) {
            quote(out, (String) v);
        } else if (v instanceof Boolean || v instanceof CanonicalJson.Num
                || v instanceof Integer || v instanceof Long) {
            out.append(v);
        } else {
            throw new IllegalArgumentException("not a canonical JSON value: " + v.getClass().getName());
        }
    }

    /** Escapes only quote, backslash and U+0000..U+001F (short forms b t n f r, else u00xx in lowercase hex). */
    public static void quote(StringBuilder out, String s) {
        out.append('"');
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\b': out.append("\\b"); break;
                case '\t': out.append("\\t"); break;
                case '\n': out.append("\\n"); break;
                case '\f': out.append("\\f"); break;
                case '\r': out.append("\\r"); break;
                default:
                    if (c < 0x20) out.append("\\u00").append(Character.forDigit(c >> 4, 16)).append(Character.forDigit(c & 0xf, 16));
                    else out.append(c);
            }
        }
        out.append('"');
    }
}
