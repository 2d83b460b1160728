/*
 * Runs one recipe through a fixed sequence of gated steps inside the labelled block steps, where
 * each skip or failure assigns outcome and breaks out, so the block ends with one outcome that is
 * then reported. Step results build up in done, which fail adds as "done before" context and
 * successful outcomes join with "; ". The benchmark path sends a benchmark row through env whether
 * the run succeeds or fails. It then checks the recipe's expect map against percentiles of the
 * timing series. percentile, fmt, msg and fail are static helpers used by these steps.
 */
package dev.ivo.aigateway.recipe;

import android.content.Context;

import dev.ivo.aigateway.BenchmarkResult;
import dev.ivo.aigateway.CoreHolder;
import dev.ivo.aigateway.Fail;
import dev.ivo.aigateway.GatewayCore;
import dev.ivo.aigateway.GatewayLog;
import dev.ivo.aigateway.lifecycle.ProtectionGate;
import dev.ivo.aigateway.node.NodeProtocol;
import dev.ivo.aigateway.runtime.RunResult;
import dev.ivo.aigateway.trust.TrustedPublishers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Applies a recipe: checks its signature and its fit to this node, installs its packages, saves the tweaks,
    merges the config, reloads the models and runs the recipe's own benchmark. Every step appends what it did;
    the first failure stops the run and is reported with what already succeeded. The outcome is sent as a
    recipeStatus message. */
public final class RecipeApplier {
    public final GatewayLog env;
    public RecipeApplier(GatewayLog env) { this.env = env; }

