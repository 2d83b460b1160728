/*
 * Runs a delayed fetch only if, under the manager's lock, its connection is still the latest and
 * no recipe list has been pushed since.
 */
package dev.ivo.aigateway.recipe;

import dev.ivo.aigateway.DeferredTask;

import java.util.concurrent.RejectedExecutionException;

final class FetchRetryTask implements Runnable {
    private final RecipeManager manager;
    private final long welcomeId;

    FetchRetryTask(RecipeManager manager, long welcomeId) { this.manager = manager; this.welcomeId = welcomeId; }

    @Override public void run() {
        synchronized (manager) {
            if (manager.welcomes != welcomeId || manager.pushes > 0) return; // a newer welcome or a push already happened
        }
        // The volatile fetcher is read once so the null check and the submitted task use the same
        // instance.
        RecipeFetcher currentFetcher = manager.fetcher;
        if (currentFetcher != null)
            try { manager.worker.execute(new DeferredTask(manager, currentFetcher, (byte) 20)); }
            catch (RejectedExecutionException ignored) { }
    }
}
