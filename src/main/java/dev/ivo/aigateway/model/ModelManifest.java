/*
 * Turns manifest.json text into an immutable description of a model package and renders short
 * summaries of it. parse reads the JSON object, checks every field through small typed readers
 * that each apply a fallback or reject the value, and builds the nested Input and Output before
 * the top-level object. Every rejection is a ManifestException whose message names the dotted
 * field path, such as input.size, and the allowed tokens or range. Enum fields match by exact wire
 * text, so tokens are case sensitive.
 */
package dev.ivo.aigateway.model;

import dev.ivo.aigateway.node.NodeProtocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A package's {@code manifest.json}: what the model file is, how to feed it an image and how to read its output.
 */
public final class ModelManifest {

    /** What the model does; {@code task} in the manifest. */
    public enum Task {
        IMAGE_EMBEDDING("image-embedding"),
        IMAGE_CLASSIFICATION("image-classification");

        /**
         * Compared by exact equals in token, so the manifest must spell it the same way.
         */
        public final String wire;

        Task(String wire) { this.wire = wire; }
    }

    /** Element type of the input tensor. */
    public enum DType {
        FLOAT32("float32"),
        UINT8("uint8");

        public final String wire;

        DType(String wire) { this.wire = wire; }
    }

    /** Input tensor layout; the wire token is the constant's name. */
    public enum Layout {
        /**
         * The manifest must write these in upper case, because token compares against name().
         */
        NCHW,
        NHWC
    }

    /** How a frame becomes model views; TileRenderer switches on the ordinal. */
    public enum Preprocess {
        /**
         * Reordering these constants changes the ordinals TileRenderer switches on.
         */
        CLIP_TWO_VIEW("clip-two-view"),
        CENTER_CROP("center-crop"),
        STRETCH("stretch");

        public final String wire;

        Preprocess(String wire) { this.wire = wire; }
    }

    /** Where the model may run, in the manifest's or the tweaks' priority order; the selector switches on the ordinal. */
    public enum Accelerator {
        /**
         * Reordering these constants changes the ordinals the selector switches on.
         */
        GPU("gpu"),
        NPU("npu"),
        CPU("cpu"),
        NNAPI("nnapi");

        public final String wire;

        Accelerator(String wire) { this.wire = wire; }
    }

    /** The {@code input} object: a square image tile. */
    public static final class Input {
        /** Tile side in pixels. */
        public final int size;
        public final Preprocess preprocess;
        public final Layout layout;
        public final DType dtype;
        /** Per-channel (RGB) mean and std for float input, or null (0 and 1). */
        public final float[] mean;
        /**
         * When not null, holds three finite values and none of them is 0, so dividing by it is
         * defined.
         */
        public final float[] std;

        public Input(int size, Preprocess preprocess, Layout layout, DType dtype, float[] mean, float[] std) {
            this.size = size;
            this.preprocess = preprocess;
            this.layout = layout;
            this.dtype = dtype;
            this.mean = mean;
            this.std = std;
        }
    }

    /** The {@code output} object. */
    public static final class Output {
        /** 1 = embedding, 2 = labels. */
        public final int kind;
        /**
         * Required and at least 1 for an embedding; for labels it is 0 when absent.
         */
        public final int dim;
        public final boolean normalize;
        /** Labels file name in the package directory (kind 2), else null. */
        public final String labels;
        public final boolean softmax;
        /**
         * Defaults to 5 when absent and is never negative.
         */
        public final int topK;
        /** Fallback dequantisation for quantised outputs; scale 0 = none. */
        public final float quantScale;
        /**
         * Any int; 0 when absent.
         */
        public final int quantZeroPoint;

        public Output(int kind, int dim, boolean normalize, String labels, boolean softmax, int topK,
                      float quantScale, int quantZeroPoint) {
            this.kind = kind;
            this.dim = dim;
            this.normalize = normalize;
            this.labels = labels;
            this.softmax = softmax;
            this.topK = topK;
            this.quantScale = quantScale;
            this.quantZeroPoint = quantZeroPoint;
        }
    }

