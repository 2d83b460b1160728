/*
 * Holds the current rules, last sample and last decision behind this object's monitor, and
 * re-decides whenever the rules or a sample change. update and setRules recompute under the lock,
 * then call the listener outside it. backgroundWorkBlocked lets a worker wait for the first real
 * decision; NODE starts in STARTING, so work stays blocked until a sample arrives.
 */
package dev.ivo.aigateway.lifecycle;

import dev.ivo.aigateway.GatewayService$ChangeListener;

public final class ProtectionGate {

    public static final ProtectionGate NODE;

    static {
        // Charging required, 5 min of screen off, pause at thermal status
        // "moderate", no metered data.
        final ProtectionGate gate = new ProtectionGate();
        gate.decision = OwnerProtections$Decision.STARTING;
        gate.rules = new OwnerProtections$Rules(true, true, 5, 2, false);
        NODE = gate;
    }

    /** Notified when the decision changes, on the thread that changed it. */
    public volatile GatewayService$ChangeListener listener;

    /**
     * Block for up to 60s while the gate still holds STARTING, then
     * return the human reason if work must be blocked or null to serve.
     */
    public synchronized String backgroundWorkBlocked ( ) throws InterruptedException {
        // Wait for the first sample, but never longer than 60s.
        final long deadline = System.currentTimeMillis ( ) + 60_000;
        // The loop re-checks after each wake-up, which covers spurious wake-ups and notifyAll
        // calls that leave STARTING in place; wait releases the monitor so update can run
        // meanwhile.
        while ( decision == OwnerProtections$Decision.STARTING ) {
            final long wait = deadline - System.currentTimeMillis ( );
            if ( wait <= 0 ) break;
            wait ( wait );
        }
        // On timeout the decision is still STARTING, and its reason "checking the device" is
        // returned, so work stays blocked.
        return decision.serving ? null : decision.reason ( );
    }

    /** The gate verdict. */
    public synchronized boolean serving ( ) {
        return decision.serving;
    }

    /** Owner rules changed: re-decide against the last sample at once,
     *  so a relaxed threshold takes effect in the same instant. Identical
     *  rules are a no-op. */
    public void setRules ( final OwnerProtections$Rules r, final long now ) {
        final OwnerProtections$Sample s;
        synchronized ( this ) {
            if ( r.equals ( rules ) ) return;
            rules = r;
            s = sample;
        }
        // With no sample yet, or when the decision stays the same, update()
        // does not notify, so the listener still learns of the new rules here.
        if ( s == null || !update ( s, now ) ) {
            GatewayService$ChangeListener l = listener;
            // Listener exceptions are swallowed so a failing listener cannot abort the rule
            // change.
            if ( l != null ) try { l.changed(this); } catch ( final RuntimeException ignored ) { }
        }
    }

    /** Feed one device sample; true when the decision changed. */
    public boolean update ( final OwnerProtections$Sample s, final long now ) {
        final OwnerProtections$Decision d;
        final boolean changed;
        synchronized ( this ) {
            sample = s;
            d = OwnerProtections.decide(rules, s, now);
            changed = !d.equals ( decision );
            decision = d;
            // Wakes backgroundWorkBlocked waiters even when the decision did not change.
            notifyAll ( );
        }
        if ( changed ) {
            // The listener runs outside the monitor, on the updating thread, after the new
            // decision is already visible.
            GatewayService$ChangeListener l = listener;
            if ( l != null ) try { l.changed(this); } catch ( final RuntimeException ignored ) { }
        }
        return changed;
    }

    /**
     * These three fields are read and written under this object's monitor in the methods above.
     */
    public OwnerProtections$Decision decision;
    public OwnerProtections$Rules rules;
    public OwnerProtections$Sample sample;
}
