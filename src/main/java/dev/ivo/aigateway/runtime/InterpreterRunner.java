/*
 * Runs a .tflite model through the TensorFlow Lite Interpreter on CPU threads. The constructor
 * fixes the thread count, defaulting to 4. load builds the interpreter from the model file in one
 * of three ways and checks the first input tensor's type and element count against the manifest.
 * It also allocates direct input and output buffers plus one packing array that matches the input
 * type. run renders tiles and packs each one as raw bytes or normalised floats, then invokes the
 * model. Its output is read as floats or dequantised from uint8 or int8, and the collected
 * predictions are decoded. unload closes the interpreter and delegate and recycles the tile.
 */
package dev.ivo.aigateway.runtime;

import android.graphics.Bitmap;

import dev.ivo.aigateway.Helpers;
import dev.ivo.aigateway.model.ModelManifest;
import dev.ivo.aigateway.model.ModelManifest.DType;
import dev.ivo.aigateway.model.ModelManifest.Input;
import dev.ivo.aigateway.model.ModelManifest.Layout;
import dev.ivo.aigateway.model.ModelPackage;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.tensorflow.lite.DataType;
import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.Tensor;

/**
 * Runs a .tflite model through the TensorFlow Lite {@link Interpreter} with XNNPACK on the CPU.
 * Accepts uint8 or float32 input and float32, uint8 or int8 output.
 */
public final class InterpreterRunner implements ModelRunner {
    public final ModelPackage pkg;
    public final TileRenderer tiles;
    public final RunResult decoder;
    public final int threads;

    public Interpreter interp;
    public AutoCloseable delegate;  // closed on unload
    public ByteBuffer in;
    public ByteBuffer out;
    /**
     * Only one of bytes and floats is set by load, chosen by input type; run branches on whether
     * bytes is null.
     */
    public byte[] bytes;    // reused packing buffer, uint8
    public float[] floats;  // reused packing buffer, float32

    public InterpreterRunner(ModelPackage pkg) {
        this.pkg = pkg;
        this.threads = pkg.tweaks.numThreads != null ? pkg.tweaks.numThreads : 4;
        this.tiles = new TileRenderer(pkg.manifest.input.size, pkg.manifest.input.preprocess);
        this.decoder = new RunResult(pkg);
    }

    @Override public String backend() {
        return "interpreter-xnnpack";
    }

    @Override public void load() throws IOException {
        Interpreter.Options opts = new Interpreter.Options();
        opts.setNumThreads(threads);
        opts.setUseXNNPACK(true);

        File model = pkg.modelFile;
        // mmapModel false: copy the file into a direct buffer; true: map it read-only;
        // null: let the interpreter open the file itself.
        Interpreter made;
        // Comparing through Boolean.FALSE.equals lets a null tweak fall through without an
        // unboxing exception.
        if (Boolean.FALSE.equals(pkg.tweaks.mmapModel)) {
            ByteBuffer owned;
            try (RandomAccessFile raf = new RandomAccessFile(model, "r");
                 FileChannel ch = raf.getChannel()) {
                owned = ByteBuffer.allocateDirect((int) ch.size()).order(ByteOrder.nativeOrder());
                // A channel read may fill only part of the buffer, so this loops until it is full
                // or a read returns nothing.
                while (owned.hasRemaining() && ch.read(owned) > 0) {
                    // drain
                }
                // Rewound so the interpreter sees the model from byte 0.
                owned.rewind();
            }
            made = new Interpreter(owned, opts);
        } else if (Boolean.TRUE.equals(pkg.tweaks.mmapModel)) {
            MappedByteBuffer mapped;
            try (RandomAccessFile raf = new RandomAccessFile(model, "r");
                 FileChannel ch = raf.getChannel()) {
                // The mapping stays valid after the channel and file are closed.
                mapped = ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size());
            }
            made = new Interpreter(mapped, opts);
        } else {
            made = new Interpreter(model, opts);
        }
        this.interp = made;