    public final String id;
    public final String version;
    /**
     * Falls back to id only when the key is absent or null.
     */
    public final String name;
    public final Task task;
    public final String file;
    /**
     * Matched against PackageInstaller.HEX64 before the manifest is built.
     */
    public final String sha256;
    /**
     * Never empty after parse and wrapped unmodifiable, in the order ModelTweaks.accelerators
     * returns.
     */
    public final List<Accelerator> accelerators;
    public final Input input;
    public final Output output;
    /**
     * 0 when absent; never negative.
     */
    public final int memoryMB;
    /** {@code signature.keyId}, or null when unsigned. */
    public final String signatureKeyId;
    /** Legacy top-level {@code publicKeyId} and {@code sig}, or null. */
    public final String publicKeyId;
    public final String sig;

    public ModelManifest(String id, String version, String name, Task task, String file, String sha256,
                         List<Accelerator> accelerators, Input input, Output output, int memoryMB,
                         String signatureKeyId, String publicKeyId, String sig) {
        this.id = id;
        this.version = version;
        this.name = name;
        this.task = task;
        this.file = file;
        this.sha256 = sha256;
        this.accelerators = accelerators;
        this.input = input;
        this.output = output;
        this.memoryMB = memoryMB;
        this.signatureKeyId = signatureKeyId;
        this.publicKeyId = publicKeyId;
        this.sig = sig;
    }

    /** For example {@code 336x336 float32 NCHW, clip-two-view}. */
    public String inputSummary() {
        // A 224 tile of uint8 NHWC with center-crop gives "224x224 uint8 NHWC, center-crop".
        return input.size + "x" + input.size + " " + input.dtype.wire + " " + input.layout.name()
                + ", " + input.preprocess.wire;
    }

    /** For example {@code embedding 768, normalized} or {@code labels, top 5, softmax}. */
    public String outputSummary() {
        // Any kind other than 1 is rendered as labels.
        if (output.kind == 1) return "embedding " + output.dim + (output.normalize ? ", normalized" : "");
        return "labels, top " + output.topK + (output.softmax ? ", softmax" : "");
    }

