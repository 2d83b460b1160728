/*
 * A LinearLayout whose offered width is capped at the content_max_width dimension, which is read
 * once in the constructor.
 */
package dev.ivo.aigateway.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import dev.ivo.aigateway.R;

public class MaxWidthLinearLayout extends LinearLayout {
    public final int maxWidth;

    public MaxWidthLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.maxWidth = context.getResources().getDimensionPixelSize(R.dimen.content_max_width);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        // Only widths above the cap are changed, and the mode is kept. For example, 1200px EXACTLY
        // with a 600px cap becomes 600px EXACTLY, while 400px passes through unchanged.
        if (widthSize > maxWidth) {
            int mode = View.MeasureSpec.getMode(widthMeasureSpec);
            if (mode == View.MeasureSpec.UNSPECIFIED) {
                // an unspecified width is capped at maxWidth
                mode = View.MeasureSpec.AT_MOST;
            }
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, mode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
