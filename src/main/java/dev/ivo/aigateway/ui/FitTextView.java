package dev.ivo.aigateway.ui;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * Single-line text view that shrinks its text to fit the width. When the text would
 * have to shrink below 55% of its full size, it wraps at full size instead.
 */
public final class FitTextView extends AppCompatTextView {
    /**
     * Reused on every measure, so measuring at full size never changes the view's own paint.
     */
    public final TextPaint probe = new TextPaint();
    /** Full text size in px; -1 until it is read from the view. */
    public float maxPx = -1;

    public FitTextView(Context context) {
        this(context, null);
    }

    public FitTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Starts as one line; onMeasure switches to wrapping when shrinking is not enough.
        setMaxLines(1);
        setHorizontallyScrolling(false);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first measure reads the size set by attributes or style.
        if (maxPx < 0) maxPx = getTextSize();
        // The width available to the text, without compound padding and drawables.
        int width = View.MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
        CharSequence text = getText();
        // With an unspecified width, no width or empty text, the size and line count stay as they
        // are.
        if (View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.UNSPECIFIED && width > 0 && text.length() > 0) {
            // Measure at full size with a copy of the view's paint.
            TextPaint paint = getPaint();
            probe.set(paint);
            probe.setTextSize(maxPx);
            float need = probe.measureText(text, 0, text.length());
            // Scale down to the width, with 2% to spare.
            float fit = need <= width ? maxPx : maxPx * width / need * 0.98f;
            // Below 55% of the full size, wrap at full size instead.
            boolean wrap = fit < maxPx * 0.55f;
            float size = maxPx;
            if (!wrap) {
                size = fit;
            }
            int lines = wrap ? Integer.MAX_VALUE : 1;
            // Set only on change, because setMaxLines requests a new layout.
            if (getMaxLines() != lines) {
                setMaxLines(lines);
            }
            // The half-pixel tolerance stops re-setting over rounding. super.setTextSize skips the
            // override below, so maxPx stays the full size.
            if (Math.abs(size - getTextSize()) > 0.5f) {
                super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public final void onTextChanged(CharSequence text, int start, int before, int count) {
        super.onTextChanged(text, start, before, count);
        // A text change needs a refit, so it triggers a new measure, except while the view is GONE
        // or has no layout params.
        if (getLayoutParams() != null && getVisibility() != View.GONE) requestLayout();
    }

    @Override
    public final void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // An explicit size becomes the new full size.
        maxPx = getTextSize();
    }

    @Override
    public void setTextAppearance(int resId) {
        super.setTextAppearance(resId);
        // The next measure picks up the size of the new appearance.
        maxPx = -1;
    }
}
