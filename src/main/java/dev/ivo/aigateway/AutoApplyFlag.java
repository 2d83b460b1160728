package dev.ivo.aigateway;

import android.content.Context;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

/** Whether matching recipes apply by themselves: the running core's autoApplyRecipes, else gateway.conf's. */
public final class AutoApplyFlag implements BooleanSupplier {
    public final Context app;

    public AutoApplyFlag(Context app) {
        this.app = app;
    }

    @Override
    public boolean getAsBoolean() {
        GatewayCore core = CoreHolder.current();
        if (core != null) return core.config.autoApplyRecipes;
        try {
            return new JSONObject(CoreHolder.readConf(app)).optBoolean("autoApplyRecipes", false);
        } catch (IOException | JSONException e) {
            // No readable config: nothing applies by itself.
            return false;
        }
    }
}
