// Stand-in for the hub: the Ed25519 key a hub mints direct-lane tickets with, and the minting.
// Tickets follow the format direct/TicketVerifier.check reads; nothing else about a hub is here.
package standin.hub;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/** One ticket key, made at start, and tickets signed with it. */
public final class HubTickets {
    public final KeyPair pair;
    /** The raw 32-byte Ed25519 public key, as the welcome's ticketKeys carry it (base64). */
    public final byte[] publicKey;
    /** Any 1..64 characters pass TicketVerifier; here the first 16 hex digits of SHA-256(publicKey). */
    public final String keyId;
    public final SecureRandom random = new SecureRandom();

    public HubTickets() throws GeneralSecurityException {
        pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        byte[] spki = pair.getPublic().getEncoded();
        // X.509 SubjectPublicKeyInfo of Ed25519: a 12-byte header, then the raw key.
        publicKey = Arrays.copyOfRange(spki, spki.length - 32, spki.length);
        keyId = StandinHub.hex(MessageDigest.getInstance("SHA-256").digest(publicKey)).substring(0, 16);
    }

    /** {@code {"keyId", "publicKey"}}, one entry of the welcome's ticketKeys. */
    public JSONObject key() {
        try {
            return new JSONObject().put("keyId", keyId)
                    .put("publicKey", Base64.getEncoder().encodeToString(publicKey));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * {@code base64url(payload) "." base64url(Ed25519(payload))}, unpadded. The payload binds node,
     * model and (when given) version; it lives 60 s for one use, 600 s for more.
     */
    public String mint(String node, String model, String version, int uses, String sub)
            throws GeneralSecurityException {
        if (uses < 1 || uses > 10000) throw new IllegalArgumentException("uses: 1..10000");
        long now = System.currentTimeMillis() / 1000L;
        byte[] jti = new byte[16];
        random.nextBytes(jti);
        JSONObject p = new JSONObject();
        try {
            p.put("v", 1).put("kid", keyId).put("sub", sub).put("node", node).put("model", model);
            if (version != null) p.put("ver", version);
            p.put("jti", StandinHub.hex(jti)).put("iat", now).put("exp", now + (uses > 1 ? 600 : 60))
                    .put("uses", uses);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        byte[] payload = p.toString().getBytes(StandardCharsets.UTF_8);
        Signature s = Signature.getInstance("Ed25519");
        s.initSign(pair.getPrivate());
        s.update(payload);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString(payload) + "." + b64.encodeToString(s.sign());
    }
}
