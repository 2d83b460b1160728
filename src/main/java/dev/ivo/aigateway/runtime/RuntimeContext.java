package dev.ivo.aigateway.runtime;

import android.content.Context;

/** Holds the Context the model runtimes are created with (ConnectionPool's selector reads it). */
public final class RuntimeContext {
    public final Context context;

    public RuntimeContext(Context context) {
        this.context = context;
    }
}
