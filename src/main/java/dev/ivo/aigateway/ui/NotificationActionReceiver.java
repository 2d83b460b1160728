/*
 * Switches serving off when the notification's pause action arrives; broadcasts with any other
 * action are ignored.
 */
package dev.ivo.aigateway.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dev.ivo.aigateway.GatewayActions;

/** The serving notification's "Pause" action: stop serving from the tray. */
public final class NotificationActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("dev.ivo.aigateway.action.PAUSE_SERVING".equals(intent.getAction())) {
            GatewayActions.setServing(context, false);
        }
    }
}
