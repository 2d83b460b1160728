/*
 * Benchmark backend that loads a model file through the LiteRT compiled-model API on one chosen
 * accelerator. open builds the environment, then the model, then the buffers, fills the first
 * input with zeros, and hands all of them to a session. close releases them in reverse order, and
 * the session's close reuses it.
 */
package dev.ivo.aigateway.probe;

import android.content.Context;

import com.google.ai.edge.litert.Accelerator;
import com.google.ai.edge.litert.CompiledModel;
import com.google.ai.edge.litert.Environment;
import com.google.ai.edge.litert.TensorBuffer;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class BenchBackends$Compiled implements ProbeBench$Backend {
    public final Context ctx;
    public final Accelerator acc;

    public BenchBackends$Compiled(Context ctx, Accelerator acc) {
        this.ctx = ctx;
        this.acc = acc;
    }

    @Override
    public final String name() {
        // For example, an accelerator whose name() is GPU is reported as "litert-gpu".
        return "litert-" + this.acc.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public final String runtime() {
        return "litert 2.3.2";
    }

    @Override
    public final int threads() {
        // This backend sets no thread count, so it reports zero.
        return 0;
    }

    @Override
    public final ProbeBench$Session open(File targetFile, int floatInputs) {
        try {
            Environment environment = Environment.create(this.ctx);
            CompiledModel model = null;
            List<TensorBuffer> inputs = null;
            List<TensorBuffer> outputs = null;
            try {
                // The model is bound to this environment, so both must stay open together and be
                // closed by the same cleanup.
                model = CompiledModel.Companion.create(targetFile.getAbsolutePath(), new CompiledModel.Options(this.acc), environment);
                inputs = model.createInputBuffers(0);
                outputs = model.createOutputBuffers(0);
                if (floatInputs > 0) {
                    // Writes a zero-filled array of floatInputs values; with zero, the inputs stay
                    // as they were created.
                    inputs.get(0).writeFloat(new float[floatInputs]);
                }
            } catch (Throwable throwable) {
                // Release whatever was created before the failure.
                close(environment, model, inputs, outputs);
                // Resources not yet created are still null, so only those made before the failure
                // get closed.
                throw throwable;
            }
            return new BenchBackends$Compiled$Session(model, inputs, outputs, floatInputs, environment);
        } catch (Throwable thrown) {
            // Rethrows the original throwable, checked or not, without wrapping it, because open
            // declares no checked exceptions.
            throw sneakyThrow(thrown);
        }
    }

    /** Closes every non-null buffer, the model and the environment, ignoring failures. */
    public static void close(Environment environment, CompiledModel model, List<TensorBuffer> inputs, List<TensorBuffer> outputs) {
        // Buffers are closed before the model, and the model before the environment. Each close is
        // guarded on its own, so one failure does not skip the rest. Either list may be null.
        for (List<TensorBuffer> buffers : Arrays.asList(inputs, outputs)) {
            if (buffers != null) {
                for (TensorBuffer buffer : buffers) {
                    if (buffer != null) {
                        try {
                            buffer.close();
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        }
        if (model != null) {
            try {
                model.close();
            } catch (Throwable ignored) {
            }
        }
        if (environment != null) {
            try {
                environment.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the throwable leaves unchanged. The RuntimeException
        // return type only lets callers write throw.
        throw (T) thrown;
    }
}
