/*
 * Applies one gateway.conf change: it builds the edit from the current file text, writes the file,
 * logs the change and reloads the core, then posts the outcome to the main handler. run() never
 * reads classId, so every instance behaves as kind 1.
 */
package dev.ivo.aigateway;

import android.content.Context;

import dev.ivo.aigateway.config.ConfigEdits;

import java.util.function.Consumer;

/**
 * Kind 1: sets one gateway.conf key, writes the file and reloads the core; {@code after} then gets
 * null or the error message on the main thread.
 */
public final class SettingTask implements Runnable {
    public final Object app;
    public final Object key;
    public final Object value;
    public final Object after;
    public final byte classId;

    public SettingTask(Object app, Object key, Object value, Object after, byte classId) {
        this.app = app;
        this.key = key;
        this.value = value;
        this.after = after;
        this.classId = classId;
    }

    @Override
    public final void run() {
        Context app = (Context) this.app;
        String key = (String) this.key;
        Consumer after = (Consumer) this.after;
        String error = null;
        try {
            // An exception at any step skips the steps after it. One thrown by reload comes after
            // the file has already been written.
            ConfigEdits.Edit edit = ConfigEdits.set(CoreHolder.readConf(app), key, this.value, CoreHolder.vault(app).get());
            TrustHandler.write(CoreHolder.confFile(app), edit.json());
            CoreHolder.log(app).line("settings: " + key + " set to " + this.value);
            CoreHolder.reload(app);
        } catch (Exception e) {
            // Falls back to the exception's class name, so a failure never reaches after as null,
            // which would read as success.
            error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            CoreHolder.log(app).line("settings: " + key + " not changed: " + error);
        }
        // after is optional. When it is given, the error or null is delivered through
        // GatewayActions.MAIN.
        if (after != null) GatewayActions.MAIN.post(new GatewayActions$ConsumerTask(after, error, (byte) 0));
    }
}
