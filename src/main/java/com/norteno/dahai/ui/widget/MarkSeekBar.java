/*
 * Draws a thumb drawable on top of a plain ProgressBar. The constructors read the thumb from the
 * markThumb style attribute. onDraw paints the bar and then the thumb at its intrinsic size,
 * placed at the padding's top-left corner and shifted left by thumbOffset. The thumb's place
 * depends only on padding, not on progress.
 */
package com.norteno.dahai.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.logging.util.Logger;
import com.norteno.dahai.R;

public class MarkSeekBar extends ProgressBar {
    public static final String TAG = MarkSeekBar.class.getSimpleName();
    private final Rect bounds = new Rect();
    private int topMark;
    private int leftMark;
    private int rightMark;
    private int bottomMark;
    private Drawable thumb;
    private float thumbOffset = 20.0F;

    public MarkSeekBar(Context context) {
        this(context, null);
    }

    public MarkSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MarkSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The markThumb attribute is read as the thumb. If the attribute is missing,
        // the thumb stays null and drawThumb draws nothing.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MarkSeekBar, defStyle, 0);
        Drawable d = a.getDrawable(R.styleable.MarkSeekBar_markThumb);
        this.setThumb(d);
        a.recycle();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The bar is drawn first so that the thumb is painted over the progress drawable.
        super.onDraw(canvas);
        drawThumb(canvas);
    }

    /**
     * The save and restoreToCount pair keeps the translate limited to the thumb. With paddingLeft
     * 30, the thumb's left edge lands at 10, because thumbOffset is 20.
     */
    void drawThumb(Canvas canvas) {
        if (this.thumb != null) {
            int thumbSaveCount = canvas.save();

            Logger.log(TAG, "paddingLeft: " + getPaddingLeft() + "paddingTop: " + getPaddingTop());
            canvas.translate(this.getPaddingLeft() - this.thumbOffset, this.getPaddingTop());
            this.thumb.setBounds(0, 0, thumb.getIntrinsicWidth(), thumb.getIntrinsicHeight());
            this.thumb.draw(canvas);
            canvas.restoreToCount(thumbSaveCount);
        }

    }

    /**
     * Passing null stops the thumb from being drawn. The view is not invalidated here, so the
     * change appears on the next draw.
     */
    public void setThumb(Drawable thumb) {
        this.thumb = thumb;
    }
}
