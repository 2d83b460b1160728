package dev.ivo.aigateway.sealing;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sealed-job envelope (content type application/aigw-sealed). A job key is an ECDH P-256 key
 * pair of the node; the hub seals a job to it with an ephemeral P-256 key: AES-256-GCM under
 * SHA-256(ECDH secret || "aigw-sealed-v1"), with the additional data
 * "aigw-sealed-v1|node|model|jti|iat". The answer is sealed under the same key with
 * "aigw-sealed-v1|reply|node|model|jti|iat".
 */
public final class Sealing {

    public static final String ALG = "ECDH-P256+A256GCM";
    static final String LABEL = "aigw-sealed-v1";

    private Sealing() {}

    /** A refusal with its wire code (sealed_malformed, sealed_stale, sealed_replay, busy, ...). */
    public static final class SealingException extends Exception {
        public final String code;

        public SealingException(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One parsed sealed request: {"v":1,"kid","epk","iat","iv","ct"} (binary fields base64). */
    public static final class Request {
        public final String kid;
        public final byte[] epk;
        public final long issuedAt;
        public final byte[] iv;
        public final byte[] enc;

        public Request(String kid, byte[] epk, long issuedAt, byte[] iv, byte[] enc) {
            this.kid = kid;
            this.epk = epk;
            this.issuedAt = issuedAt;
            this.iv = iv;
            this.enc = enc;
        }

        public static Request parse(byte[] body) throws SealingException {
            try {
                JSONObject o = new JSONObject(new String(body, StandardCharsets.UTF_8));
                if (o.optInt("v") != 1) throw new SealingException("sealed_malformed", "unsupported envelope version");
                Base64.Decoder b64 = Base64.getDecoder();
                byte[] iv = b64.decode(o.getString("iv"));
                if (iv.length != 12) throw new SealingException("sealed_malformed", "iv must be 12 bytes");
                return new Request(o.getString("kid"), b64.decode(o.getString("epk")), o.getLong("iat"), iv,
                        b64.decode(o.getString("ct")));
            } catch (JSONException | IllegalArgumentException e) {
                throw new SealingException("sealed_malformed", "not a sealed envelope: " + e.getMessage());
            }
        }
    }

    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        return sb.toString();
    }

    /** 16 lowercase hex: the first 8 bytes of SHA-256 over a public key's DER. */
    public static String keyId(byte[] publicKeyDer) throws GeneralSecurityException {
        return hex(MessageDigest.getInstance("SHA-256").digest(publicKeyDer)).substring(0, 16);
    }

    /** The AES-256 key shared by the holder of {@code own} and the holder of {@code peerDer}. */
    public static SecretKeySpec sharedKey(PrivateKey own, byte[] peerDer) throws GeneralSecurityException {
        PublicKey peer = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(peerDer));
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(own);
        agreement.doPhase(peer, true);
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(agreement.generateSecret());
        sha.update(LABEL.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(sha.digest(), "AES");
    }

    public static byte[] gcm(int mode, SecretKeySpec key, byte[] iv, String aad, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(128, iv));
        cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        return cipher.doFinal(data);
    }

    public static String aad(String node, String model, String jti, long iat, boolean reply) {
        return LABEL + (reply ? "|reply|" : "|") + node + "|" + model + "|" + jti + "|" + iat;
    }
}