    /** Parses manifest.json text. Unknown fields are ignored, and so are unknown accelerator tokens. */
    public static ModelManifest parse(String json) throws ManifestException {
        JSONObject o;
        try {
            o = new JSONObject(json);
        } catch (JSONException e) {
            throw new ManifestException("manifest.json is not a JSON object: " + e.getMessage());
        }
        String id = text(o, "", "id", null);
        // matches() requires the whole id to fit the pattern, not just a part of it.
        if (!NodeProtocol.MODEL_ID.matcher(id).matches())
            throw new ManifestException("id \"" + id + "\" must match " + NodeProtocol.MODEL_ID.pattern());
        String version = text(o, "", "version", null);
        String name = text(o, "", "name", id);
        Task task = token(o, "", "task", Task.values(), t -> t.wire);
        String file = fileName(o, "", "file");
        String sha256 = text(o, "", "sha256", null);
        if (!PackageInstaller.HEX64.matcher(sha256).matches())
            throw new ManifestException("sha256 must be 64 lowercase hex digits");

        // optJSONArray gives null both when the key is absent and when it is not an array.
        JSONArray accel = o.optJSONArray("accelerators");
        if (accel == null) throw new ManifestException("accelerators missing or not a list such as [\"gpu\", \"cpu\"]");
        ArrayList<String> wires = new ArrayList<>();
        for (int i = 0; i < accel.length(); i++) wires.add(accel.optString(i));
        List<Accelerator> accelerators = ModelTweaks.accelerators(wires);
        // For example ["tpu"] fails here, and the message lists gpu, npu, cpu, nnapi as the known
        // tokens.
        if (accelerators.isEmpty())
            throw new ManifestException("accelerators: none of " + wires + " is known ("
                    + String.join(", ", wires(Accelerator.values(), a -> a.wire)) + ")");
        int memoryMB = integer(o, "", "memoryMB", 0, 0, Integer.MAX_VALUE);

        JSONObject in = object(o, "input");
        // Defaults to "image" when absent; any other text is rejected.
        String kind = text(in, "input.", "kind", "image");
        if (!kind.equals("image")) throw new ManifestException("input.kind \"" + kind + "\" is not supported (only \"image\")");
        // Java evaluates the arguments left to right, so when several input fields are bad the
        // error names the first in this order.
        Input input = new Input(
                integer(in, "input.", "size", null, 1, 4096),
                token(in, "input.", "preprocess", Preprocess.values(), p -> p.wire),
                token(in, "input.", "layout", Layout.values(), Layout::name),
                token(in, "input.", "dtype", DType.values(), d -> d.wire),
                triple(in, "input.", "mean", false),
                triple(in, "input.", "std", true));

        JSONObject out = object(o, "output");
        // The first token match is "embedding" → 1; anything else that matched is "labels" → 2.
        int outKind = token(out, "output.", "kind", new String[]{"embedding", "labels"}, k -> k).equals("embedding") ? 1 : 2;
        // Embedding output needs task image-embedding and labels output needs
        // image-classification; for example, image-classification with output.kind "embedding" is
        // rejected.
        if ((outKind == 1) != (task == Task.IMAGE_EMBEDDING))
            throw new ManifestException("output.kind \"" + (outKind == 1 ? "embedding" : "labels")
                    + "\" does not fit task \"" + task.wire + "\"");
        // labels is read only for kind 2, so a labels key on an embedding output is ignored and
        // the field is null.
        Output output = new Output(outKind,
                integer(out, "output.", "dim", outKind == 1 ? null : 0, 1, Integer.MAX_VALUE),
                flag(out, "output.", "normalize"),
                outKind == 2 ? fileName(out, "output.", "labels") : null,
                flag(out, "output.", "softmax"),
                integer(out, "output.", "topK", 5, 0, Integer.MAX_VALUE),
                (float) number(out, "output.", "quantScale", 0),
                integer(out, "output.", "quantZeroPoint", 0, Integer.MIN_VALUE, Integer.MAX_VALUE));

        String signatureKeyId = null;
        // isNull is true both for an absent key and for JSON null, so a signature is optional, but
        // a present non-object such as a string is rejected.
        if (!o.isNull("signature")) {
            JSONObject s = o.optJSONObject("signature");
            if (s == null) throw new ManifestException("signature must be an object {\"keyId\", \"sig\"}");
            // Only keyId is read from the signature object; an empty keyId counts as none.
            signatureKeyId = optional(s, "signature.", "keyId");
        }
        return new ModelManifest(id, version, name, task, file, sha256,
                Collections.unmodifiableList(accelerators), input, output, memoryMB,
                signatureKeyId, optional(o, "", "publicKeyId"), optional(o, "", "sig"));
    }

    /**
     * Absent or null gives "missing", while a present non-object gives "must be an object".
     */
    private static JSONObject object(JSONObject o, String key) throws ManifestException {
        if (o.isNull(key)) throw new ManifestException(key + " missing");
        JSONObject v = o.optJSONObject(key);
        if (v == null) throw new ManifestException(key + " must be an object");
        return v;
    }

    /** A string field; a null fallback makes it required. */
    private static String text(JSONObject o, String path, String key, String fallback) throws ManifestException {
        Object v = o.opt(key);
        if (v == null || v == JSONObject.NULL) {
            if (fallback == null) throw new ManifestException(path + key + " missing");
            return fallback;
        }
        // Numbers pass and are turned into text, so a version of 2 reads as "2"; booleans, arrays
        // and objects are rejected.
        if (!(v instanceof String) && !(v instanceof Number))
            throw new ManifestException(path + key + " must be a string");
        String s = String.valueOf(v);
        // When a fallback exists an empty string is returned as is, so an empty name stays empty
        // and does not take the id.
        if (s.isEmpty() && fallback == null) throw new ManifestException(path + key + " is empty");
        return s;
    }

    /** A string field that reads as null when absent or empty. */
    private static String optional(JSONObject o, String path, String key) throws ManifestException {
        // The "" fallback makes absence, null and an empty string all read as null.
        String s = text(o, path, key, "");
        return s.isEmpty() ? null : s;
    }

