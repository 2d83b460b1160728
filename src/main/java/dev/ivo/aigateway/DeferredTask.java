/*
 * Runs one deferred job chosen by classId, with target and arg holding that job's inputs, cast to
 * the types that case needs. Most cases hand off to a single call. Case 21 applies a recipe: it
 * marks the recipe as applying on the RecipeManager under that manager's lock, then logs and
 * records the status, then clears the mark and drops the recipe from the queue. Cases 20 and 21
 * refresh the GatewayMonitor last, so the screens show the finished state.
 */
package dev.ivo.aigateway;

import android.content.Context;
import android.os.Bundle;

import dev.ivo.aigateway.pair.PairingPayload;
import dev.ivo.aigateway.recipe.Recipe;
import dev.ivo.aigateway.recipe.RecipeApplier;
import dev.ivo.aigateway.recipe.RecipeFetcher;
import dev.ivo.aigateway.recipe.RecipeManager;
import dev.ivo.aigateway.runtime.RunResult;
import dev.ivo.aigateway.ui.GatewayMonitor;
import dev.ivo.aigateway.ui.PriceDialog;

import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background jobs by kind: 11 pairing reset (then arg runs on the main thread), 13 automatic
 * recipes on (arg hears the outcome), 17 pairing declined, 18 pairing-reset file approved, 19 a
 * timer task whose failures are logged, 20 recipe fetch, 21 recipe apply, 22 trust update, 24 the
 * price dialog's save result.
 */
public final class DeferredTask implements Runnable {
    public final Object target;
    public final Object arg;
    /**
     * Selects the case in run; target and arg must have the types that case casts them to, or run
     * throws a ClassCastException.
     */
    public final byte classId;

    public DeferredTask(Object target, Object arg, byte classId) {
        this.target = target;
        this.arg = arg;
        this.classId = classId;
    }

    @Override
    public final void run() {
        switch (this.classId) {
            case 11: {
                CoreHolder.resetPairing((Context) this.target);
                // The callback is posted only after the reset has finished on this thread, so it
                // sees the reset state.
                GatewayActions.MAIN.post((Runnable) this.arg);
                return;
            }
            case 13: {
                // Delegates to a SettingTask of kind 1 that sets autoApplyRecipes to true, with
                // arg as the consumer of the outcome.
                new SettingTask(this.target, "autoApplyRecipes", Boolean.TRUE, (Consumer) this.arg, (byte) 1).run();
                return;
            }
            case 17: {
                GatewayActions$PairHandle handle = (GatewayActions$PairHandle) this.arg;
                CoreHolder.failed((Context) this.target, "pairing with " + handle.payload.hub + " declined on screen");
                return;
            }
            case 18: {
                Context app = (Context) this.target;
                PairingPayload request = (PairingPayload) this.arg;
                CoreHolder.resetPairing(app);
                // The reset file may carry a pairing request; it is asked about on its own.
                if (request != null) GatewayActions.confirmPairing(request, 3);
                return;
            }
            case 19: {
                try {
                    ((Runnable) this.target).run();
                } catch (Throwable t) {
                    ((GatewayLog) this.arg).line("timer task failed: " + t);
                }
                return;
            }
            case 20: {
                ((RecipeFetcher) this.arg).fetch((RecipeManager) this.target);
                GatewayMonitor.get().refresh();
                return;
            }
            case 21: {
                RecipeManager manager = (RecipeManager) this.target;
                Recipe recipe = (Recipe) this.arg;
                GatewayLog env = manager.env.logs[0];
                // Both fields are set under the manager lock, so readers never see the new recipe
                // id paired with a stale step left from an earlier recipe.
                synchronized (manager) {
                    manager.applying = recipe.id;
                    manager.step = null;
                }
                String status, notes;
                try {
                    RunResult outcome = new RecipeApplier(env).apply(recipe);
                    // A null outcome counts as failed; otherwise status and notes come from the
                    // result's embedding and labels fields.
                    status = outcome == null ? "failed" : (String) outcome.embedding;
                    notes = outcome == null ? "could not build a status message" : (String) outcome.labels;
                } catch (RuntimeException e) {
                    status = "failed";
                    notes = e.toString();
                    // On an exception the failure also goes out as a recipeStatus message through
                    // env, which queues it in the manager's outbox when no link accepts it.
                    try {
                        env.send(new JSONObject().put("type", "recipeStatus").put("recipe", recipe.id)
                                .put("version", recipe.version).put("status", status).put("notes", notes).toString());
                    } catch (JSONException oom) {
                        Fail.unchecked(oom);
                    }
                }
                // Null or empty notes leave only the status, e.g. "recipe r: failed" instead of
                // "recipe r: failed: notes".
                CoreHolder.log((Context) env.primary).line("recipe " + recipe.ref() + ": " + status
                        + (notes == null || notes.isEmpty() ? "" : ": " + notes));
                // The status is recorded with the current time whether the apply worked or failed.
                manager.store.record(recipe.version, System.currentTimeMillis(), recipe.id, status, notes);
                // The mark is cleared and the recipe leaves the queue only after its record is
                // stored.
                synchronized (manager) {
                    manager.applying = null;
                    manager.step = null;
                    manager.queued.remove(recipe.id);
                }
                GatewayMonitor.get().refresh();
                return;
            }
            case 22: {
                ((TrustHandler) this.target).handle((String) this.arg);
                return;
            }
            // Covers kind 24 and any other classId not matched above.
            default: {
                PriceDialog dialog = (PriceDialog) this.target;
                dialog.getParentFragmentManager().setFragmentResult("price-saved", (Bundle) this.arg);
                dialog.dismiss();
                return;
            }
        }
    }
}
