package dev.ivo.aigateway;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.view.menu.BaseMenuWrapper;
import androidx.work.Logger$LogcatLogger;
import androidx.work.impl.constraints.trackers.BatteryChargingTrackerKt;
import androidx.work.impl.constraints.trackers.BatteryNotLowTracker;
import androidx.work.impl.constraints.trackers.BatteryNotLowTrackerKt;
import androidx.work.impl.constraints.trackers.StorageNotLowTrackerKt;

import com.google.android.play.core.assetpacks.bc;
import com.google.zxing.client.android.InactivityTimer;

/// Broadcast receiver shared by several owners, chosen by `kind`; kind 0
/// re-checks a [GatewayService]'s wake lock.
public final class ServiceReceiver extends BroadcastReceiver {
    /**
     * Selects the owner type; `owner` is cast per kind below.
     */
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
            case 1:
                ((BaseMenuWrapper) this.owner).onChange();
                return;
            case 2:
                BatteryNotLowTracker constraintTracker = (BatteryNotLowTracker) this.owner;
                // Kind 2 is split again by the tracker's class id: 0 battery low/okay, 1 charging,
                // any other storage.
                switch (constraintTracker.$r8$classId) {
                    case 0:
                        if (intent.getAction() != null) {
                            Logger$LogcatLogger.get().debug(BatteryNotLowTrackerKt.TAG, "Received " + intent.getAction());
                            String action = intent.getAction();
                            if (action != null) {
                                int hashCode = action.hashCode();
                                // The hash is only compared first; equals() decides, and a
                                // matching hash alone sets nothing.
                                if (hashCode != -1980154005) {
                                    if (hashCode == 490310653 && action.equals("android.intent.action.BATTERY_LOW")) {
                                        constraintTracker.setState(Boolean.FALSE);
                                        return;
                                    }
                                    return;
                                }
                                if (action.equals("android.intent.action.BATTERY_OKAY")) {
                                    constraintTracker.setState(Boolean.TRUE);
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        return;
                    case 1:
                        String action2 = intent.getAction();
                        if (action2 != null) {
                            Logger$LogcatLogger.get().debug(BatteryChargingTrackerKt.TAG, "Received ".concat(action2));
                            switch (action2) {
                                // Charging and power-connected actions both report true; the two
                                // "dis-" actions report false.
                                case "android.intent.action.ACTION_POWER_CONNECTED":
                                    constraintTracker.setState(Boolean.TRUE);
                                    return;
                                case "android.intent.action.ACTION_POWER_DISCONNECTED":
                                    constraintTracker.setState(Boolean.FALSE);
                                    return;
                                case "android.os.action.CHARGING":
                                    constraintTracker.setState(Boolean.TRUE);
                                    return;
                                case "android.os.action.DISCHARGING":
                                    constraintTracker.setState(Boolean.FALSE);
                                    return;
                                default:
                                    return;
                            }
                        }
                        return;
                    default:
                        if (intent.getAction() != null) {
                            Logger$LogcatLogger.get().debug(StorageNotLowTrackerKt.TAG, "Received " + intent.getAction());
                            String action3 = intent.getAction();
                            if (action3 != null) {
                                int hashCode2 = action3.hashCode();
                                // As above, equals() confirms the action after the hash check.
                                if (hashCode2 != -1181163412) {
                                    if (hashCode2 == -730838620 && action3.equals("android.intent.action.DEVICE_STORAGE_OK")) {
                                        constraintTracker.setState(Boolean.TRUE);
                                        return;
                                    }
                                    return;
                                }
                                if (action3.equals("android.intent.action.DEVICE_STORAGE_LOW")) {
                                    constraintTracker.setState(Boolean.FALSE);
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        return;
                }
            case 3:
                ((bc) this.owner).c(intent);
                return;
            case 4:
                if ("android.intent.action.BATTERY_CHANGED".equals(intent.getAction())) {
                    // A missing "plugged" extra reads -1 and counts as unplugged, like 0.
                    boolean z = intent.getIntExtra("plugged", -1) <= 0;
                    ((InactivityTimer) this.owner).handler.post(new GatewayActionsTask(this, z, (byte) 2));
                    return;
                }
                return;
            default:
                // ProtectionMonitor: any action, including ones not matched below, ends in
                // evaluate().
                String action4 = intent.getAction();
                if ("android.intent.action.SCREEN_OFF".equals(action4)) {
                    ((ProtectionMonitor) this.owner).screenOn = false;
                    ((ProtectionMonitor) this.owner).screenOffSince = System.currentTimeMillis();
                } else if ("android.intent.action.SCREEN_ON".equals(action4)) {
                    ((ProtectionMonitor) this.owner).screenOn = true;
                } else if ("android.intent.action.BATTERY_CHANGED".equals(action4)) {
                    ProtectionMonitor protectionMonitor = (ProtectionMonitor) this.owner;
                    // A missing "present" extra counts as no battery.
                    protectionMonitor.hasBattery = intent.getBooleanExtra("present", false);
                    protectionMonitor.plugged = intent.getIntExtra("plugged", 0) != 0;
                }
                ((ProtectionMonitor) this.owner).evaluate();
                return;
        }
    }
}
