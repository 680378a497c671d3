/*
 * Draws its bitmap centred vertically on the text line: getSize reshapes the line's font metrics
 * so the line is as tall as the image, and draw shifts the canvas so the image sits midway between
 * the line's top and bottom.
 */
package com.norteno.dahai.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * 垂直居中的图片
 */
public class CenteredImageSpan extends ImageSpan {
    public CenteredImageSpan(Context context, final Bitmap b) {
        super(context, b);
    }

    /**
     * Update the text line height.
     */
    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
                       Paint.FontMetricsInt fontMetricsInt) {
        Drawable d = getDrawable();
        Rect rect = d.getBounds();

        if (fontMetricsInt != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            int fontHeight = fmPaint.bottom - fmPaint.top;
            int drHeight = rect.bottom - rect.top;

            // Splits the image height around a band of half the font height. Example: a 40px image
            // and a 20px font give top = 20 - 5 = 15 and bottom = 20 + 5 = 25, so the line runs
            // from -25 to +15 around the baseline, a height of 40.
            int top = drHeight / 2 - fontHeight / 4;
            int bottom = drHeight / 2 + fontHeight / 4;

            fontMetricsInt.ascent = -bottom;
            fontMetricsInt.top = -bottom;
            fontMetricsInt.bottom = top;
            fontMetricsInt.descent = top;
        }

        // The width is the right edge of the bounds, which equals the image width when the bounds
        // start at 0.
        return rect.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {
        Drawable b = getDrawable();
        canvas.save();
        // Centres the image in the line box. Example: top 0, bottom 60 and an image 40 tall give
        // transY = (60 - 0 - 40) / 2 + 0 = 10.
        int transY = (bottom - top - b.getBounds().bottom) / 2 + top;
        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }
}