    /**
     * Always ends by sending one recipeStatus message and returns the same outcome. A JSON
     * message that cannot be built throws IllegalStateException.
     */
    public final RunResult apply(Recipe recipe) {
        // Holds one short line per completed step, in step order, and feeds both success notes and
        // failure context.
        ArrayList<String> done = new ArrayList<>();
        env.progress(recipe, "checking signature");
        int version = recipe.version; String recipeId = recipe.id; String flavor = recipe.flavor;
        String adapter = recipe.adapter; List<Recipe.ModelSpec> models = recipe.models; String benchmark = recipe.benchmarkModel;
        RunResult outcome;
        // Every early exit assigns outcome and breaks out of this labelled block, so the status
        // message below is still sent for skips and failures.
        steps: {
            try {
                // With no loaded core, the signature is checked against TrustedPublishers.NONE
                // instead of the configured publishers.
                GatewayCore core = CoreHolder.current();
                (core == null ? TrustedPublishers.NONE : core.config.trustedPublishers).verify(recipe.doc);
            } catch (TrustedPublishers.SignatureException bad) {
                outcome = new RunResult("failed", "signature: " + bad.getMessage(), (byte) 3);
                break steps;
            }
            // A non-null mismatch text says why the recipe does not fit, and null means it fits.
            // These checks run before any install, so a skipped recipe changes nothing.
            String mismatch = RecipeMatcher.mismatch(recipe, env.device());
            if (mismatch != null) {
                outcome = new RunResult("skipped", "does not match this device: " + mismatch, (byte) 3);
                break steps;
            }
            if (!"android".equals(adapter)) {
                outcome = new RunResult("skipped", "needs adapter " + adapter + " (this node is android)", (byte) 3);
                break steps;
            }
            // A null flavor is accepted by any build; only an explicit, different flavor skips.
            if (flavor != null && !flavor.equals("litert2")) {
                outcome = new RunResult("skipped", "needs flavor " + flavor + " (this build is litert2)", (byte) 3);
                break steps;
            }
            // Packages install in list order; a failure stops at that model, and the earlier
            // installs stay listed in done.
            for (Recipe.ModelSpec model : models) {
                String modelId = model.id; String packageVersion = model.version;
                env.progress(recipe, "installing " + modelId + " v" + packageVersion);
                try { done.add(env.install(modelId, packageVersion)); }
                catch (Exception failure) {
                    outcome = RecipeApplier.fail("package " + modelId + " v" + packageVersion + ": " + RecipeApplier.msg(failure), done);
                    break steps;
                }
            }
            // Tweaks are saved only after every package is installed; "tweaks saved" is added only
            // when there is at least one model.
            try { for (Recipe.ModelSpec model : models) env.saveTweaks(recipe, model); if (!models.isEmpty()) done.add("tweaks saved"); }
            catch (Exception failure) { outcome = RecipeApplier.fail("tweaks: " + RecipeApplier.msg(failure), done); break steps; }
            // An empty config object skips the merge step and adds nothing to done.
            if (recipe.config.length() > 0) {
                env.progress(recipe, "updating node config");
                try { done.add(env.mergeConfig(recipe)); }
                catch (Exception failure) { outcome = RecipeApplier.fail("config: " + RecipeApplier.msg(failure), done); break steps; }
            }
            env.progress(recipe, "reloading models");
            try {
                // The core is captured before the reload so the wait can tell when a different
                // core has taken its place.
                GatewayCore before = CoreHolder.current();
                CoreHolder.reload((Context) env.primary);
                CoreHolder.awaitReplaced(before, 600000);
            } catch (Exception failure) { outcome = RecipeApplier.fail("reload: " + RecipeApplier.msg(failure), done); break steps; }
            // Example: with done = ["a", "tweaks saved"] the notes read "a; tweaks saved; no
            // benchmark in recipe"; with done empty they read just "no benchmark in recipe".
            if (benchmark == null) {
                outcome = new RunResult("applied", String.join("; ", done)
                        + (done.isEmpty() ? "" : "; ") + "no benchmark in recipe", (byte) 3);
                break steps;
            }
            String block;
            // A non-null reason means background work is paused. An interrupt restores the
            // thread's flag and is treated as a pause with the reason "interrupted".
            try { block = ProtectionGate.NODE.backgroundWorkBlocked(); }
            catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); block = "interrupted"; }
            // A postponed benchmark still yields "applied", since every step before it succeeded.
            if (block != null) {
                done.add("benchmark " + benchmark + " postponed (paused: " + block + ")");
                outcome = new RunResult("applied", String.join("; ", done), (byte) 3);
                break steps;
            }
            env.progress(recipe, "benchmarking " + benchmark);
            BenchmarkResult result;
            try { result = GatewayLog.benchmark(benchmark); }
            catch (Exception failure) {
                // A failed benchmark is still sent as a row with status "fails" and null timings,
                // so the failure sits beside normal results.
                JSONArray rows = new JSONArray();
                String why = RecipeApplier.msg(failure);
                String benchmarkVersion = "";
                // The version comes from the last model spec with the benchmarked id, and stays
                // empty if none matches.
                for (Recipe.ModelSpec model : models) if (model.id.equals(benchmark)) benchmarkVersion = model.version;
                JSONObject row;
                try { row = new JSONObject().put("model", benchmark)
                        .put("version", benchmarkVersion).put("backend", JSONObject.NULL)
                        .put("status", "fails").put("p50ms", JSONObject.NULL).put("p95ms", JSONObject.NULL)
                        .put("notes", "recipe " + recipe.ref() + ": " + why)
                        .put("source", "recipe").put("recipe", recipeId).put("recipeVersion", version);
                } catch (JSONException e) { Fail.unchecked(e); return null; }
                env.send(NodeProtocol.benchmark(rows.put(row)));
                outcome = RecipeApplier.fail("benchmark " + benchmark + ": " + RecipeApplier.msg(failure), done);
                break steps;
            }
            // The benchmark result: backend, then the runner, invoke and total timing series.
            String backend = result.backend; double[] runner = result.runner;
            double[] invoke = result.invoke; double[] total = result.total;
            ArrayList<String> unmet = new ArrayList<>(); ArrayList<String> met = new ArrayList<>();
            // Each expect key names a percentile and a series, and its value gives a comparison.
            // Keys that do not match the pattern are listed as ignored instead of failing the run.
            for (Map.Entry<String, String> expectation : recipe.expect.entrySet()) {
                java.util.regex.Matcher match = RecipeApplier.EXPECT_KEY.matcher(expectation.getKey());
                if (!match.matches()) { met.add("ignored expect." + expectation.getKey()); continue; }
                // Example: "p95InvokeMs" gives 95 and the invoke series, while "p50Ms" names no
                // series and uses runner. The match ignores case, so the series name is
                // lower-cased before it is compared.
                int percentile = Integer.parseInt(match.group(1));
                String measure = match.group(2) == null ? "runner"
                        : match.group(2).toLowerCase(java.util.Locale.ROOT);
                double[] series = "invoke".equals(measure) ? invoke : "total".equals(measure) ? total : runner;
                double observed = RecipeApplier.percentile(series, percentile);
                Expectation demand = Expectation.parse(expectation.getValue());
                String line = expectation.getKey() + " " + RecipeApplier.fmt(observed)
                        + " (want " + demand + ")";
                double limit = demand.limit;
                boolean satisfied = false;
                // A NaN percentile, which comes from an empty series, never satisfies an
                // expectation.
                if (!Double.isNaN(observed)) {
                    switch (demand.op) {
                        case "<": satisfied = observed < limit; break;
                        case ">": satisfied = observed > limit; break;
                        case "<=": satisfied = observed <= limit; break;
                        // Any operator other than "<", ">" and "<=" is compared as ">=".
                        default: satisfied = observed >= limit; break;
                    }
                }
                if (!satisfied) { unmet.add(line); }
                else met.add(line);
            }
            JSONArray rows = new JSONArray();
            JSONObject row;
            // The row is marked "tweaks" instead of "works" when the result lists skipped items,
            // which are also appended to the notes.
            try { String benchmarkVersion = result.version; List<String> skipped = result.skipped;
                row = new JSONObject().put("model", benchmark).put("version", benchmarkVersion).put("backend", backend)
                    .put("status", skipped.isEmpty() ? "works" : "tweaks")
                    .put("p50ms", RecipeApplier.percentile(runner, 50)).put("p95ms", RecipeApplier.percentile(runner, 95))
                    .put("notes", skipped.isEmpty() ? "recipe " + recipe.ref()
                            : "recipe " + recipe.ref() + "; fell back, skipped " + String.join("; ", skipped))
                    .put("samples", runner.length).put("source", "recipe").put("recipe", recipeId).put("recipeVersion", version)
                    .put("p50InvokeMs", RecipeApplier.percentile(invoke, 50))
                    .put("p50TotalMs", RecipeApplier.percentile(total, 50));
            } catch (JSONException e) { Fail.unchecked(e); return null; }
            // The row is sent before the expectations decide the outcome, so the measured result
            // goes out even when an expectation fails.
            env.send(NodeProtocol.benchmark(rows.put(row)));
            done.add("benchmark " + benchmark + " on " + backend + ": p50 invoke "
                    + RecipeApplier.fmt(RecipeApplier.percentile(invoke, 50))
                    + " ms, total " + RecipeApplier.fmt(RecipeApplier.percentile(total, 50))
                    + " ms (" + total.length + " runs)");
            // Unmet expectations turn the run into a failure even though the benchmark line is
            // already in done, so that line appears in the "done before" part.
            if (!unmet.isEmpty()) outcome = RecipeApplier.fail("expectation not met: " + String.join(", ", unmet), done);
            else { if (!met.isEmpty()) done.add(String.join(", ", met));
                outcome = new RunResult("applied", String.join("; ", done), (byte) 3); }
        }
        // embedding and labels are read as the status name and notes of the message; null notes
        // are sent as an empty string.
        String statusName = (String) outcome.embedding;
        String statusNotes = (String) outcome.labels;
        JSONObject message;
        try { message = new JSONObject().put("type", "recipeStatus").put("recipe", recipeId).put("version", version)
                .put("status", statusName).put("notes", statusNotes == null ? "" : statusNotes);
        } catch (JSONException e) { Fail.unchecked(e); return null; }
        env.send(message.toString());
        return outcome;
    }
    /**
     * Matches keys such as "p50Ms" or "p95TotalMs": one or two digits, then an optional series
     * name. "p100Ms" does not match because of the two-digit limit.
     */
    public static final java.util.regex.Pattern EXPECT_KEY =
            java.util.regex.Pattern.compile("p(\\d{1,2})(Invoke|Total|Runner)?Ms", java.util.regex.Pattern.CASE_INSENSITIVE);
    /**
     * Nearest-rank percentile over a sorted copy, rounded to one decimal. Example: for {40, 10,
     * 30, 20} and pct 50, rank = ceil(2.0) = 2 gives 20; pct 95 gives rank ceil(3.8) = 4 and 40.
     * pct 0 clamps to the smallest value, and an empty array gives NaN.
     */
    public static double percentile(double[] values, double pct) {
        if (values.length == 0) return Double.NaN;
        double[] sorted = values.clone(); java.util.Arrays.sort(sorted);
        int rank = (int) Math.ceil(pct / 100.0 * sorted.length);
        return Math.round(sorted[Math.max(0, Math.min(sorted.length - 1, rank - 1))] * 10.0) / 10.0;
    }
    /**
     * NaN, as from an empty series, prints as "?"; Locale.ROOT keeps the decimal separator a dot
     * in every locale.
     */
    public static String fmt(double value) {
        return Double.isNaN(value) ? "?" : String.format(java.util.Locale.ROOT, "%.1f", value);
    }
    /**
     * Falls back to the exception's simple class name when it has no message.
     */
    public static String msg(Exception e) { String message = e.getMessage(); return message != null ? message : e.getClass().getSimpleName(); }
    /**
     * Example: fail("config: bad", ["a", "b"]) gives the notes "config: bad (done before: a; b)";
     * with done empty, only the title remains.
     */
    public static RunResult fail(String title, ArrayList<String> done) {
        return new RunResult("failed",
                title + (done.isEmpty() ? "" : " (done before: " + String.join("; ", done) + ")"), (byte) 3);
    }
}
