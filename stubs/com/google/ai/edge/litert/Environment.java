// Stand-in for LiteRT's com.google.ai.edge.litert.Environment (not on Maven Central); it holds no
// native state.
package com.google.ai.edge.litert;

import android.content.Context;

public final class Environment implements AutoCloseable {
    private Environment() {
    }

    /** Any context is accepted, null too. */
    public static Environment create(Context context) {
        return new Environment();
    }

    @Override
    public void close() {
    }
}
