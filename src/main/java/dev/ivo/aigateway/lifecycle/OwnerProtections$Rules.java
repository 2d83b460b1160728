/*
 * Immutable, normalised owner rules with a JSON round trip. The constructor clamps every value,
 * and fromJson goes through it too, so each instance holds in-range values wherever it came from.
 * Equality over all five fields lets ProtectionGate skip rule updates that change nothing.
 */
package dev.ivo.aigateway.lifecycle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *   The owner's protection rules, as chosen in the owner's options.
 */
public final class OwnerProtections$Rules {
    public final boolean requireCharging, requireScreenOff, allowMetered;
    public final int idleMinutes;

    /** 0 = the thermal throttle is not used, otherwise pause once the
     *  thermal status reaches this value from THERMAL. */
    public final int pauseAtThermal;

    /**
     * @param requireCharging when true a device with a battery serves only
     *                        while plugged in.
     * @param requireScreenOff when true the device serves only after its
     *                         screen has been off for idleMinutes.
     * @param idleMinutes minutes the screen has to stay off before serving,
     *                    clamped to 0..1440.
     * @param pauseAtThermal the thermal status (index into THERMAL) at which
     *                       serving pauses; 0 or less disables it.
     * @param allowMetered if false the device does not serve while on a
     *                     metered network.
     */
    public OwnerProtections$Rules (final boolean requireCharging,
                  boolean requireScreenOff,
                  int idleMinutes, int pauseAtThermal,
                  boolean allowMetered )
    {
        this.requireCharging = requireCharging;
        this.requireScreenOff = requireScreenOff;
        // Clamped to 0..1440: 2000 becomes 1440 and -5 becomes 0.
        this.idleMinutes = Math.max(0, Math.min(24 * 60, idleMinutes));
        // Clamped to 0..6, the last THERMAL index: 9 becomes 6, and any value of 0 or below
        // becomes 0, meaning off.
        this.pauseAtThermal = pauseAtThermal > 0 ? Math.min(pauseAtThermal,
                OwnerProtections.THERMAL.length - 1) : 0;
        this.allowMetered = allowMetered;
    }

    /** The rules as JSON, in the shape fromJson() reads back; equal rules
     *  serialize equally. */
    public JSONObject json ( ) {
        try {
            // Keys match exactly the names fromJson reads, unlike OwnerProtections.protocolJson.
            return new JSONObject ( )
                    .put ( "requireCharging", requireCharging )
                    .put ( "requireScreenOff", requireScreenOff )
                    .put ( "idleMinutes", idleMinutes )
                    .put ( "pauseAtThermal", pauseAtThermal )
                    .put ( "allowMetered", allowMetered );
        } catch ( final JSONException error ) {
            // The checked JSONException is rethrown unchecked so callers need no handler.
            throw new RuntimeException(error);
        }
    }

    /**
     * Create the rules from their JSON description
     * @param json is the JSON that describes the rules
     * @param fallback supplies each value the JSON lacks
     * @return the matching Rules Object
     */
    public static OwnerProtections$Rules fromJson(final JSONObject json, final OwnerProtections$Rules fallback) {
        // Each missing or wrongly typed key takes the fallback's value, so fallback must be
        // non-null. Given {"idleMinutes":5000}, the result gets 1440 from the clamp and every
        // other field from fallback.
        return new OwnerProtections$Rules(
                json.optBoolean("requireCharging", fallback.requireCharging),
                json.optBoolean("requireScreenOff", fallback.requireScreenOff),
                json.optInt("idleMinutes", fallback.idleMinutes),
                json.optInt("pauseAtThermal", fallback.pauseAtThermal),
                json.optBoolean("allowMetered", fallback.allowMetered) );
    }

    @Override
    public boolean equals ( Object o ) {
        if ( !(o instanceof OwnerProtections$Rules r) ) return false;
        // Because the constructor normalises first, rules built from different raw inputs that
        // clamp alike, such as idle 2000 and 1440, are equal.
        return r.requireCharging == requireCharging && r.requireScreenOff == requireScreenOff
                && r.idleMinutes == idleMinutes && r.pauseAtThermal == pauseAtThermal
                && r.allowMetered == allowMetered;
    }

    @Override
    public int hashCode ( ) {
        // Consistent with equals(): equal rules serialize to the same JSON.
        return json ( ).toString ( ).hashCode ( );
    }
}
