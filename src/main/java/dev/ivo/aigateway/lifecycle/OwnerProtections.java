/*
 * Turns one device sample and the owner's rules into a serve-or-pause verdict with human-readable
 * reasons, and renders rules plus verdict as JSON. decide adds one reason per failed rule in a
 * fixed order, and the device serves only when that list stays empty. protocolJson uses its own
 * key names, separate from the shape Rules.json writes.
 */
package dev.ivo.aigateway.lifecycle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *   The owner's protection rules decide WHEN this phone may serve (charging /
 *   screen off long enough / not too warm / not on a metered network) so the
 *   owner's device is not drained by serving.
 */
public abstract class OwnerProtections {

    /**
     * THERMAL has to keep the order of PowerManager.THERMAL_STATUS_*
     * (none < shutdown) because the gate compares ordinals.
     */
    public static final String[] THERMAL =
      { "none", "light", "moderate", "severe", "critical", "emergency", "shutdown" };

    /** The idle-minute choices offered to the owner. */
    public static final int[] IDLE_CHOICES = { 0, 1, 5, 10, 15, 30, 60 };

    /**
     * Evaluates the rules against one sample at {@code now} (epoch ms).
     */
    public static OwnerProtections$Decision decide(final OwnerProtections$Rules rules,
                                                   final OwnerProtections$Sample sample, long now) {
        final ArrayList<String> reasons = new ArrayList<>();

        // A device that reports no battery is never blocked by the charging rule.
        if ( rules.requireCharging && sample.hasBattery && !sample.plugged )
            reasons.add("on battery");

        if ( rules.pauseAtThermal > 0
            && sample.thermal >= rules.pauseAtThermal)
        {
            // The status may run past the table, so only the displayed index is clamped: status 9
            // prints as "shutdown", while the comparison above uses the raw value.
            final int i = Math.min(sample.thermal, THERMAL.length - 1);
            reasons.add("device is warm (thermal status " + THERMAL[ i] + ")");
        }

        if (!rules.allowMetered && sample.metered)
            reasons.add("on mobile or metered data");

        // The clock: only a screen that stayed OFF for the full idle window
        // opens it. No long overflow: idleMinutes tops out at 1440, and
        // 1440 * 60s * 1000ms is far below Long.MAX_VALUE.
        long resumeAt = 0;
        if ( rules.requireScreenOff )
        {
            if (sample.screenOn)
                reasons.add("screen on");
            else {
                // With the screen off since 1,000,000 ms and 5 idle minutes, resumeAt is
                // 1,300,000; at now 1,200,000 the screen reason is added, and at 1,300,000 or
                // later the rule passes and resumeAt resets to 0.
                resumeAt = sample.screenOffSinceMs + rules.idleMinutes * 60000L;
                if ( now < resumeAt )
                    reasons.add("screen off for less than " + rules.idleMinutes + " min");
                else resumeAt = 0;
            }
        }

        // When serving, resumeAt is already 0, so the stored instant is nonzero only when the
        // screen clock is the single reason; on battery plus the screen clock gives 0.
        final boolean serving = reasons.isEmpty();
        // The resume estimate is only one number. Several simultaneous
        // reasons make it misleading, so the instant is kept only when the
        // sole reason IS the screen clock.
        return new OwnerProtections$Decision( serving,
                             reasons,
                ( serving || (reasons.size() == 1 && resumeAt != 0 )) ? resumeAt : 0 );
    }

    /**
     * The rules and a decision as one JSON object; idleMinutes is 0 when the
     * screen-off rule is unused and maxThermal is omitted when unused.
     */
    public static JSONObject protocolJson(final OwnerProtections$Rules rules,
                                          final OwnerProtections$Decision decision) {
        try {
            // requireIdle and screenOff both carry requireScreenOff.
            final JSONObject json = new JSONObject ( )
                    .put ( "requireCharging", rules.requireCharging )
                    .put ( "requireIdle", rules.requireScreenOff )
                    .put ( "idleMinutes", rules.requireScreenOff ? rules.idleMinutes : 0 )
                    .put ( "screenOff", rules.requireScreenOff )
                    .put ( "allowMetered", rules.allowMetered )
                    .put ( "serving", decision.serving );
            if ( rules.pauseAtThermal > 0 )
                json.put ( "maxThermal", THERMAL[ rules.pauseAtThermal ] );
            if ( !decision.serving )
                json.put ( "reason", decision.reason ( ) );
            return json;
        } catch ( final JSONException error ) {
            throw new RuntimeException(error);
        }
    }
}
