package dev.ivo.aigateway;

import android.content.Context;
import android.os.Bundle;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;

import dev.ivo.aigateway.pair.PairingPayload;
import dev.ivo.aigateway.recipe.Recipe;
import dev.ivo.aigateway.recipe.RecipeApplier;
import dev.ivo.aigateway.recipe.RecipeManager;
import dev.ivo.aigateway.runtime.RunResult;
import dev.ivo.aigateway.ui.GatewayMonitor;
import dev.ivo.aigateway.ui.PriceDialog;

import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background jobs by kind: 11 pairing reset (then f$1 runs on the main thread), 13 automatic
 * recipes on (f$1 hears the outcome), 17 pairing declined, 18 pairing-reset file approved, 19 a
 * timer task whose failures are logged, 20 recipe fetch, 21 recipe apply, 22 trust update, 24 the
 * price dialog's save result.
 */
public final /* synthetic */ class DeferredTask implements Runnable {
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;
    public final /* synthetic */ byte $r8$classId;

    public /* synthetic */ DeferredTask(Object a, Object b, byte classId) {
        this.f$0 = a;
        this.f$1 = b;
        this.$r8$classId = classId;
    }

    @Override
    public final void run() {
        switch (this.$r8$classId) {
            case 11: {
                CoreHolder.resetPairing((Context) this.f$0);
                GatewayActions.MAIN.post((Runnable) this.f$1);
                return;
            }
            case 13: {
                new SettingTask(this.f$0, "autoApplyRecipes", Boolean.TRUE, (Consumer) this.f$1, (byte) 1).run();
                return;
            }
            case 17: {
                GatewayActions$PairHandle handle = (GatewayActions$PairHandle) this.f$1;
                CoreHolder.failed((Context) this.f$0, "pairing with " + handle.payload.hub + " declined on screen");
                return;
            }
            case 18: {
                Context app = (Context) this.f$0;
                PairingPayload request = (PairingPayload) this.f$1;
                CoreHolder.resetPairing(app);
                // The reset file may carry a pairing request; it is asked about on its own.
                if (request != null) GatewayActions.confirmPairing(request, 3);
                return;
            }
            case 19: {
                try {
                    ((Runnable) this.f$0).run();
                } catch (Throwable t) {
                    ((GatewayLog) this.f$1).line("timer task failed: " + t);
                }
                return;
            }
            case 20: {
                ((DifferentialMotionFlingController$$ExternalSyntheticLambda0) this.f$1).fetch((RecipeManager) this.f$0);
                GatewayMonitor.get().refresh();
                return;
            }
            case 21: {
                RecipeManager manager = (RecipeManager) this.f$0;
                Recipe recipe = (Recipe) this.f$1;
                GatewayLog env = ((GatewayLog[]) manager.env.logs)[0];
                synchronized (manager) {
                    manager.applying = recipe.id;
                    manager.step = null;
                }
                String status, notes;
                try {
                    RunResult outcome = new RecipeApplier(env).apply(recipe);
                    status = outcome == null ? "failed" : (String) outcome.embedding;
                    notes = outcome == null ? "could not build a status message" : (String) outcome.labels;
                } catch (RuntimeException e) {
                    status = "failed";
                    notes = e.toString();
                    try {
                        env.send(new JSONObject().put("type", "recipeStatus").put("recipe", recipe.id)
                                .put("version", recipe.version).put("status", status).put("notes", notes).toString());
                    } catch (JSONException oom) {
                        DifferentialMotionFlingController$$ExternalSyntheticLambda0.m(oom);
                    }
                }
                CoreHolder.log((Context) env.primary).line("recipe " + recipe.ref() + ": " + status
                        + (notes == null || notes.isEmpty() ? "" : ": " + notes));
                manager.store.record(recipe.version, System.currentTimeMillis(), recipe.id, status, notes);
                synchronized (manager) {
                    manager.applying = null;
                    manager.step = null;
                    manager.queued.remove(recipe.id);
                }
                GatewayMonitor.get().refresh();
                return;
            }
            case 22: {
                ((TrustHandler) this.f$0).handle((String) this.f$1);
                return;
            }
            default: {
                PriceDialog dialog = (PriceDialog) this.f$0;
                dialog.getParentFragmentManager().setFragmentResult("price-saved", (Bundle) this.f$1);
                dialog.dismiss();
                return;
            }
        }
    }
}
