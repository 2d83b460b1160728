/*
 * Animates scale and elevation on focus change and, for Material cards, doubles the stroke width
 * while focused; it holds only its two configured values, so one instance can serve many views.
 */
package dev.ivo.aigateway.ui;

import android.view.View;

import com.google.android.material.card.MaterialCardView;

/**
 * Focus feedback: a focused view scales up and lifts, and a card's stroke doubles in width.
 */
public final class FocusScaleListener implements View.OnFocusChangeListener {

    private final float scaleFactor;
    private final int strokeWidth;

    public FocusScaleListener(float scaleFactor, int strokeWidth) {
        this.scaleFactor = scaleFactor;
        this.strokeWidth = strokeWidth;
    }

    @Override
    public void onFocusChange(View v, boolean focused) {
        v.animate()
                .scaleX(focused ? scaleFactor : 1f)
                .scaleY(focused ? scaleFactor : 1f)
                .translationZ(focused ? 8f : 0f)
                .setDuration(150)
                .start();
        // Other views get only the animation; for a card built with strokeWidth 2, the stroke is 4
        // while focused and 2 otherwise.
        if (v instanceof MaterialCardView) {
            ((MaterialCardView) v).setStrokeWidth(focused ? strokeWidth *2 : strokeWidth);
        }
    }

}
