package dev.ivo.aigateway.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Optional per-package runtime overrides, read from and written to a {@code tweaks} JSON object. A null field
 * means no override for that knob. Unknown JSON keys are ignored.
 */
public final class ModelTweaks {

    /** No overrides at all. */
    public static final ModelTweaks NONE = new ModelTweaks(null, null, null, null, null, null);

    /**
     * Accelerator preference order, highest priority first, using the {@code ModelManifest.Accelerator} wire
     * tokens. {@code null} = no preference. Unknown tokens are dropped.
     */
    public final List<ModelManifest.Accelerator> accelerators;
    /** The NNAPI accelerator to target, or {@code null} = no override. */
    public final String nnapiAccelerator;
    /** Whether to memory-map the model, or {@code null} = no override. */
    public final Boolean mmapModel;
    /** Whether FP16 is allowed, or {@code null} = no override. */
    public final Boolean allowFp16;
    /** The thread count, or {@code null} = no override. */
    public final Integer numThreads;
    /** The {@code source} value of the tweaks object, or {@code null} if absent. */
    public final String source;

    public ModelTweaks(ArrayList<ModelManifest.Accelerator> accelerators, String nnapiAccelerator,
                       Boolean mmapModel, Boolean allowFp16, Integer numThreads, String source) {
        // An empty list is stored as null, so toJson never writes an empty "accelerators" array.
        // Any other list is copied before wrapping, so later changes to the caller's list do not
        // show here.
        this.accelerators = accelerators == null || accelerators.isEmpty()
                ? null : Collections.unmodifiableList(new ArrayList<>(accelerators));
        this.nnapiAccelerator = nnapiAccelerator;
        this.mmapModel = mmapModel;
        this.allowFp16 = allowFp16;
        this.numThreads = numThreads;
        this.source = source;
    }

    /** Maps wire tokens to accelerators in order, dropping unknown tokens and duplicates. */
    public static ArrayList<ModelManifest.Accelerator> accelerators(List<String> wires) {
        ArrayList<ModelManifest.Accelerator> out = new ArrayList<>();
        for (String w : wires) for (ModelManifest.Accelerator a : ModelManifest.Accelerator.values())
            if (a.wire.equals(w) && !out.contains(a)) out.add(a);
        return out;
    }

    /** Parses a {@code tweaks} object. An absent object yields {@link #NONE}. */
    public static ModelTweaks fromJson(JSONObject t) {
        if (t == null) return NONE;
        ArrayList<String> accelWires = new ArrayList<>();
        JSONArray arr = t.optJSONArray("accelerators");
        // Non-string entries go through optString and are kept only if the text equals a known
        // wire token.
        if (arr != null) for (int i = 0; i < arr.length(); i++) accelWires.add(arr.optString(i));
        // A key that is present always yields a value, never null. If optBoolean cannot read the
        // value it becomes false, and if optInt cannot read it, 0.
        return new ModelTweaks(accelerators(accelWires),
                t.has("nnapiAccelerator") ? t.optString("nnapiAccelerator") : null,
                t.has("mmapModel") ? Boolean.valueOf(t.optBoolean("mmapModel")) : null,
                t.has("allowFp16") ? Boolean.valueOf(t.optBoolean("allowFp16")) : null,
                t.has("numThreads") ? Integer.valueOf(t.optInt("numThreads")) : null,
                t.has("source") ? t.optString("source") : null);
    }

    /** The compact JSON form, holding only the set fields (re-parsable by {@link #fromJson}). */
    public final JSONObject toJson() {
        try {
            JSONObject o = new JSONObject();
            if (accelerators != null) {
                JSONArray a = new JSONArray();
                for (ModelManifest.Accelerator x : accelerators) a.put(x.wire);
                o.put("accelerators", a);
            }
            if (nnapiAccelerator != null) o.put("nnapiAccelerator", nnapiAccelerator);
            if (mmapModel != null) o.put("mmapModel", mmapModel);
            if (allowFp16 != null) o.put("allowFp16", allowFp16);
            if (numThreads != null) o.put("numThreads", numThreads);
            if (source != null) o.put("source", source);
            return o;
        } catch (JSONException e) {
            throw new AssertionError(e); // fields are only strings, booleans, ints and a list: unreachable
        }
    }

    /**
     * The same compact JSON, so two tweaks with the same set fields print identically.
     */
    @Override public final String toString() { return toJson().toString(); }
}
