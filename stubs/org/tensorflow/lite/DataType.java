// Stand-in for TensorFlow Lite's org.tensorflow.lite.DataType (the library's native part cannot
// load on a JVM); only the types the app and the stand-in model use.
package org.tensorflow.lite;

public enum DataType {
    FLOAT32(4),
    UINT8(1),
    INT8(1);

    private final int byteSize;

    DataType(int byteSize) {
        this.byteSize = byteSize;
    }

    /** Bytes per element. */
    public int byteSize() {
        return byteSize;
    }
}
