// Stand-in for LiteRT's com.google.ai.edge.litert.TensorBuffer (not on Maven Central): one
// tensor's values, held on the JVM.
package com.google.ai.edge.litert;

import org.tensorflow.lite.DataType;
import org.tensorflow.lite.Tensor;

public final class TensorBuffer implements AutoCloseable {
    final Tensor tensor;
    final float[] values;
    boolean closed;

    TensorBuffer(Tensor tensor) {
        this.tensor = tensor;
        this.values = new float[tensor.numElements()];
    }

    /** Copies {@code data} into the buffer from element 0; it may be shorter than the tensor. */
    public void writeFloat(float[] data) {
        check();
        if (data.length > values.length) {
            throw new IllegalArgumentException("writeFloat: " + data.length + " values into a tensor of " + values.length);
        }
        System.arraycopy(data, 0, values, 0, data.length);
    }

    /** Returns a fresh copy of the buffer's values. */
    public float[] readFloat() {
        check();
        return values.clone();
    }

    private void check() {
        if (closed) throw new IllegalStateException("TensorBuffer is closed");
        if (tensor.dataType() != DataType.FLOAT32) {
            throw new IllegalStateException("TensorBuffer holds " + tensor.dataType() + ", not FLOAT32");
        }
    }

    @Override
    public void close() {
        closed = true;
    }
}
