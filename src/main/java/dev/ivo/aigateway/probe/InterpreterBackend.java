/*
 * Benchmark backend that runs a model through the TensorFlow Lite interpreter with XNNPACK and a
 * fixed thread count. open memory-maps the model and builds the interpreter. It then allocates
 * direct buffers sized for the first input and output tensors, and passes them with the
 * interpreter to a session.
 */
package dev.ivo.aigateway.probe;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

import org.tensorflow.lite.Interpreter;

public final class InterpreterBackend implements ProbeBench$Backend {
    public final int threads;

    public InterpreterBackend(int threads) {
        this.threads = threads;
    }

    @Override
    public final String name() {
        return "interpreter-xnnpack";
    }

    @Override
    public final String runtime() {
        return "litert 2.3.2";
    }

    @Override
    public final int threads() {
        return this.threads;
    }

    @Override
    public final ProbeBench$Session open(File model, int floatInputs) throws IOException {
        Interpreter.Options options = new Interpreter.Options();
        options.setNumThreads(this.threads);
        options.setUseXNNPACK(true);
        Interpreter interpreter;
        try (RandomAccessFile raf = new RandomAccessFile(model, "r");
             FileChannel channel = raf.getChannel()) {
            // The read-only mapping stays valid after the channel and file are closed, so the
            // interpreter can keep using it.
            interpreter = new Interpreter(channel.map(FileChannel.MapMode.READ_ONLY, 0L, channel.size()), options);
        }
        // Direct buffers use native byte order, as the interpreter requires. Sizes come from
        // tensor 0 only.
        ByteBuffer inBuf = ByteBuffer.allocateDirect(interpreter.getInputTensor(0).numBytes()).order(ByteOrder.nativeOrder());
        ByteBuffer outBuf = ByteBuffer.allocateDirect(interpreter.getOutputTensor(0).numBytes()).order(ByteOrder.nativeOrder());
        return new InterpreterBackend$Session(inBuf, outBuf, interpreter);
    }
}
