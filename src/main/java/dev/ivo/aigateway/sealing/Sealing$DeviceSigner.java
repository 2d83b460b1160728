package dev.ivo.aigateway.sealing;

import java.security.GeneralSecurityException;

/** The node's device key: signs job keys and sealing proofs so the hub can pin the device. */
public interface Sealing$DeviceSigner {
    /** "es256": ECDSA P-256 with SHA-256, DER-encoded signatures. */
    String alg();

    /** The public key, X.509 SubjectPublicKeyInfo DER. */
    byte[] publicKey();

    byte[] sign(byte[] data) throws GeneralSecurityException;
}
