/*
 * Acts on an id when run: IGNORE stores the owner's refusal of a publisher key and logs it, and
 * any other kind looks up the recipe with that id and queues it. Both branches end with a monitor
 * refresh.
 */
package dev.ivo.aigateway;

import android.content.Context;

import dev.ivo.aigateway.recipe.Recipe;
import dev.ivo.aigateway.recipe.RecipeManager;
import dev.ivo.aigateway.ui.GatewayMonitor;

/** Publisher-key and recipe work for the IO thread. */
public final class GatewayActions$KeyTask implements Runnable {
    public final byte kind;
    public final Context context;
    public final String id;

    public GatewayActions$KeyTask(Context context, String id, byte kind) {
        this.kind = kind;
        this.context = context;
        this.id = id;
    }

    /**
     * Any kind other than IGNORE reaches the default branch, so ENQUEUE_RECIPE is never matched by
     * its value.
     */
    public static final byte IGNORE = 0, ENQUEUE_RECIPE = 1;

    @Override public void run() {
        switch(kind) {
            case IGNORE: {
                Context c = context;
                String keyId = id;
                CoreHolder.store(c).answered(keyId, Boolean.FALSE);
                CoreHolder.log(c).line("pairing: publisher key " + keyId
                        + " ignored on screen (review it in Settings)");
                GatewayMonitor.get().refresh();
                return;
            }
            default: {
                Context c = context;
                String recipeId = id;
                RecipeManager recipes = CoreHolder.recipes(c);
                Recipe recipe = null;
                // The entries are scanned under the manager's lock, and enqueue runs after the
                // lock is released. If several entries share the id, the last one wins. No match
                // queues nothing.
                synchronized (recipes) {
                    for (Object o : recipes.entries) {
                        RecipeManager.Entry entry = (RecipeManager.Entry) o;
                        if (entry.recipe.id.equals(recipeId)) recipe = entry.recipe;
                    }
                }
                if (recipe != null) recipes.enqueue(recipe);
                GatewayMonitor.get().refresh();
                return;
            }
        }
    }
}
