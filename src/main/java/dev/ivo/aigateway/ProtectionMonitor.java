package dev.ivo.aigateway;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.PowerManager;

import dev.ivo.aigateway.lifecycle.OwnerProtections$Rules;
import dev.ivo.aigateway.lifecycle.OwnerProtections$Sample;
import dev.ivo.aigateway.lifecycle.ProtectionGate;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Samples what the owner's protections look at (battery and charging, screen on/off and since
 * when, thermal status, metered network) and feeds each sample to a {@link ProtectionGate}, with
 * the rules saved in prefs "protections"/"rules". A 30 s tick re-evaluates, so a screen-off
 * wait ends on time.
 */
public final class ProtectionMonitor {

    /** The gate's starting rules, for keys the saved rules lack. */
    static final OwnerProtections$Rules DEFAULTS = new OwnerProtections$Rules(true, true, 5, 2, false);

    public final Context app;
    public final ProtectionGate gate;
    public final ScheduledExecutorService tick = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "protections");
        t.setDaemon(true);
        return t;
    });
    public final ServiceReceiver receiver = new ServiceReceiver(this, (byte) 1);
    public final NetCallback net = new NetCallback(this, (byte) 2);
    public final PowerManager pm;
    public final ConnectivityManager cm;
    public final PowerManager.OnThermalStatusChangedListener thermal = status -> {
        this.thermalStatus = status;
        evaluate();
    };

    public volatile boolean screenOn = true;
    public volatile long screenOffSince;
    public volatile boolean hasBattery;
    public volatile boolean plugged;
    public volatile boolean metered;
    public volatile int thermalStatus;

    public ProtectionMonitor(Context context, ProtectionGate gate) {
        this.app = context.getApplicationContext();
        this.gate = gate;
        this.pm = app.getSystemService(PowerManager.class);
        this.cm = app.getSystemService(ConnectivityManager.class);
    }

    /** The owner's saved rules, or the defaults. */
    public static OwnerProtections$Rules rules(Context context) {
        String saved = context.getApplicationContext().getSharedPreferences("protections", 0).getString("rules", null);
        if (saved == null) return DEFAULTS;
        try {
            return OwnerProtections$Rules.fromJson(new JSONObject(saved), DEFAULTS);
        } catch (JSONException e) {
            return DEFAULTS;
        }
    }

    /** Takes the first readings, registers for changes and feeds the first sample. */
    public void start() {
        gate.setRules(rules(app), System.currentTimeMillis());
        if (pm != null) {
            screenOn = pm.isInteractive();
            thermalStatus = pm.getCurrentThermalStatus();
            pm.addThermalStatusListener(thermal);
        }
        if (!screenOn) screenOffSince = System.currentTimeMillis();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // The battery intent is sticky: registering returns the current state, taken in at once.
        Intent battery = app.registerReceiver(receiver, filter);
        if (battery != null) receiver.onReceive(app, battery);
        if (cm != null) cm.registerDefaultNetworkCallback(net);
        tick.scheduleWithFixedDelay(this::evaluate, 30, 30, TimeUnit.SECONDS);
        evaluate();
    }

    /** Feeds the current readings to the gate. */
    public void evaluate() {
        gate.update(new OwnerProtections$Sample(hasBattery, plugged, screenOn, screenOffSince, thermalStatus, metered),
                System.currentTimeMillis());
    }
}
