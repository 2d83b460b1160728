package dev.ivo.aigateway;

import android.content.Context;

import dev.ivo.aigateway.config.ConfigEdits;

import java.util.function.Consumer;

/**
 * Kind 1: sets one gateway.conf key, writes the file and reloads the core; {@code after} then gets
 * null or the error message on the main thread.
 */
public final /* synthetic */ class SettingTask implements Runnable {
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;
    public final /* synthetic */ Object f$2;
    public final /* synthetic */ Object f$3;
    public final /* synthetic */ byte $r8$classId;

    public /* synthetic */ SettingTask(Object app, Object key, Object value, Object after, byte classId) {
        this.f$0 = app;
        this.f$1 = key;
        this.f$2 = value;
        this.f$3 = after;
        this.$r8$classId = classId;
    }

    @Override
    public final void run() {
        Context app = (Context) this.f$0;
        String key = (String) this.f$1;
        Consumer after = (Consumer) this.f$3;
        String error = null;
        try {
            ConfigEdits.Edit edit = ConfigEdits.set(CoreHolder.readConf(app), key, this.f$2, CoreHolder.vault(app).get());
            TrustHandler.write(CoreHolder.confFile(app), edit.json());
            CoreHolder.log(app).line("settings: " + key + " set to " + this.f$2);
            CoreHolder.reload(app);
        } catch (Exception e) {
            error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            CoreHolder.log(app).line("settings: " + key + " not changed: " + error);
        }
        if (after != null) GatewayActions.MAIN.post(new GatewayActions$ConsumerTask(after, error, (byte) 0));
    }
}
