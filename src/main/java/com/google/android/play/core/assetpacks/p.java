package com.google.android.play.core.assetpacks;

import android.content.Context;

/** Holds the Context the model runtimes are created with (ConnectionPool's selector reads it). */
public final class p {
    public final Context a;

    public p(Context a) {
        this.a = a;
    }
}
