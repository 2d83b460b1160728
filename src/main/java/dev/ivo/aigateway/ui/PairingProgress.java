package dev.ivo.aigateway.ui;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Where the current pairing attempt stands.
 *
 * <p>Immutable and equal by value, so {@link #publish} only notifies the
 * {@link #listeners} when the state actually changed.
 */
public final class PairingProgress {

    /** Nothing in flight and nothing to report. */
    public static final PairingProgress IDLE = new PairingProgress(1, false, null, null, null, null, null, 0L, 0, null);

    /** Read and written under {@link PairingProgress}'s class lock. */
    public static volatile PairingProgress current = IDLE;

    /**
     * A copy-on-write list, so publish iterates it without a lock, and adding a listener during a
     * notification does not throw.
     */
    public static final CopyOnWriteArrayList<GatewayMonitor$PairingListener> listeners = new CopyOnWriteArrayList<>();

    public final int phase;

    /** The device-code phases of {@link #phase}. */
    public static final class Phase {
        public static final int REQUESTING = 3;
        public static final int WAITING = 4;
        public static final int FAILED = 7;
    }

    /** Whether this attempt is a device-code pairing. */
    public final boolean deviceFlow;

    public final String hubName;

    /** Base URL of the hub being paired with. */
    public final String hub;

    public final String userCode;

    public final String verificationUrl;

    public final String verificationUrlComplete;

    public final long expiresAtMs;

    public final int intervalSec;

    /** The error of a failed attempt, or {@code null}. */
    public final String error;

    /**
     * The argument order is hub then hubName, the reverse of the field order.
     */
    public PairingProgress(int phase, boolean deviceFlow, String hub, String hubName, String userCode,
                           String verificationUrl, String verificationUrlComplete, long expiresAtMs,
                           int intervalSec, String error) {
        this.phase = phase;
        this.deviceFlow = deviceFlow;
        this.hub = hub;
        this.hubName = hubName;
        this.userCode = userCode;
        this.verificationUrl = verificationUrl;
        this.verificationUrlComplete = verificationUrlComplete;
        this.expiresAtMs = expiresAtMs;
        this.intervalSec = intervalSec;
        this.error = error;
    }

    /**
     * Publish, but only when the state changed, and tell the registered
     * {@link #listeners} when it did.
     */
    public static void publish(PairingProgress progress) {
        // The compare and the swap happen under the class lock. Listeners are told after the lock
        // is released, so two concurrent publishes may notify in either order. A listener should
        // read current rather than rely on the order of calls.
        synchronized (PairingProgress.class) {
            // Republishing an equal state notifies nobody.
            if (progress.equals(current)) return;
            current = progress;
        }
        for (GatewayMonitor$PairingListener listener : listeners) listener.monitor.refresh();
    }

    /**
     * Phases 2 to 4 are in flight. PairFragment shows its busy row only for phase 2.
     */
    public boolean inFlight() {
        return phase == 2 || phase == 3 || phase == 4;
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof PairingProgress)) return false;
        PairingProgress other = (PairingProgress) o;
        return phase == other.phase && deviceFlow == other.deviceFlow && expiresAtMs == other.expiresAtMs
                && intervalSec == other.intervalSec && Objects.equals(hub, other.hub)
                && Objects.equals(hubName, other.hubName) && Objects.equals(userCode, other.userCode)
                && Objects.equals(verificationUrl, other.verificationUrl)
                && Objects.equals(verificationUrlComplete, other.verificationUrlComplete)
                && Objects.equals(error, other.error);
    }

    /**
     * Hashes a subset of what equals compares, so equal objects always hash equal. A field added
     * to the hash must also be in equals.
     */
    @Override public int hashCode() {
        // The phase is hashed zero-based, with 0 standing for no phase.
        Integer phaseIndex = phase == 0 ? null : phase - 1;
        return Objects.hash(phaseIndex, hub, userCode, error, expiresAtMs, intervalSec);
    }
}
