// Stand-in for TensorFlow Lite's org.tensorflow.lite.Interpreter, whose native library cannot load
// on a JVM: it runs a StandinModel (format in StandinModel.java) on the JVM.
package org.tensorflow.lite;

import java.io.File;
import java.nio.ByteBuffer;

public final class Interpreter implements AutoCloseable {
    private final StandinModel model;
    private boolean closed;

    public Interpreter(File modelFile, Options options) {
        this.model = StandinModel.read(modelFile);
    }

    public Interpreter(ByteBuffer modelBuffer, Options options) {
        this.model = StandinModel.read(modelBuffer);
    }

    public Tensor getInputTensor(int index) {
        if (index != 0) throw new IllegalArgumentException("Invalid input Tensor index: " + index);
        return model.input;
    }

    public Tensor getOutputTensor(int index) {
        if (index != 0) throw new IllegalArgumentException("Invalid output Tensor index: " + index);
        return model.output;
    }

    /**
     * Reads the input tensor from {@code input} and writes the output tensor into {@code output},
     * both ByteBuffers used from index 0 in their own byte order; their positions do not move.
     */
    public void run(Object input, Object output) {
        if (closed) throw new IllegalStateException("The Interpreter has already been closed.");
        if (!(input instanceof ByteBuffer) || !(output instanceof ByteBuffer)) {
            throw new IllegalArgumentException("this stand-in takes a ByteBuffer input and output");
        }
        ByteBuffer in = (ByteBuffer) input;
        ByteBuffer out = (ByteBuffer) output;
        Tensor it = model.input;
        Tensor ot = model.output;
        if (in.capacity() < it.numBytes()) {
            throw new IllegalArgumentException("input buffer has " + in.capacity() + " bytes, the input tensor " + it.numBytes());
        }
        if (out.capacity() < ot.numBytes()) {
            throw new IllegalArgumentException("output buffer has " + out.capacity() + " bytes, the output tensor " + ot.numBytes());
        }
        float[] x = new float[it.numElements()];
        for (int i = 0; i < x.length; i++) {
            switch (it.dataType()) {
                case FLOAT32: x[i] = in.getFloat(4 * i); break;
                case UINT8: x[i] = in.get(i) & 0xff; break;
                default: x[i] = in.get(i);
            }
        }
        float[] y = model.run(x);
        for (int j = 0; j < y.length; j++) {
            if (ot.dataType() == DataType.FLOAT32) {
                out.putFloat(4 * j, y[j]);
            } else {
                out.put(j, (byte) (int) y[j]);
            }
        }
    }

    @Override
    public void close() {
        closed = true;
    }

    public static class Options {
        /** The stand-in computes on the calling thread; the count is accepted and not used. */
        public Options setNumThreads(int numThreads) {
            return this;
        }

        /** The stand-in has no delegates; the flag is accepted and not used. */
        public Options setUseXNNPACK(boolean useXNNPACK) {
            return this;
        }
    }
}
