package dev.ivo.aigateway.sched;

import android.graphics.Bitmap;

import dev.ivo.aigateway.BitmapReleaseHook;
import dev.ivo.aigateway.ConnectionPool;
import dev.ivo.aigateway.Forwarder;
import dev.ivo.aigateway.model.ModelPackage;
import dev.ivo.aigateway.runtime.ModelRunner;
import dev.ivo.aigateway.runtime.RunResult;
import dev.ivo.aigateway.runtime.Timings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Schedules model runs on images across the configured models.
 *
 * <p>Each model owns:
 * <ul>
 *   <li>a dedicated single-thread executor — that IS its run queue, serializing
 *       every call to its runner;
 *   <li>a lock held by the worker for load/run/unload, so the idle reaper can
 *       never close a model mid-call.
 * </ul>
 * The memory budget is enforced here: a load that would exceed it first evicts
 * the least-recently-used loaded model that isn't mid-call, and fails with
 * {@link SchedulerException#MEMORY_BUDGET} when nothing is evictable.
 */
public final class ModelScheduler {

    /** Per-model rolling latency window size (recent runs only). */
    static final int RECENT_N = 64;

    /** Model states in {@link ModelStatus}. */
    public static final int STATE_IDLE = 1, STATE_LOADING = 2, STATE_LOADED = 3, STATE_FAILED = 4;

    /**
     * queueSize caps pending runs per model. The run in progress is not in the queue, so up to
     * queueSize + 1 runs can be outstanding per model.
     */
    public static final class Options {
        /** Unload a model idle this long (ms); {@code <=0} disables the reaper. */
        public final long idleUnloadMs;
        /** Pending runs allowed per model queue. */
        public final int queueSize;
        /** Sum of memoryMB of loaded models must stay within this (MB). */
        public final int memoryBudgetMB;

        public Options(long idleUnloadMs, int queueSize, int memoryBudgetMB) {
            this.queueSize = queueSize;
            this.idleUnloadMs = idleUnloadMs;
            this.memoryBudgetMB = memoryBudgetMB;
        }
    }

    public final ConnectionPool selector;
    /**
     * Filled once in the constructor, in the models map's order, so ids() and snapshot() keep
     * configuration order. A repeated manifest id replaces the earlier slot.
     */
    public final LinkedHashMap<String, Slot> slots = new LinkedHashMap<>();
    public final Options opts;
    public final Clock clock;
    public volatile boolean shutdown;

    public final BitmapReleaseHook release;

    public final Forwarder listener;

    /**
     * Megabytes reserved by models that are loading or loaded. Reserved before the runner exists,
     * and returned on load failure or unload.
     */
    public int usedMB; // guarded by 'this'

    public ModelScheduler(
            LinkedHashMap<String, ModelPackage> models,
            ConnectionPool selector,
            Options opts,
            BitmapReleaseHook release,
            Forwarder listener) {
        this.selector = selector;
        this.opts = opts;
        // Monotonic, so idle times and Outcome.ms can't jump when the wall clock is changed.
        this.clock = Clock.SYSTEM;
        this.release = release;
        this.listener = listener;
        for (ModelPackage m : models.values()) {
            slots.put(m.manifest.id, new Slot(m));
        }
    }

    /** A scheduled run: the result, which backend ran it, wall time, staged timings. */
    public static final class Outcome {
        public final RunResult result;
        public final String backend;
        public final long ms; // enqueue -> done, incl. queue + load
        public final Timings timings; // per-stage breakdown

        public Outcome(RunResult result, String backend, long ms, Timings timings) {
            this.result = result;
            this.backend = backend;
            this.ms = ms;
            this.timings = timings;
        }
    }

    /** Ids of all configured models (stable order). */
    public ArrayList<String> ids() {
        return new ArrayList<>(slots.keySet());
    }

    /** Enqueue a model run. Throws {@link SchedulerException} on overload/unknown/stopping. */
    public Future<Outcome> submit(String id, Bitmap bmp, Timings timings) throws SchedulerException {
        // Every path recycles the bitmap exactly once: here on rejection, otherwise in the task's
        // finally block.
        Slot slot = slots.get(id);
        if (slot == null) {
            release.getClass();
            bmp.recycle();
            throw new SchedulerException(SchedulerException.UNKNOWN_MODEL, "unknown model: " + id);
        }
        if (shutdown) {
            release.getClass();
            bmp.recycle();
            throw new SchedulerException(SchedulerException.SHUTTING_DOWN, "gateway is stopping");
        }
        // Milliseconds feed Outcome.ms; nanoseconds feed the per-stage timings.
        final long enqueuedMs = clock.nowMs();
        final long enqueuedNs = System.nanoTime();
        Future<Outcome> future;
        try {
            // The queue is bounded at opts.queueSize, so a full queue surfaces as
            // RejectedExecutionException, as does a worker that has been shut down.
            future =
                    slot.worker.submit(
                            () -> {
                                try {
                                    return runOn(slot, bmp, enqueuedMs, enqueuedNs, timings);
                                } finally {
                                    // Release the bitmap whether or not the run succeeded.
                                    release.getClass();
                                    bmp.recycle();
                                }
                            });
        } catch (RejectedExecutionException e) {
            release.getClass();
            bmp.recycle();
            // A rejection while stopping is reported as stopping, not as a full queue.
            if (shutdown) {
                throw new SchedulerException(SchedulerException.SHUTTING_DOWN, "gateway is stopping");
            }
            throw new SchedulerException(
                    SchedulerException.OVERLOADED,
                    "model " + id + " is busy (queue of " + opts.queueSize + " full), retry shortly");
        }
        return future;
    }

    /** Snapshot of every model's status. */
    public List<ModelStatus> snapshot() {
        ArrayList<ModelStatus> out = new ArrayList<>();
        for (Slot s : slots.values()) {
            out.add(
                    new ModelStatus(
                            s.pkg.manifest, s.state, s.backend, s.error, s.worker.getQueue().size(), s.runs, s.failures));
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * Builds a full snapshot for one lookup; returns null for an unknown id.
     */
    public ModelStatus status(String id) {
        for (ModelStatus s : snapshot()) {
            if (s.manifest.id.equals(id)) return s;
        }
        return null;
    }

    /** Rolling latency window for one model; null for unknown ids. */
    public RunStats runStats(String id) {
        Slot s = slots.get(id);
        if (s == null) return null;
        double[] samples;
        synchronized (s.recent) {
            samples = new double[s.recentN];
            for (int i = 0; i < s.recentN; i++) {
                // Oldest sample first. With recentPos 5 and recentN 3 this reads slots 2, 3, 4;
                // adding RECENT_N keeps the left operand of % non-negative. When full with
                // recentPos 10, reading starts at slot 10.
                samples[i] = s.recent[(s.recentPos - s.recentN + i + RECENT_N) % RECENT_N];
            }
        }
        return new RunStats(
                s.pkg.manifest.id,
                s.pkg.manifest.version,
                s.state,
                s.backend,
                s.error,
                s.loads,
                s.skipped,
                samples);
    }

    /** Record one latency sample in the rolling window. */
    public static void record(Slot s, double ms) {
        // Ring buffer: once RECENT_N samples are stored, each new one overwrites the oldest.
        synchronized (s.recent) {
            s.recent[s.recentPos] = ms;
            s.recentPos = (s.recentPos + 1) % RECENT_N;
            if (s.recentN < RECENT_N) s.recentN++;
        }
    }

    /** Worker-thread body: ensure the model is loaded, enforce budget, run. */
    public Outcome runOn(Slot s, Bitmap bmp, long enqueuedMs, long enqueuedNs, Timings timings)
            throws SchedulerException {
        // Held across load and run, so unloadIfIdle's tryLock fails and eviction skips this slot
        // while it is in use.
        s.lock.lock();
        try {
            // The wait for this model's worker + lock counts as the queue stage,
            // charged before any load the run does.
            long t0 = timings.since("queue", enqueuedNs);
            // runner is null when never loaded, unloaded or failed, so a FAILED model retries its
            // load on the next run.
            if (s.runner == null) {
                load(s);
                timings.since("load", t0);
            }
            // Also refreshed in the finally block, so idle time counts from the end of the last
            // run.
            s.lastUsed = clock.nowMs();
            try {
                long runStart = System.nanoTime();
                RunResult result = s.runner.run(bmp, timings);
                // Feed the rolling window only on success (errored runs are
                // counted separately) and only past the queue+load wait, so the
                // percentiles measure inference, not waiting.
                record(s, (System.nanoTime() - runStart) / 1e6);
                s.runs++;
                // Outcome.ms includes queue wait and any load, unlike the recorded sample.
                return new Outcome(result, s.backend, clock.nowMs() - enqueuedMs, timings);
            } catch (Exception e) {
                // Counted for status only.
                s.failures++;
                // A failed run adds no latency sample and is not counted in runs.
                throw e;
            } finally {
                s.lastUsed = clock.nowMs();
            }
        } finally {
            s.lock.unlock();
        }
    }

    /** Load the model, evicting LRU models to fit the budget. Worker + lock held. */
    public void load(Slot s) throws SchedulerException {
        int need = s.pkg.manifest.memoryMB;
        // A model bigger than the whole budget can never fit, so refuse before evicting anything.
        if (need > opts.memoryBudgetMB) {
            s.error = "model " + s.pkg.manifest.id + " needs " + need + " MB, memory budget is " + opts.memoryBudgetMB
                    + " MB";
            throw new SchedulerException(SchedulerException.MEMORY_BUDGET, s.error);
        }
        // Holding the monitor makes the check, eviction and reservation one step, so two workers
        // loading at once can't both claim the same headroom.
        synchronized (this) {
            while (usedMB + need > opts.memoryBudgetMB) {
                Slot victim = null; // least-recently-used loaded model we can evict right now
                for (Slot o : slots.values()) {
                    if (o == s || o.state != STATE_LOADED) continue;
                    if (victim == null || o.lastUsed < victim.lastUsed) {
                        // isLocked is only a hint: unloadIfIdle still uses tryLock, and the loop
                        // re-checks usedMB if nothing was unloaded.
                        if (!o.lock.isLocked()) victim = o;
                    }
                }
                if (victim == null) {
                    // Everything loaded is mid-call; refuse.
                    s.error = "memory budget full (" + usedMB + "/" + opts.memoryBudgetMB + " MB in use by busy models), retry shortly";
                    throw new SchedulerException(SchedulerException.MEMORY_BUDGET, s.error);
                }
                // Runs with this slot's lock and the monitor held. unloadIfIdle only tries the
                // victim's lock, so this never blocks on a worker that holds it while waiting for
                // the monitor.
                unloadIfIdle(victim, "evicted for " + s.pkg.manifest.id + " (memory budget)");
            }
            // Reserved before the runner exists, so concurrent loads count this model's memory.
            usedMB += need;
        }
        // Eviction and the reaper only consider LOADED slots, so a loading model is never picked.
        s.state = STATE_LOADING;
        try {
            RunResult selection = selector.select(s.pkg);
            s.runner = (ModelRunner) selection.embedding;
            s.backend = s.runner.backend();
            s.error = null;
            s.skipped = (List<String>) selection.labels;
            // Samples from the previous load are dropped, since the backend may differ.
            synchronized (s.recent) {
                s.recentN = 0;
                s.recentPos = 0;
            }
            s.loads++;
            s.state = STATE_LOADED;
            String suffix = s.skipped.isEmpty() ? "" : " (skipped " + String.join("; ", s.skipped) + ")";
            listener.event(s.pkg.manifest.id, "loaded on " + s.backend + suffix);
        } catch (Throwable e) { // package fault -> FAILED_LOAD
            // A runner made before the failure is let go with the memory, so the next run loads
            // again.
            if (s.runner != null) s.runner.unload();
            s.runner = null;
            synchronized (this) {
                usedMB -= need;
            }
            s.state = STATE_FAILED;
            s.error = e.getMessage();
            listener.event(s.pkg.manifest.id, "load failed: " + e.getMessage());
            throw new SchedulerException(
                    SchedulerException.FAILED_LOAD, "model " + s.pkg.manifest.id + " failed to load: " + e.getMessage());
        }
    }

    /** Idle reaper body: unload loaded models quiet for >= idleUnloadMs. */
    public void reapIdle() {
        // Zero or negative disables reaping.
        if (opts.idleUnloadMs <= 0) return;
        long now = clock.nowMs();
        for (Slot s : slots.values()) {
            if (s.state != STATE_LOADED) continue;
            if (!s.worker.getQueue().isEmpty()) continue; // pending work wins over idleness
            if (now - s.lastUsed >= opts.idleUnloadMs) {
                // Whole seconds, truncated: 90500 ms idle reads "idle 90 s".
                unloadIfIdle(s, "idle " + ((now - s.lastUsed) / 1000) + " s");
            }
        }
    }

    /** Unload if not mid-call. Returns whether it unloaded. */
    public boolean unloadIfIdle(Slot s, String reason) {
        // Never waits: a model mid-call is left loaded and false is returned.
        if (!s.lock.tryLock()) return false;
        try {
            // Already unloaded, so memory is not released twice.
            if (s.runner == null) return false;
            s.runner.unload();
            s.runner = null;
            s.state = STATE_IDLE;
            synchronized (this) {
                usedMB -= s.pkg.manifest.memoryMB;
            }
            listener.event(s.pkg.manifest.id, "unloaded: " + reason);
            return true;
        } finally {
            s.lock.unlock();
        }
    }

    /**
     * An inner class because the queue bound comes from opts.
     */
    public final class Slot {
        public final ModelPackage pkg;
        public final ReentrantLock lock = new ReentrantLock(); // load/run/unload exclusion
        public final ThreadPoolExecutor worker;

        // volatile for snapshot readers that don't lock.
        public ModelRunner runner; // null when not loaded/failed
        public volatile int state = STATE_IDLE;
        public volatile String backend;
        public volatile String error; // last load failure or budget refusal — status only, not failure history
        public volatile List<String> skipped = Collections.emptyList(); // backends skipped at the last load
        public volatile long lastUsed;
        public volatile long runs;
        public volatile long loads; // successful loads since startup
        public volatile long failures;

        /** Rolling latency window (guarded by 'synchronized (recent)'). */
        public final double[] recent = new double[RECENT_N];

        /**
         * Both guarded by synchronized (recent), like the array.
         */
        public int recentN; // filled entries, at most RECENT_N
        public int recentPos; // next write index

        public Slot(ModelPackage pkg) {
            this.pkg = pkg;
            // One thread, so a model's runs execute one at a time in FIFO order. The thread starts
            // with the first submitted run, and keepAliveTime 0 doesn't apply to core threads.
            this.worker =
                    new ThreadPoolExecutor(
                            1,
                            1,
                            0,
                            TimeUnit.MILLISECONDS,
                            new LinkedBlockingQueue<Runnable>(opts.queueSize),
                            r -> new Thread(r, "ModelScheduler$Slot-" + pkg.manifest.id));
        }
    }
}
