// Stand-in for TensorFlow Lite's org.tensorflow.lite.Tensor: one tensor of a StandinModel, with
// the type, shape and quantisation that the model file states.
package org.tensorflow.lite;

public final class Tensor {
    private final DataType dataType;
    private final int[] shape;
    private final int numElements;
    private final QuantizationParams quantizationParams;

    Tensor(DataType dataType, int[] shape, QuantizationParams quantizationParams) {
        int n = 1;
        for (int d : shape) n = Math.multiplyExact(n, d);
        Math.multiplyExact(n, dataType.byteSize()); // numBytes() must fit an int
        this.dataType = dataType;
        this.shape = shape.clone();
        this.numElements = n;
        this.quantizationParams = quantizationParams;
    }

    public DataType dataType() {
        return dataType;
    }

    public int numBytes() {
        return numElements * dataType.byteSize();
    }

    public int numElements() {
        return numElements;
    }

    public int[] shape() {
        return shape.clone();
    }

    /** Scale 0 and zero point 0 when the model file states none, as TensorFlow Lite reports for unquantised tensors. */
    public QuantizationParams quantizationParams() {
        return quantizationParams;
    }

    public static final class QuantizationParams {
        private final float scale;
        private final int zeroPoint;

        public QuantizationParams(float scale, int zeroPoint) {
            this.scale = scale;
            this.zeroPoint = zeroPoint;
        }

        public float getScale() {
            return scale;
        }

        public int getZeroPoint() {
            return zeroPoint;
        }
    }
}
