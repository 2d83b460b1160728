package dev.ivo.aigateway.model;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Byte-compares the package's model file to the sha256 its manifest declares.
 *
 * <p>The model file is hashed on every verification: a {@code .verified} file in the package directory records
 * the sha256, size and mtime of the last verified model file, but it sits in the same folder as the file and
 * a file of the same size and mtime can differ, so it never stands in for the hash.</p>
 */
public final class Sha256Verifier implements PackageVerifier {

    /** @throws VerificationException if the model file is missing, unreadable or fails its sha256 check. */
    @Override
    public void verify(ModelPackage pkg) throws VerificationException {
        final File file = pkg.modelFile;
        final ModelManifest manifest = pkg.manifest;
        if (!file.isFile()) throw new VerificationException("model file missing: " + manifest.file);

        final String expected = manifest.sha256;
        // For a 4096-byte file this is "<sha256> 4096 <mtime millis>".
        final String stamp = expected + " " + file.length() + " " + file.lastModified();
        final File stampFile = new File(pkg.dir, ".verified");

        String actual;
        try {
            actual = Hashing.sha256Hex(file);
        } catch (IOException e) {
            throw new VerificationException("cannot read model file: " + e.getMessage());
        }
        if (!actual.equals(expected))
            throw new VerificationException("sha256 mismatch: manifest " + abbrev(expected) + ", file " + abbrev(actual));
        // The stamp is written only after a match, so a file that failed is never stamped.
        try { Files.write(stampFile.toPath(), stamp.getBytes(StandardCharsets.UTF_8)); } catch (IOException ignore) { } // unstamped: only the record is missing
    }

    /** The first 12 hex chars, for error messages. */
    private static String abbrev(String sha) { return sha.length() > 12 ? sha.substring(0, 12) + "…" : sha; }
}
