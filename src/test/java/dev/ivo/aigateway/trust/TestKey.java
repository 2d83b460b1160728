/*
 * Makes a random Ed25519 key pair per instance with Bouncy Castle and exposes the raw public key,
 * its standard Base64 text and its Ed25519.keyId. Tests use sign and signB64 to produce tickets,
 * manifests and trust updates as a hub or publisher would.
 */
package dev.ivo.aigateway.trust;

import java.security.SecureRandom;
import java.util.Base64;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

/** A fresh Ed25519 key pair for tests: signs as a publisher or the hub would. */
public final class TestKey {
    public final Ed25519PrivateKeyParameters priv = new Ed25519PrivateKeyParameters(new SecureRandom());
    public final byte[] pub = priv.generatePublicKey().getEncoded();
    public final String b64 = Base64.getEncoder().encodeToString(pub);
    public final String id = Ed25519.keyId(pub);

    public byte[] sign(byte[] msg) {
        Ed25519Signer signer = new Ed25519Signer();
        // true selects signing mode with the private key.
        signer.init(true, priv);
        signer.update(msg, 0, msg.length);
        return signer.generateSignature();
    }

    /**
     * Standard Base64 with padding, the form the manifest and trust-update signature blocks carry.
     */
    public String signB64(byte[] msg) {
        return Base64.getEncoder().encodeToString(sign(msg));
    }
}
