/*
 * Contract for a benchmark backend: it names itself and its runtime, reports its threads, and
 * opens sessions on a model file.
 */
package dev.ivo.aigateway.probe;

import java.io.File;
import java.io.IOException;

public interface ProbeBench$Backend {
    String name();

    String runtime();

    int threads();

    ProbeBench$Session open(File model, int floatInputs) throws IOException;
}
