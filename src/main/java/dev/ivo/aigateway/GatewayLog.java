package dev.ivo.aigateway;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.google.zxing.WriterException;

import dev.ivo.aigateway.config.ConfigEdits;
import dev.ivo.aigateway.model.ManifestException;
import dev.ivo.aigateway.model.ModelManifest;
import dev.ivo.aigateway.model.ModelPackage;
import dev.ivo.aigateway.model.ModelTweaks;
import dev.ivo.aigateway.model.PackageInstaller;
import dev.ivo.aigateway.model.SignatureVerifier;
import dev.ivo.aigateway.node.HubEndpoint;
import dev.ivo.aigateway.node.HubLink;
import dev.ivo.aigateway.recipe.DeviceFacts;
import dev.ivo.aigateway.recipe.Recipe;
import dev.ivo.aigateway.recipe.RecipeManager;
import dev.ivo.aigateway.runtime.RunResult;
import dev.ivo.aigateway.runtime.Timings;
import dev.ivo.aigateway.sched.ModelScheduler;
import dev.ivo.aigateway.sched.RunStats;
import dev.ivo.aigateway.trust.Ed25519;
import dev.ivo.aigateway.ui.GatewayMonitor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several roles share this class, told apart by {@link #classId}: the gateway's log (0), the
 * per-model benchmark report state of a hub link (29: {@link #f} model → last report time,
 * {@link #fmt} model → last reported status), the outcome of a trust-update frame
 * (28: {@link #f} the new gateway.conf text or null, {@link #fmt} the messages) and the recipe
 * applier's environment (30: {@link #primary} the Context, {@link #f} the RecipeManager).
 */
public final class GatewayLog {

    public static final String TAG = "aigateway";
    /** How many recent log lines are kept for the status screens and reports. */
    static final int KEEP = 200;

    public final byte classId;
    public Object f;
    public Object fmt;
    public final boolean changed;
    public Object primary;

    public GatewayLog(byte classId) {
        this.classId = classId;
        this.changed = false;
        if (classId == 29) {
            f = new HashMap<String, Long>();
            fmt = new HashMap<String, String>();
        } else {
            f = new ArrayDeque<String>();
        }
    }

    public GatewayLog(Object text, Object messages, byte classId, boolean changed) {
        this.classId = classId;
        this.f = text;
        this.fmt = messages;
        this.changed = changed;
    }

    public GatewayLog(Context context, RecipeManager manager) {
        this.classId = 30;
        this.changed = false;
        this.primary = context;
        this.f = manager;
    }

    /** Logs one line and keeps it among the recent ones. */
    public void line(String text) {
        Log.i(TAG, text);
        ArrayDeque<String> recent = (ArrayDeque<String>) f;
        synchronized (recent) {
            if (recent.size() >= KEEP) recent.removeFirst();
            recent.addLast(text);
        }
    }

    /** The recent lines, oldest first. */
    public List<String> recent() {
        ArrayDeque<String> recent = (ArrayDeque<String>) f;
        synchronized (recent) {
            return new ArrayList<>(recent);
        }
    }

    /** The config text of a trust-update outcome (28); null when the trusted set did not change. */
    public String text() {
        return (String) f;
    }

    public List<String> messages() {
        return (List<String>) fmt;
    }

    /**
     * One benchmark row from a model's live latency window: "works" (or "tweaks" when some
     * accelerators were skipped) once the window holds {@code minSamples}, "fails" for a model
     * that failed to load; null while there is nothing to report.
     */
    public static JSONObject result(RunStats stats, int minSamples) {
        if (stats == null) return null;
        try {
            if (stats.state == ModelScheduler.STATE_FAILED) {
                return new JSONObject().put("model", stats.id).put("version", stats.version)
                        .put("backend", stats.backend == null ? JSONObject.NULL : stats.backend)
                        .put("status", "fails").put("p50ms", JSONObject.NULL).put("p95ms", JSONObject.NULL)
                        .put("notes", stats.error == null ? "load failed" : stats.error).put("source", "traffic");
            }
            if (stats.samples.length < Math.max(1, minSamples)) return null;
            JSONObject row = new JSONObject().put("model", stats.id).put("version", stats.version)
                    .put("backend", stats.backend == null ? JSONObject.NULL : stats.backend)
                    .put("status", stats.skipped.isEmpty() ? "works" : "tweaks")
                    .put("p50ms", stats.percentile(50)).put("p95ms", stats.percentile(95))
                    .put("samples", stats.samples.length).put("source", "traffic");
            if (!stats.skipped.isEmpty()) row.put("notes", "fell back, skipped " + String.join("; ", stats.skipped));
            return row;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- recipe environment (30) ----

    /** Runs timed by {@link #benchmark}, after one untimed run that loads the model. */
    static final int BENCH_RUNS = 20;
    static final long MAX_MODEL_BYTES = 4L << 30;
    static final long MAX_LABELS_BYTES = 16L << 20;

    /** This device as recipes match it (the same facts the hub link's hello carries). */
    public DeviceFacts device() {
        JSONObject facts = CoreHolder.json((Context) primary);
        ArrayList<String> abis = new ArrayList<>();
        JSONArray list = facts.optJSONArray("abi");
        for (int i = 0; list != null && i < list.length(); i++) abis.add(list.optString(i));
        return new DeviceFacts(facts.optString("manufacturer"), facts.optString("model"), facts.optString("soc"),
                facts.optString("os"), Build.VERSION.RELEASE, facts.optInt("sdk"), abis, (int) facts.optLong("ramMB"));
    }

    /** The step a recipe is at, for the screens and the log. */
    public void progress(Recipe recipe, String step) {
        RecipeManager manager = (RecipeManager) f;
        synchronized (manager) {
            manager.applying = recipe.id;
            manager.step = step;
        }
        CoreHolder.log((Context) primary).line("recipe " + recipe.ref() + ": " + step);
        GatewayMonitor.get().refresh();
    }

    /**
     * Installs package {@code id} at {@code version} from the linked hub into files/packages: the
     * manifest, then the model file and the labels file, each checked while it streams into a
     * staging directory that then replaces the installed one. The same version already installed
     * is kept.
     */
    public String install(String id, String version) throws Exception {
        File root = new File(((Context) primary).getFilesDir(), "packages");
        File target = new File(root, id);
        try {
            String installed = new String(Files.readAllBytes(new File(target, "manifest.json").toPath()), StandardCharsets.UTF_8);
            if (version.equals(ModelManifest.parse(installed).version)) return id + " v" + version + " already installed";
        } catch (IOException | ManifestException notInstalled) {
            // Not there or unreadable: downloaded below.
        }
        GatewayCore core = CoreHolder.current();
        HubEndpoint hub = core == null ? null : core.config.hubLink;
        if (hub == null) throw new IllegalStateException("no hub link to download packages from");
        PackageInstaller installer = new PackageInstaller(RunResult.httpClient(hub), hub.httpBase(), hub.token,
                root, core.config.trustedPublishers);
        File staging = new File(root, ".staging-" + id + "-" + System.nanoTime());
        try {
            if (!staging.mkdirs()) throw new IOException("cannot create " + staging);
            File manifestFile = new File(staging, "manifest.json");
            installer.download(id, version, "manifest.json", manifestFile, 65536, null);
            String text = new String(Files.readAllBytes(manifestFile.toPath()), StandardCharsets.UTF_8);
            ModelManifest manifest = ModelManifest.parse(text);
            if (!manifest.id.equals(id) || !manifest.version.equals(version))
                throw new ManifestException("the hub sent " + manifest.id + " v" + manifest.version);
            // The signature is checked as the registry checks it at load, before the model is fetched.
            new SignatureVerifier(core.config.requireSignature, installer.trusted)
                    .verify(new ModelPackage(manifest, staging, null, ModelTweaks.NONE));
            File model = new File(staging, manifest.file);
            installer.download(id, version, manifest.file, model, MAX_MODEL_BYTES, manifest.sha256);
            String labels = manifest.output.labels;
            if (labels != null)
                installer.download(id, version, labels, new File(staging, labels), MAX_LABELS_BYTES,
                        PackageInstaller.labelsSha(Ed25519.parseObject(text), labels));
            PackageInstaller.swap(staging, target);
        } finally {
            PackageInstaller.deleteTree(staging);
        }
        return "installed " + id + " v" + version;
    }

    /** Stores the model's tweaks from the recipe (none when it gives none); the next core uses them. */
    public void saveTweaks(Recipe recipe, Recipe.ModelSpec model) throws Exception {
        MatcherMatchResult store = ((RecipeManager) f).store;
        synchronized (store) {
            ((LinkedHashMap<String, ModelTweaks>) store.groupValues_).put(model.id, ModelTweaks.fromJson(model.tweaks));
            store.save();
        }
    }

    /** Sets the recipe's config keys in gateway.conf; only ConfigEdits.RECIPE_KEYS may be set. */
    public String mergeConfig(Recipe recipe) throws Exception {
        Context context = (Context) primary;
        JSONObject root = ConfigEdits.parse(CoreHolder.readConf(context));
        ArrayList<String> keys = new ArrayList<>();
        for (Iterator<String> it = recipe.config.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!ConfigEdits.RECIPE_KEYS.contains(key))
                throw new WriterException(key + ": recipes may only set " + String.join(", ", ConfigEdits.RECIPE_KEYS));
            root.put(key, recipe.config.get(key));
            keys.add(key);
        }
        ConfigEdits.Edit edit = ConfigEdits.validated(root, keys, new ArrayList<>(), CoreHolder.vault(context).get());
        TrustHandler.write(CoreHolder.confFile(context), edit.json());
        return "config " + String.join(", ", keys) + " set";
    }

    /** Sends over the manager's link; without a welcomed link the message waits in the outbox. */
    public void send(String message) {
        RecipeManager manager = (RecipeManager) f;
        HubLink link;
        synchronized (manager) {
            link = manager.link;
        }
        if (link != null && link.send(message)) return;
        synchronized (manager) {
            manager.outbox.addLast(message);
        }
    }

    /**
     * Runs {@code modelId} through the running core's scheduler on a synthetic image, once to load
     * it and then {@link #BENCH_RUNS} times timed: runner (render to postprocess), invoke and total
     * (submit to result) milliseconds per run.
     */
    public static BenchmarkResult benchmark(String modelId) throws Exception {
        GatewayCore core = CoreHolder.current();
        if (core == null) throw new IllegalStateException("the gateway is not running");
        ModelScheduler.Slot slot = core.scheduler.slots.get(modelId);
        if (slot == null) throw new IllegalStateException("model " + modelId + " is not installed");
        int size = slot.pkg.manifest.input.size;
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++)
                pixels[y * size + x] = 0xFF000000 | (x * 255 / size) << 16 | (y * 255 / size) << 8 | ((x + y) * 127 / size);
        double[] runner = new double[BENCH_RUNS], invoke = new double[BENCH_RUNS], total = new double[BENCH_RUNS];
        String backend = null;
        for (int i = -1; i < BENCH_RUNS; i++) {
            Timings timings = new Timings((byte) 0);
            long start = System.nanoTime();
            ModelScheduler.Outcome outcome;
            try {
                // The scheduler recycles the bitmap it is given, so every run gets its own.
                outcome = core.scheduler.submit(modelId,
                        Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888), timings).get();
            } catch (ExecutionException failed) {
                throw failed.getCause() instanceof Exception ? (Exception) failed.getCause() : failed;
            }
            double wall = (System.nanoTime() - start) / 1e6;
            backend = outcome.backend;
            if (i < 0) continue;
            double ran = 0;
            for (Map.Entry<String, Double> stage : timings.ms().entrySet())
                if (!stage.getKey().equals("queue") && !stage.getKey().equals("load")) ran += stage.getValue();
            runner[i] = ran;
            invoke[i] = timings.ms().getOrDefault("invoke", 0.0);
            total[i] = wall;
        }
        return new BenchmarkResult(backend, slot.pkg.manifest.version, new ArrayList<>(slot.skipped), runner, invoke, total);
    }
}
