/*
 * Runs a float32 image model through LiteRT's compiled-model API. The constructor rejects
 * non-float32 manifests and sizes one reusable tile array; load then creates the environment, the
 * compiled model and its input and output buffers, which run needs first. For each frame, run
 * renders one or more tiles, packs each into img, writes it to the first input buffer, invokes the
 * model and reads the first output. The per-tile outputs are decoded into one RunResult. unload
 * closes the native handles and recycles the renderer's tile bitmap.
 */
package dev.ivo.aigateway.runtime;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.ai.edge.litert.Accelerator;
import com.google.ai.edge.litert.CompiledModel;
import com.google.ai.edge.litert.Environment;
import com.google.ai.edge.litert.TensorBuffer;

import dev.ivo.aigateway.Helpers;
import dev.ivo.aigateway.model.ModelManifest.DType;
import dev.ivo.aigateway.model.ModelManifest.Input;
import dev.ivo.aigateway.model.ModelPackage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Runs the model through LiteRT's {@link CompiledModel} on the given {@link Accelerator}.
 * Only float32 inputs are supported.
 */
public final class CompiledModelRunner implements ModelRunner {
    public final Context ctx;
    public final ModelPackage pkg;
    public final Accelerator acc;
    public final TileRenderer tiles;
    public final RunResult decoder;
    public final float[] img;

    public Environment env;
    public CompiledModel cm;
    public List<TensorBuffer> ins;
    public List<TensorBuffer> outs;

    public CompiledModelRunner(Context ctx, ModelPackage pkg, Accelerator acc) {
        // Checked before anything is allocated, so a mismatched package fails without creating
        // native resources.
        if (pkg.manifest.input.dtype != DType.FLOAT32) {
            throw new IllegalArgumentException("CompiledModelRunner needs float32 input");
        }
        this.ctx = ctx;
        this.pkg = pkg;
        this.acc = acc;
        this.tiles = new TileRenderer(pkg.manifest.input.size, pkg.manifest.input.preprocess);
        this.decoder = new RunResult(pkg);
        // size is the tile side, so img holds one tile's three channels, e.g. 224 gives 3
        // × 224 × 224 = 150528 floats.
        int size = pkg.manifest.input.size;
        this.img = new float[3 * size * size];
    }

    @Override public String backend() {
        // Locale.ROOT keeps lower-casing independent of the device language, e.g. GPU gives
        // "litert-gpu".
        return "litert-" + acc.name().toLowerCase(Locale.ROOT);
    }

    @Override public void load() {
        File model = pkg.modelFile;
        if (!model.isFile()) throw new IllegalStateException("model missing: " + model);
        // The environment must exist before the compiled model. The buffers come from the model
        // for index 0, the same index run passes.
        env = Environment.create(ctx);
        cm = CompiledModel.Companion.create(
                model.getAbsolutePath(),
                new CompiledModel.Options(acc),
                env);
        ins = cm.createInputBuffers(0);
        outs = cm.createOutputBuffers(0);
    }

    @Override public RunResult run(Bitmap source, Timings timings) {
        Input in = pkg.manifest.input;
        // Copies are handed to packFloat rather than the manifest's own arrays.
        float[] mean = in.mean != null ? in.mean.clone() : null;
        float[] std  = in.std  != null ? in.std.clone()  : null;

        ArrayList<float[]> predictions = new ArrayList<>(2);
        long t = System.nanoTime();
        List<int[]> tilePixels = tiles.render(source);
        // Each since call returns the clock reading that starts the next phase, so phases share
        // one timestamp.
        t = timings.since("render", t);

        for (int[] pixels : tilePixels) {
            Helpers.packFloat(pixels, in.layout, mean, std, img);
            // img is reused across tiles, so it must be written into the input buffer before the
            // next tile refills it.
            ins.get(0).writeFloat(img);
            t = timings.since("pack", t);

            cm.run(ins, outs, 0);
            t = timings.since("invoke", t);

            // One float array per tile, in the view order TileRenderer produced.
            predictions.add(outs.get(0).readFloat());
            t = timings.since("postprocess", t);
        }
        RunResult r = decoder.decode(predictions);
        timings.since("postprocess", t);
        return r;
    }

    @Override public void unload() {
        // Either list is null if load never ran or stopped early, so both are checked before
        // closing.
        for (List<TensorBuffer> buffers : Arrays.asList(ins, outs)) {
            if (buffers == null) continue;
            for (TensorBuffer b : buffers) quietly(b);
        }
        quietly(cm);
        quietly(env);
        // Clearing the handles means run needs a fresh load after this.
        ins = outs = null;
        cm = null;
        env = null;
        // The renderer owns the tile bitmap; nulling it makes the next render allocate a new one.
        Bitmap tile = tiles.tile;
        if (tile != null) {
            tile.recycle();
            tiles.tile = null;
        }
    }

    /** Closes a native handle, ignoring any failure. */
    private static void quietly(Object closeable) {
        if (closeable == null) return;
        try {
            if (closeable instanceof AutoCloseable) ((AutoCloseable) closeable).close();
        } catch (Throwable ignored) {
            // teardown is best-effort
        }
    }
}
