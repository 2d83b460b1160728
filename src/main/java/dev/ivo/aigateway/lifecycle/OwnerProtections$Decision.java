/*
 * Immutable verdict compared by content, so ProtectionGate can tell whether a new decision differs
 * from the last one.
 */
package dev.ivo.aigateway.lifecycle;

import java.util.Collections;
import java.util.List;

/**
 *   The outcome of OwnerProtections.decide(): whether the device may serve,
 *   the reasons it may not, and when the idle clock would open.
 */
public final class OwnerProtections$Decision {
    /**
     * Placeholder held before the first sample; ProtectionGate waits on it by reference, so an
     * equal-content decision built elsewhere would not count as starting.
     */
    public static final OwnerProtections$Decision STARTING =
            new OwnerProtections$Decision( false, Collections.singletonList("checking the device"),
                    0 );

    public final boolean serving;
    public final List<String> reasons;
    /** The instant (ms) the owner-idle clock opens; 0 when it may not. */
    public final long resumeAtMs;

    public OwnerProtections$Decision( boolean serving, List<String> reasons, long resumeAtMs )
    {
        this.serving = serving;
        // Callers get a read-only view of the list passed in.
        this.reasons = Collections.unmodifiableList(reasons);
        this.resumeAtMs = resumeAtMs;
    }

    @Override
    public boolean equals ( Object o ) {
        return o instanceof OwnerProtections$Decision d
                && d.serving == serving && d.reasons.equals ( reasons )
                && d.resumeAtMs == resumeAtMs;
    }

    @Override
    public int hashCode ( ) {
        // resumeAtMs is left out of the hash; decisions equal under equals still hash alike.
        return reasons.hashCode ( ) * 31 + (serving ? 1 : 0 );
    }

    /** The human-readable reason: "serving", or the reasons joined by "; ". */
    public String reason ( ) {
        return serving ? "serving" : String.join ( "; ", reasons );
    }
}
