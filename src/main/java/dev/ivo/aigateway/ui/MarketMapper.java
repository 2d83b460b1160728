/*
 * A Function whose behaviour is chosen by the id byte given at construction. Ids 0 to 5 ignore the
 * input and return a new empty object. Ids 6 to 9 return the wire string or name of the given
 * ModelManifest value. Any other id casts the input to String and returns a new ArrayDeque.
 */
package dev.ivo.aigateway.ui;

import dev.ivo.aigateway.lifecycle.NetworkChoice$Net;
import dev.ivo.aigateway.metrics.Metrics$Histogram;
import dev.ivo.aigateway.model.ModelManifest;

import java.util.ArrayDeque;
import java.util.TreeMap;
import java.util.function.Function;

public final class MarketMapper implements Function {
    public final byte id;

    public MarketMapper(byte b) {
        this.id = b;
    }

    @Override
    public final Object apply(Object obj) {
        switch (this.id) {
            case 0:
                return new Market$Today();
            case 1:
                return new NetworkChoice$Net();
            case 2:
                return new NetworkChoice$Net();
            case 3:
                return new Metrics$Histogram();
            case 4:
                return new TreeMap();
            case 5:
                return new TreeMap();
            case 6:
                return ((ModelManifest.Task) obj).wire;
            case 7:
                return ((ModelManifest.Preprocess) obj).wire;
            case 8:
                return ((ModelManifest.Layout) obj).name();
            case 9:
                return ((ModelManifest.DType) obj).wire;
            default:
                // A non-String, non-null input throws ClassCastException here.
                String ignored = (String) obj;
                return new ArrayDeque();
        }
    }
}
