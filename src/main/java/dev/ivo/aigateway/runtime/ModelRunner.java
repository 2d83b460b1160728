package dev.ivo.aigateway.runtime;

import android.graphics.Bitmap;

import java.io.IOException;

/**
 * An inference runtime behind one call: {@code run(bitmap) -> RunResult}.
 */
public interface ModelRunner {
    /**
     * @throws IOException if the model file cannot be read.
     */
    void load() throws IOException;

    /**
     * Needs load() first; the runners dereference handles that only load sets.
     */
    RunResult run(Bitmap source, Timings timings);

    void unload();

    /** Short name of the backend in use. */
    String backend();
}
