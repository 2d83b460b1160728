/*
 * Applies window insets as padding on up to three views: left and right on the host view, top on
 * the top view, bottom on the bottom view. Each padded side is set as a base value plus the inset,
 * so repeated inset passes do not accumulate. The other sides are read back and kept. Returning
 * CONSUMED keeps these insets from reaching child views.
 */
package dev.ivo.aigateway.ui;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Pads for the system bars and display cutout: the sides on the view itself, the top on an
 * optional top view, and the bottom on an optional bottom view, which also clears the keyboard.
 */
public final class RootInsetListener implements OnApplyWindowInsetsListener {

        private final View bottomView;
        private final View topView;
        private final int baseBottom;
        private final int baseLeft;
        private final int baseRight;
        private final int baseTop;

        public RootInsetListener(int baseLeft, int baseRight, @Nullable View topView, int baseTop, @Nullable View bottomView, int baseBottom) {
                this.baseLeft = baseLeft;
                this.baseRight = baseRight;
                this.topView = topView;
                this.baseTop = baseTop;
                this.bottomView = bottomView;
                this.baseBottom = baseBottom;
        }

        @Override
        public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
                var bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                        | WindowInsetsCompat.Type.displayCutout());
                // The keyboard inset is read on its own because only the bottom view has to clear
                // it.
                var ime = insets.getInsets(WindowInsetsCompat.Type.ime());
                view.setPadding(baseLeft + bars.left, view.getPaddingTop(),
                        baseRight + bars.right, view.getPaddingBottom());
                if (topView != null) {
                        topView.setPadding(topView.getPaddingLeft(), baseTop + bars.top,
                                topView.getPaddingRight(), topView.getPaddingBottom());
                }
                if (bottomView != null) {
                        // The larger of bar and keyboard is taken, not their sum, because the
                        // keyboard inset is measured from the window's bottom edge; e.g. base 16,
                        // bars 48 and ime 300 give 316, and with the keyboard closed it gives 64.
                        bottomView.setPadding(bottomView.getPaddingLeft(), bottomView.getPaddingTop(),
                                bottomView.getPaddingRight(),
                                baseBottom + Math.max(bars.bottom, ime.bottom));
                }
                return WindowInsetsCompat.CONSUMED;
        }
}