        // Check the manifest against the model's input tensor before any run.
        Input spec = pkg.manifest.input;
        Tensor t = made.getInputTensor(0);
        // Every manifest dtype other than UINT8 expects a FLOAT32 tensor.
        DataType want = spec.dtype == DType.UINT8 ? DataType.UINT8 : DataType.FLOAT32;
        if (t.dataType() != want) {
            throw new IllegalStateException("input tensor is " + t.dataType()
                    + ", manifest says " + spec.dtype.wire);
        }
        // Only the element count is compared, e.g. size 224 needs 150528, so both 1×224×224×3 and
        // 1×3×224×224 shapes pass.
        int elements = spec.size * spec.size * 3;
        if (t.numElements() != elements) {
            throw new IllegalStateException("input tensor shape " + Arrays.toString(t.shape())
                    + " does not match size " + spec.size);
        }
        // Sized from the tensor, e.g. float32 at 224 needs 602112 bytes.
        this.in = ByteBuffer.allocateDirect(t.numBytes()).order(ByteOrder.nativeOrder());
        this.out = ByteBuffer.allocateDirect(interp.getOutputTensor(0).numBytes())
                .order(ByteOrder.nativeOrder());
        if (want == DataType.UINT8) {
            this.bytes = new byte[elements];
        } else {
            this.floats = new float[elements];
        }
    }

    @Override public RunResult run(Bitmap source, Timings timings) {
        ModelManifest m = pkg.manifest;
        Input input = m.input;

        ArrayList<float[]> predictions = new ArrayList<>(2);
        long t = System.nanoTime();
        List<int[]> tilePixels = tiles.render(source);
        t = timings.since("render", t);

        for (int[] pixels : tilePixels) {
            in.clear();
            if (bytes != null) {
                // raw channel bytes into the tensor; manifest mean/std are not applied
                Layout layout = input.layout;
                // length is the pixel count. At 224 it is 50176, so in NCHW green starts at 50176
                // and blue at 100352, while the other layout interleaves r, g, b at i*3.
                int length = pixels.length;
                for (int i = 0; i < length; i++) {
                    int pixel = pixels[i];
                    // Pixels are 0xAARRGGBB, so alpha is dropped.
                    byte r = (byte) (pixel >> 16 & 0xff);
                    byte g = (byte) (pixel >> 8 & 0xff);
                    byte b = (byte) (pixel & 0xff);
                    if (layout == Layout.NCHW) {
                        bytes[i] = r;
                        bytes[length + i] = g;
                        bytes[(length << 1) + i] = b;
                    } else {
                        int o = i * 3;
                        bytes[o] = r;
                        bytes[o + 1] = g;
                        bytes[o + 2] = b;
                    }
                }
                // This put advances the buffer's position, which is why in is rewound before the
                // run.
                in.put(bytes);
            } else {
                float[] mean = input.mean != null ? input.mean.clone() : null;
                float[] std  = input.std  != null ? input.std.clone()  : null;
                Helpers.packFloat(pixels, input.layout, mean, std, floats);
                // The float view starts at the buffer's position 0, which clear just set.
                in.asFloatBuffer().put(floats);
            }
            in.rewind();

            out.clear();
            t = timings.since("pack", t);

            interp.run(in, out);
            t = timings.since("invoke", t);

            Tensor outTensor = interp.getOutputTensor(0);
            float[] pred;
            // Rewound so the prediction is read from the first output byte.
            out.rewind();
            if (outTensor.dataType() == DataType.FLOAT32) {
                pred = new float[outTensor.numElements()];
                out.asFloatBuffer().get(pred);
            } else {
                // dequantise preserving the zero point
                byte[] raw = new byte[outTensor.numElements()];
                out.get(raw);
                float srcScale;
                int zp;
                Tensor.QuantizationParams qp = outTensor.quantizationParams();
                // The tensor's own quantisation wins when its scale is positive; otherwise the
                // manifest's output scale and zero point apply.
                if (qp != null && qp.getScale() > 0) {
                    srcScale = qp.getScale();
                    zp = qp.getZeroPoint();
                } else {
                    srcScale = m.output.quantScale;
                    zp = m.output.quantZeroPoint;
                }
                switch (outTensor.dataType()) {
                    case UINT8:
                        pred = new float[raw.length];
                        for (int i = 0; i < raw.length; i++) {
                            int u = raw[i] & 0xff;
                            // E.g. scale 0.00390625, zero point 0 and u = 128 give 0.5. Without a
                            // positive scale, the zero point is ignored and 0..255 maps to 0..1.
                            pred[i] = srcScale > 0 ? (u - zp) * srcScale : u / 255f;
                        }
                        break;
                    case INT8:
                        pred = new float[raw.length];
                        for (int i = 0; i < raw.length; i++) {
                            // raw is signed here. E.g. zero point -128, scale 0.00390625 and raw 0
                            // give 0.5; without a positive scale only the zero point is
                            // subtracted.
                            pred[i] = (raw[i] - zp) * (srcScale > 0 ? srcScale : 1f);
                        }
                        break;
                    default:
                        throw new IllegalStateException("unsupported output type " + outTensor.dataType());
                }
            }
            predictions.add(pred);
            t = timings.since("postprocess", t);
        }
        RunResult r = decoder.decode(predictions);
        // Decoding time is added to the same "postprocess" key as the per-tile reads.
        timings.since("postprocess", t);
        return r;
    }

    @Override public void unload() {
        if (interp != null) {
            // Close failures are swallowed so unload always finishes; nulling the fields makes a
            // repeat call skip them.
            try { interp.close(); } catch (Throwable ignored) { }
            interp = null;
        }
        if (delegate != null) {
            try { delegate.close(); } catch (Throwable ignored) { }
            delegate = null;
        }
        in = out = null;
        Bitmap tile = tiles.tile;
        // The renderer's bitmap is recycled and cleared so a later render allocates a new one.
        if (tile != null) {
            tile.recycle();
            tiles.tile = null;
        }
    }
}
