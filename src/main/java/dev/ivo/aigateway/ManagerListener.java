package dev.ivo.aigateway;

import android.content.Context;

/** Handed to the RecipeManager, which keeps no reference to it; recipe progress refreshes the monitor itself. */
public final class ManagerListener {
    public ManagerListener(Context context) {
    }
}
