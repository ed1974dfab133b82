/*
 * Fits a single line of text to its view by shrinking the font inside onMeasure, then measuring
 * again at the new size.
 */
package com.fenvinor.android.sdk.util;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.TextView;

import com.fenvinor.android.sdk.AppDavis;

/**
 * A one-line TextView that, while the appconf's iconad_text_font_ajust_width is on, shrinks its
 * text size until the text fits the view's width.
 */
public class FontSizeFitTextView extends TextView {

    private static final float MIN_TEXT_SIZE = 1f;

    public FontSizeFitTextView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!AppDavis.getAppConfInfo().getIconAdConf().isTextFontAdjustWidth()) {
            return;
        }
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        if (width <= 0) {
            return;
        }
        String text = getText().toString();
        // A copy, so trial sizes do not touch the view's own paint.
        Paint paint = new Paint(getPaint());
        float size = getTextSize();
        paint.setTextSize(size);
        while (size > MIN_TEXT_SIZE && paint.measureText(text) > width) {
            // Example: text that measures 130 px at size 20 in a 100 px width drops 1 px at a time
            // until it fits or reaches 1 px. The size only goes down, and later text starts from
            // the smaller size.
            size = Math.max(size - 1f, MIN_TEXT_SIZE);
            paint.setTextSize(size);
        }
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            // Measured again so the height follows the smaller text.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
