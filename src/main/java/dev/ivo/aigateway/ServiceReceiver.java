/*
 * Routes broadcasts to one of two owners by kind. For a GatewayService any received broadcast
 * triggers a wake-lock re-check. For a ProtectionMonitor, screen and battery broadcasts update its
 * state first, and evaluate runs after every broadcast.
 */
package dev.ivo.aigateway;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;


/// Broadcast receiver shared by several owners, chosen by `kind`; kind 0
/// re-checks a [GatewayService]'s wake lock, any other feeds a [ProtectionMonitor].
public final class ServiceReceiver extends BroadcastReceiver {
    public final byte kind;
    public final Object owner;

    public ServiceReceiver(Object owner, byte kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0:
                // Power connected or disconnected: re-check the wake lock.
                GatewayService gatewayService = (GatewayService) this.owner;
                gatewayService.updateWakeLock();
                return;
            default:
                String action4 = intent.getAction();
                // screenOffSince records when the screen went off; a repeated SCREEN_OFF
                // overwrites it.
                if ("android.intent.action.SCREEN_OFF".equals(action4)) {
                    ((ProtectionMonitor) this.owner).screenOn = false;
                    ((ProtectionMonitor) this.owner).screenOffSince = System.currentTimeMillis();
                } else if ("android.intent.action.SCREEN_ON".equals(action4)) {
                    ((ProtectionMonitor) this.owner).screenOn = true;
                } else if ("android.intent.action.BATTERY_CHANGED".equals(action4)) {
                    ProtectionMonitor protectionMonitor = (ProtectionMonitor) this.owner;
                    // "present" and "plugged" are BatteryManager's EXTRA_PRESENT and EXTRA_PLUGGED
                    // keys; any nonzero plug type counts as plugged.
                    protectionMonitor.hasBattery = intent.getBooleanExtra("present", false);
                    protectionMonitor.plugged = intent.getIntExtra("plugged", 0) != 0;
                }
                ((ProtectionMonitor) this.owner).evaluate();
                return;
        }
    }
}
