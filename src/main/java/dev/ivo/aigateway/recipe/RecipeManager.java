/*
 * Tracks the hub connection and recipe traffic, guarded by the manager's own lock. A pushed list
 * goes through offer, which parses it, rebuilds the entries and invalid snapshot, and picks
 * fitting recipes whose version has no stored outcome. enqueue then removes duplicates by id and
 * hands each recipe to the worker. welcomed stores a new link, counts the connection, drains the
 * outbox in order and schedules a FetchRetryTask, which fetches only if no newer welcome or push
 * has happened by then; the welcomes and pushes counters are the state shared with that task.
 */
package dev.ivo.aigateway.recipe;

import dev.ivo.aigateway.AutoApplyFlag;
import dev.ivo.aigateway.DeferredTask;
import dev.ivo.aigateway.GatewayLog;
import dev.ivo.aigateway.ManagerListener;
import dev.ivo.aigateway.MatcherMatchResult;
import dev.ivo.aigateway.RecipeEnv;
import dev.ivo.aigateway.TrustHandler;
import dev.ivo.aigateway.node.HubLink;
import dev.ivo.aigateway.trust.CanonicalJson;
import dev.ivo.aigateway.trust.Ed25519;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Receives recipe lists and trust messages from the link, reconciles the recipes against this device and
    queues the ones to apply. fetcher/trustHandler are read from other threads, so they are volatile. */
public final class RecipeManager {
    public final MatcherMatchResult store;
    public final RecipeEnv env;
    public final AutoApplyFlag autoApply;
    public final ScheduledExecutorService worker;

    // reconciled snapshot, rebuilt on every pushed list
    public final ArrayList<Entry> entries = new ArrayList<>();
    public final ArrayList<String> invalid = new ArrayList<>();
    /**
     * Ids already handed to the worker; this keeps a recipe from being queued twice while a run is
     * pending.
     */
    public final LinkedHashSet<String> queued = new LinkedHashSet<>();
    /**
     * Messages waiting to be sent; welcomed drains them from the head.
     */
    public final ArrayDeque<String> outbox = new ArrayDeque<>();
    public volatile RecipeFetcher fetcher;
    public volatile TrustHandler trustHandler;
    public HubLink link;
    public String applying;
    public String step;
    public String lastError;
    /**
     * Both counters are read by FetchRetryTask: welcomes identifies the latest connection, and
     * pushes shows whether any list has arrived.
     */
    public long welcomes;
    public long pushes;

    public RecipeManager(MatcherMatchResult store, RecipeEnv env, AutoApplyFlag autoApply,
                         ScheduledExecutorService worker, ManagerListener listener) {
        this.store = store; this.env = env; this.autoApply = autoApply; this.worker = worker;
    }

    /**
     * A null mismatch means the recipe fits this device.
     */
    public static final class Entry {
        public final Recipe recipe;
        public final String mismatch;
        public Entry(Recipe recipe, String mismatch) { this.recipe = recipe; this.mismatch = mismatch; }
    }

    // ---- applying ----

    public final void enqueue(Recipe recipe) {
        synchronized (this) {
            // A duplicate id returns at once. The "applying" record is written under the same
            // lock, so the store and queued change together.
            if (!queued.add(recipe.id)) return;
            store.record(recipe.version, System.currentTimeMillis(), recipe.id, "applying", "");
        }
        try { worker.execute(new DeferredTask(this, recipe, (byte) 21)); }
        catch (RejectedExecutionException gone) { synchronized (this) { queued.remove(recipe.id); } }
    }

    // ---- messages from the link ----

    /** recipes and trust messages arriving on the link; other types are ignored */
    public final void message(String type, String body) {
        // The volatile handler is read once so the null check and the submitted task see the same
        // instance.
        TrustHandler trust = trustHandler;
        if ("trust".equals(type) && trust != null) {
            try { worker.execute(new DeferredTask(trust, body, (byte) 22)); }
            catch (RejectedExecutionException ignored) { }
        } else if ("recipes".equals(type)) {
            // Counting the push makes any pending fetch retry skip its fetch.
            synchronized (this) { pushes++; }
            offer(body);
        }
    }

    /** a pushed recipe list - validate, reconcile and queue what auto-apply allows */
    public final void offer(String body) {
        List<?> offered;
        try {
            Object root = Ed25519.parse(body);
            // Accepts either a bare list or an object holding the list under "recipes".
            if (root instanceof Map) root = ((Map<?, ?>) root).get("recipes");
            if (!(root instanceof List)) throw new CanonicalJson.JsonException("no \"recipes\" list");
            offered = (List<?>) root;
        } catch (CanonicalJson.JsonException malformed) {
            synchronized (this) { lastError = "bad recipes message: " + malformed.getMessage(); }
            return;
        }
        GatewayLog log = env.logs[0];
        DeviceFacts device = log == null ? null : log.device();
        ArrayList<Entry> accepted = new ArrayList<>();
        ArrayList<String> rejected = new ArrayList<>();
        for (Object offeredItem : offered)
            if (!(offeredItem instanceof Map)) rejected.add("a recipe that is not an object");
            else {
                try { Recipe recipe = Recipe.parse((Map<?, ?>) offeredItem);
                    // When no device facts are available, every entry gets the mismatch "device
                    // unknown", so none is auto-applied.
                    accepted.add(new Entry(recipe, device == null ? "device unknown"
                            : RecipeMatcher.mismatch(recipe, device)));
                } catch (Recipe.RecipeException rejection) {
                    rejected.add(rejection.getMessage());
                }
            }
        ArrayList<Recipe> toApply = new ArrayList<>();
        // The flag is read once, outside the lock, and used for the whole list.
        boolean autoApply = this.autoApply.getAsBoolean();
        synchronized (this) {
            entries.clear(); entries.addAll(accepted);
            invalid.clear(); invalid.addAll(rejected);
            lastError = null;
            if (autoApply) for (Entry entry : accepted)
                if (entry.mismatch == null) {
                    RecipeStore$Outcome previous = store.outcome(entry.recipe.id);
                    // Example: a stored outcome for version 3 skips version 3 but lets version 4
                    // through.
                    if (previous == null || previous.version != entry.recipe.version)
                        toApply.add(entry.recipe);   // skip versions that already have an outcome
                }
        }
        // Queuing happens after the lock is released.
        for (Recipe replacement : toApply) enqueue(replacement);
    }

    /** a fresh connection - flush the outbox, then fetch if the hub has not pushed within 15 s */
    public final void welcomed(HubLink link) {
        long welcome;
        // welcome is this connection's number; the retry task compares it with welcomes later.
        synchronized (this) { this.link = link; welcome = ++welcomes; }
        String queuedMessage;
        while (true) {
            // The link is re-read on each pass, so a cleared link stops the drain; peek leaves the
            // message queued if sending fails.
            HubLink current; synchronized (this) { current = this.link; queuedMessage = outbox.peekFirst(); }
            if (current == null || queuedMessage == null) break;
            if (!current.send(queuedMessage)) break;
            // The head is removed only if it is still the same message object that was just sent.
            synchronized (this) { if (outbox.peekFirst() == queuedMessage) outbox.pollFirst(); }
        }
        // The retry waits 15 seconds; if the schedule is rejected, no retry happens.
        if (fetcher != null)
            try { worker.schedule(new FetchRetryTask(this, welcome), 15, TimeUnit.SECONDS); }
            catch (RejectedExecutionException ignored) { }
    }
}
