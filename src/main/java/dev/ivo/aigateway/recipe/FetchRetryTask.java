package dev.ivo.aigateway.recipe;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;
import androidx.work.impl.Processor$$ExternalSyntheticLambda2;

import java.util.concurrent.RejectedExecutionException;

/**
 * Fetches the recipe list after a welcome, unless the hub has already pushed or a newer welcome
 * has superseded this one.
 */
final class FetchRetryTask implements Runnable {
    private final RecipeManager manager;
    private final long welcomeId;

    FetchRetryTask(RecipeManager manager, long welcomeId) { this.manager = manager; this.welcomeId = welcomeId; }

    @Override public void run() {
        synchronized (manager) {
            if (manager.welcomes != welcomeId || manager.pushes > 0) return; // a newer welcome or a push already happened
        }
        // The volatile fetcher is read once, and the fetch runs as its own task on the worker.
        DifferentialMotionFlingController$$ExternalSyntheticLambda0 currentFetcher = manager.fetcher;
        if (currentFetcher != null)
            try { manager.worker.execute(new Processor$$ExternalSyntheticLambda2(manager, currentFetcher, (byte) 20)); }
            catch (RejectedExecutionException ignored) { }
    }
}
