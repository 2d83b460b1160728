/*
 * Copies one slice of a byte array into another at the same offset, as a Runnable, so each slice
 * can run as a separate task.
 */
package dev.ivo.aigateway.probe;

public final class ProbeBench$SliceCopy implements Runnable {
    public final byte[] source;
    public final int offset;
    public final byte[] target;
    public final int length;

    /**
     * Example: offset 4096 and length 4096 copy bytes 4096 to 8191. Both arrays must hold offset
     * plus length bytes.
     */
    public ProbeBench$SliceCopy(byte[] source, int offset, byte[] target, int length) {
        this.source = source;
        this.offset = offset;
        this.target = target;
        this.length = length;
    }

    @Override
    public final void run() {
        // Copies one slice, at the same offset in both arrays.
        System.arraycopy(this.source, this.offset, this.target, this.offset, this.length);
    }
}
