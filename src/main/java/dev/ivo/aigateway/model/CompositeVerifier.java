package dev.ivo.aigateway.model;

import java.util.List;

/** Runs {@link PackageVerifier}s in order, failing fast on the first rejection. */
public final class CompositeVerifier implements PackageVerifier {

    private final List<PackageVerifier> verifiers;

    /**
     * @param verifiers the checks to run, in order. Execution stops at the first {@link VerificationException}.
     */
    public CompositeVerifier(List<PackageVerifier> verifiers) {
        this.verifiers = verifiers;
    }

    /** Calls {@link PackageVerifier#verify(ModelPackage)} on each member, rejecting on the first failure. */
    @Override
    public void verify(ModelPackage pkg) throws VerificationException {
        // A later verifier runs only if every earlier one returned. An empty list accepts every
        // package.
        for (PackageVerifier v : verifiers) v.verify(pkg);
    }
}
