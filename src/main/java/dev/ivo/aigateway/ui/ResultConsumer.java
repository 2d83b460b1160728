package dev.ivo.aigateway.ui;

import androidx.fragment.app.Fragment;

import dev.ivo.aigateway.DeferredTask;

import java.util.function.Consumer;

/** The worker-thread callbacks a fragment hands to the repositories. */
public final class ResultConsumer implements Consumer {

    private final Fragment fragment;
    private final byte kind;
    private final Object target;

    public ResultConsumer(Fragment fragment, Object target, byte kind) {
        this.kind = kind;
        this.fragment = fragment;
        this.target = target;
    }

    /**
     * The kind decides what target and value must be. Kind 0 takes a View and an error string for
     * the PriceDialog. Any other kind takes a Handler and a DiscoveredHub list for the PairFragment. A
     * mismatched pairing fails with ClassCastException.
     */
    @Override
    public void accept(Object value) {
        switch (kind) {
            case 0 -> {
                var view = (android.view.View) target;
                var result = new android.os.Bundle();
                result.putString("error", (String) value);
                view.post(new DeferredTask((PriceDialog) fragment, result, (byte) 24));
            }
            default -> {
                @SuppressWarnings("unchecked")
                var groups = (java.util.List<dev.ivo.aigateway.pair.DiscoveredHub>) value;
                ((android.os.Handler) target).post(() -> ((PairFragment) fragment).render(groups));
            }
        }
    }

}
