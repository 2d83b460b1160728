/*
 * Wraps one opened LiteRT compiled model with its input and output buffers, so a benchmark can run
 * it repeatedly and release everything at once. The session owns the model, the buffers and the
 * environment from construction until close.
 */
package dev.ivo.aigateway.probe;

import com.google.ai.edge.litert.CompiledModel;
import com.google.ai.edge.litert.Environment;
import com.google.ai.edge.litert.TensorBuffer;

import java.util.List;

public final class BenchBackends$Compiled$Session implements ProbeBench$Session {
    public final CompiledModel model;
    public final Environment env;
    public final List<TensorBuffer> inputs;
    public final List<TensorBuffer> outputs;
    /**
     * Count of float input values written when the model was opened; zero means invoke reads no
     * output back.
     */
    public final int floatInputs;

    public BenchBackends$Compiled$Session(CompiledModel model, List<TensorBuffer> inputs, List<TensorBuffer> outputs, int floatInputs, Environment env) {
        this.model = model;
        this.inputs = inputs;
        this.outputs = outputs;
        this.floatInputs = floatInputs;
        this.env = env;
    }

    @Override
    public final void invoke() {
        // Runs signature index 0, the same index used to create both buffer lists.
        this.model.run(this.inputs, this.outputs, 0);
        // Reading the first output as floats pulls the result out of the buffer; the values are
        // discarded.
        if (this.floatInputs > 0) {
            this.outputs.get(0).readFloat();
        }
    }

    @Override
    public final void close() {
        BenchBackends$Compiled.close(this.env, this.model, this.inputs, this.outputs);
    }
}
