package dev.ivo.aigateway.ui;

import java.util.function.Consumer;

/** Hears how a listing save ended: null when saved, else the error ("FORBIDDEN" for 401/403). */
public interface PriceDialogCallback extends Consumer<String> {
}
