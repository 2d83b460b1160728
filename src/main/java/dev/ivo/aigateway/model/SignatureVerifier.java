package dev.ivo.aigateway.model;

import dev.ivo.aigateway.trust.CanonicalJson;
import dev.ivo.aigateway.trust.Ed25519;
import dev.ivo.aigateway.trust.TrustedPublishers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;

/**
 * Checks a package's manifest signature against the trusted publisher keys. The {@code manifest.json} on disk is
 * parsed and handed to {@link TrustedPublishers#verify}.
 *
 * <p>Policy:
 * <ul>
 *   <li>Signed by a KNOWN publisher key: the manifest must verify, otherwise the package is rejected.</li>
 *   <li>With {@code requireSignature}: any signed manifest must verify; an unsigned package, or one carrying
 *       only a legacy {@code sig}, is rejected.</li>
 *   <li>Without it: a package signed by an unknown key, or unsigned, passes this check unverified.</li>
 * </ul></p>
 */
public final class SignatureVerifier implements PackageVerifier {

    public final boolean requireSignature;
    public final TrustedPublishers trusted;

    /**
     * @param requireSignature whether every package must carry a verifying signature.
     * @param trusted the trust boundary; {@link TrustedPublishers#NONE} when null.
     */
    public SignatureVerifier(boolean requireSignature, TrustedPublishers trusted) {
        this.requireSignature = requireSignature;
        // With NONE in place of null, verify can read trusted.keys without a null check.
        this.trusted = trusted == null ? TrustedPublishers.NONE : trusted;
    }

    /** @throws VerificationException if a signature that must be checked does not verify, or one is required but absent. */
    @Override
    public void verify(ModelPackage pkg) throws VerificationException {
        ModelManifest m = pkg.manifest;
        final String keyId = m.signatureKeyId;
        //a signature by a known key is always verified; under requireSignature every signature is
        if (keyId != null && (trusted.keys.containsKey(keyId.trim().toLowerCase(Locale.ROOT))
                || requireSignature)) {
            final Map<String, Object> raw;
            try {
                // The signature is checked over manifest.json as parsed here, not over the
                // ModelManifest fields.
                raw = Ed25519.parseObject(new String(Files.readAllBytes(new File(pkg.dir, "manifest.json").toPath()), StandardCharsets.UTF_8));
            } catch (IOException | CanonicalJson.JsonException e) {
                throw new VerificationException("cannot read manifest for its signature: " + e.getMessage());
            }
            try {
                trusted.verify(raw);
            } catch (TrustedPublishers.SignatureException e) {
                throw new VerificationException("signature: " + e.getMessage());
            }
            // Once the signature verifies, the legacy sig field is not consulted.
            return;
        }
        //unknown key or no signature: accepted unverified unless signatures are required
        if (!requireSignature) return;
        // A legacy sig only reaches here under requireSignature. It gets its own message; without
        // requireSignature it passed above.
        if (m.sig != null)
        throw new VerificationException("legacy publicKeyId/sig signature not supported; sign with \"signature\": {keyId, sig}");
        throw new VerificationException("unsigned package (signatures required)");
    }
}
