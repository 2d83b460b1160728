/*
 * Does one maintenance step chosen by kind when run, as GatewayActions queues it on IO. The steps
 * are: re-offer hub-offered publisher keys and then try key recovery, hand a recipe fetch to the
 * recipe worker, record a declined reset file as a failure, or restart the gateway service.
 */
package dev.ivo.aigateway;

import android.content.Context;
import android.content.Intent;

import dev.ivo.aigateway.pair.HubPin;
import dev.ivo.aigateway.pair.OfferedPublisherKeys$Entry;
import dev.ivo.aigateway.recipe.RecipeFetcher;
import dev.ivo.aigateway.recipe.RecipeManager;
import dev.ivo.aigateway.ui.GatewayMonitor;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;


import org.json.JSONArray;

public final class GatewayActions$Maintenance implements Runnable {
    /**
     * Only OFFERED_KEYS, RECIPE_FETCH and RESET_DECLINED have their own cases. APP_LOCALES,
     * PROFILE_LATER, PROFILE and RESTART_SERVICE all restart the service.
     */
    final static byte OFFERED_KEYS = 0, APP_LOCALES = 1, PROFILE_LATER = 2, PROFILE = 3, RECIPE_FETCH = 4, RESET_DECLINED = 5, RESTART_SERVICE = 6;
    public final byte kind;
    public final Context context;

    public GatewayActions$Maintenance(Context context, byte kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public void run() {
        Context c = context;
        switch (kind) {
            case OFFERED_KEYS: {
                try {
                    // A headless gateway skips the re-offer, and this break also skips the monitor
                    // refresh below.
                    if (CoreHolder.headless(c, null)) break;
                    MatcherMatchResult store = CoreHolder.store(c);
                    HubPin pin = HubPin.fromJson(CoreHolder.vault(c).pin());
                    store.bindTo(pin != null ? pin.pairOrigin : null);
                    ArrayList hubKeys = CoreHolder.trusted(c);
                    // Offered keys are pruned against the trusted hub keys before the re-offer
                    // list is built from the store and the already queued key ids.
                    store.prune(hubKeys);
                    JSONArray ready = new JSONArray();
                    for (Object offer : store.toReoffer(hubKeys, GatewayActions.queuedKeyIds()))
                        ready.put(((OfferedPublisherKeys$Entry) offer).key());
                    if (ready.length() > 0) {
                        CoreHolder.log(c).line("pairing: " + ready.length()
                                + " publisher key(s) offered by the hub still wait for confirmation");
                        GatewayActions.confirmKeys(ready);
                    }
                    // Recovery runs with byHand false, so it asks the hub only when nothing is
                    // trusted or offered and no automatic attempt has been answered.
                    GatewayActions.recoverPublisherKeys(c, false, hubKeys);
                } catch (Exception e) {
                    CoreHolder.log(c).line("pairing: cannot re-offer publisher keys: " + e.getMessage());
                }
                GatewayMonitor.get().refresh();
                break;
            }
            case RECIPE_FETCH: {
                RecipeManager manager = CoreHolder.recipes(c);
                RecipeFetcher fetcher = manager.fetcher;
                if (fetcher != null) {
                    try {
                        manager.worker.execute(new DeferredTask(manager, fetcher, (byte) 20));
                    } catch (RejectedExecutionException e) {
                        // The worker no longer takes work: nothing to fetch with.
                    }
                }
                break;
            }
            case RESET_DECLINED:
                CoreHolder.failed(c, "pairing-reset file declined on screen");
                break;
            default: {
                String status = GatewayService.status;
                Intent intent = new Intent(c, GatewayService.class);
                // Stopping first turns the start into a restart of a running service.
                c.stopService(intent);
                c.startForegroundService(intent);
                break;
            }
        }
    }
}
