/*
 * Checks that OwnerProtections.decide, with these rules, stops serving for "on battery" when the
 * sample's second field is false and serves when it is true, at the same time of 1000.
 */
package dev.ivo.aigateway.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OwnerProtectionsTest {

    @Test
    public void chargingRulePausesOnBatteryAndServesWhenPluggedIn() {
        OwnerProtections$Rules rules = new OwnerProtections$Rules(true, false, 0, 0, true);
        OwnerProtections$Decision onBattery =
            OwnerProtections.decide(rules, new OwnerProtections$Sample(true, false, true, 0L, 0, false), 1000L);
        assertFalse(onBattery.serving);
        assertEquals("on battery", onBattery.reason());
        // Only the second Sample field differs from the battery case.
        OwnerProtections$Decision charging =
            OwnerProtections.decide(rules, new OwnerProtections$Sample(true, true, true, 0L, 0, false), 1000L);
        assertTrue(charging.serving);
    }
}
