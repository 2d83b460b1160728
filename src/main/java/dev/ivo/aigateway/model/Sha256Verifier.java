package dev.ivo.aigateway.model;

import java.io.File;
import java.io.IOException;

/**
 * Byte-compares the package's model file to the sha256 its manifest declares.
 *
 * <p>The model file is hashed on every verification: a file of the same size and mtime can differ, so no
 * record of an earlier check stands in for the hash.</p>
 */
public final class Sha256Verifier implements PackageVerifier {

    /** @throws VerificationException if the model file is missing, unreadable or fails its sha256 check. */
    @Override
    public void verify(ModelPackage pkg) throws VerificationException {
        final File file = pkg.modelFile;
        final ModelManifest manifest = pkg.manifest;
        if (!file.isFile()) throw new VerificationException("model file missing: " + manifest.file);

        final String expected = manifest.sha256;

        String actual;
        try {
            actual = Hashing.sha256Hex(file);
        } catch (IOException e) {
            throw new VerificationException("cannot read model file: " + e.getMessage());
        }
        if (!actual.equals(expected))
            throw new VerificationException("sha256 mismatch: manifest " + abbrev(expected) + ", file " + abbrev(actual));
    }

    /** The first 12 hex chars, for error messages. */
    private static String abbrev(String sha) { return sha.length() > 12 ? sha.substring(0, 12) + "…" : sha; }
}
