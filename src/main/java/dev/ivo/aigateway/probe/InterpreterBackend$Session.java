/*
 * Times one TFLite interpreter over a fixed input and output buffer pair, rewinding both before
 * each run.
 */
package dev.ivo.aigateway.probe;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.tensorflow.lite.Interpreter;

public final class InterpreterBackend$Session implements ProbeBench$Session {
    public final ByteBuffer inBuf;
    public final ByteBuffer outBuf;
    public final Interpreter interpreter;

    public InterpreterBackend$Session(ByteBuffer inBuf, ByteBuffer outBuf, Interpreter interpreter) {
        this.inBuf = inBuf;
        this.outBuf = outBuf;
        this.interpreter = interpreter;
    }

    /**
     * Rewinding both buffers means every run starts them at position 0, whatever the previous run
     * left behind.
     */
    @Override
    public final void invoke() {
        ((Buffer) this.inBuf).rewind();
        ((Buffer) this.outBuf).rewind();
        this.interpreter.run(this.inBuf, this.outBuf);
    }

    /**
     * Only the interpreter is closed; the buffers stay with this object.
     */
    @Override
    public final void close() {
        // Only the interpreter needs closing; the direct buffers have no close of their own.
        this.interpreter.close();
    }
}
