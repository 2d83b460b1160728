// Stand-in for LiteRT's com.google.ai.edge.litert.CompiledModel (not on Maven Central): it runs a
// StandinModel (format in org/tensorflow/lite/StandinModel.java) on the JVM for CPU and GPU and
// refuses NPU, since this host has none.
package com.google.ai.edge.litert;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.tensorflow.lite.StandinModel;

public final class CompiledModel implements AutoCloseable {
    public static final Companion Companion = new Companion();

    private final StandinModel model;
    private boolean closed;

    private CompiledModel(StandinModel model) {
        this.model = model;
    }

    public List<TensorBuffer> createInputBuffers(int signatureIndex) {
        check(signatureIndex);
        return Collections.singletonList(new TensorBuffer(model.input));
    }

    public List<TensorBuffer> createOutputBuffers(int signatureIndex) {
        check(signatureIndex);
        return Collections.singletonList(new TensorBuffer(model.output));
    }

    /** Computes output buffer 0 from input buffer 0. */
    public void run(List<TensorBuffer> inputs, List<TensorBuffer> outputs, int signatureIndex) {
        check(signatureIndex);
        TensorBuffer in = inputs.get(0);
        TensorBuffer out = outputs.get(0);
        if (in.closed || out.closed) throw new IllegalStateException("TensorBuffer is closed");
        if (in.tensor != model.input || out.tensor != model.output) {
            throw new IllegalArgumentException("buffers were not created by this model");
        }
        float[] y = model.run(in.values);
        System.arraycopy(y, 0, out.values, 0, y.length);
    }

    private void check(int signatureIndex) {
        if (closed) throw new IllegalStateException("CompiledModel is closed");
        if (signatureIndex != 0) {
            throw new IllegalArgumentException("signature " + signatureIndex + " does not exist (the stand-in model has one)");
        }
    }

    @Override
    public void close() {
        closed = true;
    }

    public static final class Companion {
        private Companion() {
        }

        public CompiledModel create(String filePath, Options options, Environment environment) {
            boolean jvm = false;
            boolean npu = false;
            for (Accelerator a : options.accelerators) {
                if (a == Accelerator.NPU) npu = true; else jvm = true;
            }
            // GPU also runs on the JVM here, and NPU alone always fails, unlike LiteRT, which uses
            // the device's GPU or NPU.
            if (!jvm) {
                throw new IllegalStateException(npu ? "no NPU is available on this host" : "no accelerator given");
            }
            return new CompiledModel(StandinModel.read(new File(filePath)));
        }
    }

    public static final class Options {
        final Accelerator[] accelerators;

        public Options(Accelerator... accelerators) {
            this.accelerators = accelerators.clone();
        }
    }
}
