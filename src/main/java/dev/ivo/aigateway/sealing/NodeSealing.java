package dev.ivo.aigateway.sealing;

import dev.ivo.aigateway.node.HubLink$Answer;
import dev.ivo.aigateway.runtime.RunResult;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.function.LongSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Node-side sealing: the current job key (and the previous one until it expires), the signed
 * jobKey bundle the node sends in hello and heartbeats, the proof of the device key for the hub's
 * sealing nonce, and serve(), which opens a sealed job, runs it and seals its answer.
 */
public final class NodeSealing {

    /** A job key is good for two weeks; heartbeats rotate it after one, keeping the previous. */
    static final long KEY_LIFETIME_SEC = 2 * 604800L;

    public final Sealing$DeviceSigner signer;
    public final LongSupplier nowSec;
    public final RunResult guard = new RunResult((byte) 6);
    public final SecureRandom random = new SecureRandom();

    public String curKid, prevKid;
    public byte[] curSk, prevSk;
    public long curIat, curExp, prevExp;
    /** The jobKey object of hello and heartbeat messages. */
    public JSONObject bundle;
    /** The sealingProof message for the hub's current nonce; null until a welcome carried one. */
    public String proof;
    /** "sent" until the hub answers; then the state it gave ("active" once accepted). */
    public String proofState;
    public boolean proofRetried;

    public NodeSealing(Sealing$DeviceSigner signer, LongSupplier nowSec) throws GeneralSecurityException {
        this.signer = signer;
        this.nowSec = nowSec;
        newKey();
    }

    /** Makes a new current job key; the caller keeps the old one as previous. */
    public synchronized void newKey() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"), random);
        KeyPair pair = generator.generateKeyPair();
        byte[] pub = pair.getPublic().getEncoded();
        long iat = nowSec.getAsLong();
        long exp = iat + KEY_LIFETIME_SEC;
        String kid = Sealing.keyId(pub);
        String pubB64 = Base64.getEncoder().encodeToString(pub);
        byte[] sig = signer.sign(("aigw-jobkey-v1|" + kid + "|" + pubB64 + "|" + iat + "|" + exp).getBytes(StandardCharsets.UTF_8));
        try {
            bundle = new JSONObject().put("kid", kid).put("alg", Sealing.ALG).put("pub", pubB64)
                    .put("iat", iat).put("exp", exp)
                    .put("device", Base64.getEncoder().encodeToString(signer.publicKey()))
                    .put("sig", Base64.getEncoder().encodeToString(sig));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        prevKid = curKid;
        curKid = kid;
        curSk = pair.getPrivate().getEncoded();
        curIat = iat;
        curExp = exp;
        if (proof != null && proofState != null) proofState = "sent";
    }

    /** Builds the sealingProof message for the hub's nonce: the device key signs nonce and job key. */
    public synchronized String prove(String nonce) throws GeneralSecurityException {
        byte[] sig = signer.sign(("aigw-proof-v1|" + nonce + "|" + curKid).getBytes(StandardCharsets.UTF_8));
        try {
            proof = new JSONObject().put("type", "sealingProof").put("nonce", nonce).put("kid", curKid)
                    .put("device", Base64.getEncoder().encodeToString(signer.publicKey()))
                    .put("sig", Base64.getEncoder().encodeToString(sig)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        proofState = "sent";
        proofRetried = false;
        return proof;
    }

    /** The device key's fingerprint as the owner compares it with the hub: 4 groups of 4 hex. */
    public String shortFingerprint() {
        try {
            String id = Sealing.keyId(signer.publicKey());
            return id.substring(0, 4) + "-" + id.substring(4, 8) + "-" + id.substring(8, 12) + "-" + id.substring(12, 16);
        } catch (GeneralSecurityException e) {
            return "?";
        }
    }

    public static String error(String code, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens a sealed body addressed to {@code node}, runs it through {@code runner} and seals the
     * answer under the same key. Refusals come back unsealed, as error JSON with their status.
     */
    public HubLink$Answer serve(String node, String model, String jti, byte[] body, NodeSealing$Runner runner) {
        Sealing.Request request;
        SecretKeySpec key;
        byte[] plain;
        try {
            request = Sealing.Request.parse(body);
            byte[] sk;
            long now = nowSec.getAsLong();
            synchronized (this) {
                if (request.kid.equals(curKid) && now < curExp) sk = curSk;
                else if (request.kid.equals(prevKid) && prevSk != null && now < prevExp) sk = prevSk;
                else return new HubLink$Answer(error("job_key_unknown", "sealed to an unknown or expired job key"), 409, 0);
            }
            PrivateKey own = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(sk));
            key = Sealing.sharedKey(own, request.epk);
            plain = Sealing.gcm(Cipher.DECRYPT_MODE, key, request.iv,
                    Sealing.aad(node, model, jti, request.issuedAt, false), request.enc);
            // Checked only once the body is authentic, so forged envelopes cannot fill the window.
            guard.check(request, now);
        } catch (Sealing.SealingException e) {
            int status = "sealed_replay".equals(e.code) ? 409 : "busy".equals(e.code) ? 503 : 400;
            return new HubLink$Answer(error(e.code, e.getMessage()), status, status == 503 ? 5 : 0);
        } catch (GeneralSecurityException | RuntimeException e) {
            return new HubLink$Answer(error("sealed_invalid", "the sealed body could not be opened"), 400, 0);
        }
        HubLink$Answer answer = runner.run(node, plain);
        if (answer.json == null) return answer;
        try {
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            byte[] sealed = Sealing.gcm(Cipher.ENCRYPT_MODE, key, iv,
                    Sealing.aad(node, model, jti, request.issuedAt, true), answer.json.getBytes(StandardCharsets.UTF_8));
            String json = new JSONObject().put("v", 1).put("kid", request.kid)
                    .put("iv", Base64.getEncoder().encodeToString(iv))
                    .put("ct", Base64.getEncoder().encodeToString(sealed)).toString();
            return new HubLink$Answer(json, answer.status, answer.retryAfter);
        } catch (GeneralSecurityException | JSONException e) {
            return new HubLink$Answer(error("internal", "the answer could not be sealed"), 500, 0);
        }
    }
}