    /** A file name inside the package directory. */
    private static String fileName(JSONObject o, String path, String key) throws ManifestException {
        String s = text(o, path, key, null);
        // Separators and dot names are refused so the name cannot leave the package directory;
        // "../model.tflite" fails on the slash.
        if (s.contains("/") || s.contains("\\") || s.equals(".") || s.equals(".."))
            throw new ManifestException(path + key + " \"" + s + "\" must be a file name in the package directory");
        return s;
    }

    private static double number(JSONObject o, String path, String key, double fallback) throws ManifestException {
        Object v = o.opt(key);
        if (v == null || v == JSONObject.NULL) return fallback;
        // A numeric string such as "0.5" is refused, and so are NaN and infinities.
        if (!(v instanceof Number) || !Double.isFinite(((Number) v).doubleValue()))
            throw new ManifestException(path + key + " must be a number");
        return ((Number) v).doubleValue();
    }

    /** An integer field in [min, max]; a null fallback makes it required. */
    private static int integer(JSONObject o, String path, String key, Integer fallback, int min, int max)
            throws ManifestException {
        Object v = o.opt(key);
        if (v == null || v == JSONObject.NULL) {
            if (fallback == null) throw new ManifestException(path + key + " missing");
            return fallback;
        }
        // A non-number becomes NaN, and NaN != rint(NaN) holds, so it is rejected together with
        // fractions such as 2.5, while 224.0 passes.
        double d = v instanceof Number ? ((Number) v).doubleValue() : Double.NaN;
        // A size of 5000 gives "input.size must be an integer from 1 to 4096"; a minimum alone
        // reads "of at least", and the full int range adds nothing.
        if (d != Math.rint(d) || d < min || d > max)
            throw new ManifestException(path + key + " must be an integer"
                    + (max == Integer.MAX_VALUE ? min == Integer.MIN_VALUE ? "" : " of at least " + min
                    : " from " + min + " to " + max));
        // The cast cannot overflow, because d was checked to lie within [min, max].
        return (int) d;
    }

    private static boolean flag(JSONObject o, String path, String key) throws ManifestException {
        Object v = o.opt(key);
        if (v == null || v == JSONObject.NULL) return false;
        // A string such as "true" is rejected; only a JSON boolean is accepted.
        if (!(v instanceof Boolean)) throw new ManifestException(path + key + " must be true or false");
        return (Boolean) v;
    }

    /** Three per-channel numbers, or null when absent; std values must not be 0. */
    private static float[] triple(JSONObject o, String path, String key, boolean divisor) throws ManifestException {
        // Absent and JSON null both leave the field null, which Input treats as mean 0 and std 1.
        if (o.isNull(key)) return null;
        JSONArray a = o.optJSONArray(key);
        if (a == null || a.length() != 3) throw new ManifestException(path + key + " must be a list of 3 numbers");
        float[] v = new float[3];
        for (int i = 0; i < 3; i++) {
            Object x = a.opt(i);
            if (!(x instanceof Number) || !Double.isFinite(((Number) x).doubleValue())
                    || (divisor && ((Number) x).doubleValue() == 0))
                throw new ManifestException(path + key + " must be a list of 3 numbers" + (divisor ? ", none 0" : ""));
            // Values are narrowed to float after the check on the double.
            v[i] = ((Number) x).floatValue();
        }
        return v;
    }

    /** The constant whose wire token equals the field's text. */
    private static <E> E token(JSONObject o, String path, String key, E[] values, Function<E, String> wire)
            throws ManifestException {
        String s = text(o, path, key, null);
        // The first constant whose token equals the text wins; "nchw" does not match NCHW.
        for (E e : values) if (wire.apply(e).equals(s)) return e;
        throw new ManifestException(path + key + " \"" + s + "\" is not one of " + String.join(", ", wires(values, wire)));
    }

    /**
     * Lists the tokens in declaration order for the error messages.
     */
    private static <E> List<String> wires(E[] values, Function<E, String> wire) {
        ArrayList<String> out = new ArrayList<>();
        for (E e : values) out.add(wire.apply(e));
        return out;
    }
}
