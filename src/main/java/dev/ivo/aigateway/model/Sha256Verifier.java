package dev.ivo.aigateway.model;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Byte-compares the package's model file to the sha256 its manifest declares.
 *
 * <p>To keep warm starts cheap the result is STAMPED: a {@code .verified} file in the package directory records
 * the sha256, size and mtime of the verified model file, and a file whose stamp still matches is trusted without
 * re-hashing. A replacement that changes size or mtime is still caught, and a manifest whose hash changes
 * re-verifies, because the hash is part of the stamp.</p>
 */
public final class Sha256Verifier implements PackageVerifier {

    /** @throws VerificationException if the model file is missing, unreadable or fails its sha256 check. */
    @Override
    public void verify(ModelPackage pkg) throws VerificationException {
        final File file = pkg.modelFile;
        final ModelManifest manifest = pkg.manifest;
        if (!file.isFile()) throw new VerificationException("model file missing: " + manifest.file);

        final String expected = manifest.sha256;
        // For a 4096-byte file this is "<sha256> 4096 <mtime millis>". It must equal the trimmed
        // stamp text byte for byte.
        final String stamp = expected + " " + file.length() + " " + file.lastModified();
        final File stampFile = new File(pkg.dir, ".verified");
        String recorded = null;
        // A stamp that cannot be read counts as absent, so the file is hashed.
        try { if (stampFile.isFile()) recorded = new String(Files.readAllBytes(stampFile.toPath()), StandardCharsets.UTF_8).trim(); } catch (IOException ignore) { }
        if (stamp.equals(recorded)) return; //this exact (hash, size, mtime) was verified before

        String actual;
        try {
            actual = Hashing.sha256Hex(file);
        } catch (IOException e) {
            throw new VerificationException("cannot read model file: " + e.getMessage());
        }
        if (!actual.equals(expected))
            throw new VerificationException("sha256 mismatch: manifest " + abbrev(expected) + ", file " + abbrev(actual));
        // The stamp is written only after a match, so a file that failed is never stamped.
        try { Files.write(stampFile.toPath(), stamp.getBytes(StandardCharsets.UTF_8)); } catch (IOException ignore) { } // unstamped: just re-verifies next time
    }

    /** The first 12 hex chars, for error messages. */
    private static String abbrev(String sha) { return sha.length() > 12 ? sha.substring(0, 12) + "…" : sha; }
}
