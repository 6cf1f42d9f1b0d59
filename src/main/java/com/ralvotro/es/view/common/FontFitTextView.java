/*
 * Text view that shrinks its text size one pixel at a time until the text fits the width inside
 * the padding. It starts from the size the view had when constructed and goes no lower than 8 px.
 * The text is refitted whenever it changes and whenever the view's width changes.
 */
package com.ralvotro.es.view.common;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * 幅に収まるまで文字サイズを小さくするTextView（ホームメニューのラベル用）。
 * The size set at creation is the largest used; it never goes below MIN_TEXT_SIZE pixels.
 */
public class FontFitTextView extends TextView {
    /**
     * The loop stops here even if the text still overflows.
     */
    private static final float MIN_TEXT_SIZE = 8.0f;
    /**
     * Read after the super constructor, so it holds the size from XML attributes or the default,
     * in pixels.
     */
    private float mMaxTextSize;

    public FontFitTextView(Context context) {
        super(context);
        mMaxTextSize = getTextSize();
    }

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxTextSize = getTextSize();
    }

    public FontFitTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mMaxTextSize = getTextSize();
    }

    private void refitText(int width) {
        int available = width - getPaddingLeft() - getPaddingRight();
        // Runs also from the super constructor (setText) before mMaxTextSize is known.
        if (available <= 0 || mMaxTextSize <= 0) {
            return;
        }
        String text = getText().toString();
        // Trial sizes are set on a copy, so the view's own paint changes only in the final
        // setTextSize.
        TextPaint paint = new TextPaint(getPaint());
        float size = mMaxTextSize;
        paint.setTextSize(size);
        // Starting from 30 px, the loop tries 29, 28 and so on. It stops at the first size whose
        // measured width fits, or at 8.
        while (size > MIN_TEXT_SIZE && paint.measureText(text) > available) {
            size -= 1.0f;
            paint.setTextSize(size);
        }
        // Pixel units, because mMaxTextSize comes from getTextSize, which returns pixels.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        // Before the first layout getWidth is 0, so the refit is skipped until onSizeChanged
        // supplies a width.
        refitText(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends only on width, so height-only changes skip the refit.
        if (w != oldw) {
            refitText(w);
        }
    }
}
