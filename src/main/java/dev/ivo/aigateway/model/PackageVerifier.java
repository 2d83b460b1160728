package dev.ivo.aigateway.model;

/**
 * The contract a {@link ModelPackage} must satisfy before it is loaded.
 *
 * <p>Throw {@link VerificationException} to reject. Verifiers compose via {@link CompositeVerifier}.</p>
 */
public interface PackageVerifier {

    /**
     * Verifies a resolved package. A clean return means the package may be loaded.
     *
     * @throws VerificationException if the package must not be loaded (bad signature, hash mismatch, I/O failure).
     */
    void verify(ModelPackage pkg) throws VerificationException;

    /** Thrown when a package fails verification. */
    final class VerificationException extends Exception {
        /**
         * @param message a human-readable reason.
         */
        public VerificationException(String message) { super(message); }
    }
}
