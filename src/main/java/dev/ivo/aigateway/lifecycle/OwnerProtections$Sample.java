/*
 * Immutable snapshot of device state fed to OwnerProtections.decide: battery and plug, screen
 * state and when it went off, thermal status and metered network.
 */
package dev.ivo.aigateway.lifecycle;

/** Everything the gate observes about the device, one sample. */
public final class OwnerProtections$Sample {
    public final boolean hasBattery, plugged, screenOn, metered;
    /**
     * Compared against THERMAL indexes; values above the table are allowed.
     */
    public final int thermal;
    /** When the screen last turned off (epoch ms); ignored while screenOn. */
    public final long screenOffSinceMs;

    public OwnerProtections$Sample( boolean hasBattery, boolean plugged, boolean screenOn,
            long screenOffSinceMs, int thermal, boolean metered )
    {
        this.hasBattery = hasBattery;
        this.plugged = plugged;
        this.screenOn = screenOn;
        this.screenOffSinceMs = screenOffSinceMs;
        this.thermal = thermal;
        this.metered = metered;
    }
}
