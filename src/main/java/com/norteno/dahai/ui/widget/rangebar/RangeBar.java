/*
 * Seek bar that marks points in time on its track and picks the nearest mark when the user lets
 * go. setTicks gives the mark times and the duration they are scaled against. onDraw puts one dot
 * per mark, placed the same way as the thumb. On lift, onTouchEvent asks nearestTick which mark is
 * in reach and tells the listener its index. Marks and thumb are both measured in pixels across
 * trackWidth from the left padding.
 */
package com.norteno.dahai.ui.widget.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.TypedValue;
import android.view.MotionEvent;

import java.util.List;

/**
 * A seek bar with a mark at each question point. When the thumb is let go within TICK_PIXELS of a
 * mark, the listener hears that mark's index.
 */
public class RangeBar extends AppCompatSeekBar {

    public interface OnSeekTickListener {
        void onSeekTick(int tickIndex);
    }

    /**
     * Catch distance in raw pixels, not scaled by screen density.
     */
    private static final float TICK_PIXELS = 40F;

    private Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float tickRadius;
    /**
     * Times of the marks in the same unit as durationMillis; each is drawn at its share of the
     * duration.
     */
    private List<Integer> ticksMillis;
    private int durationMillis;
    private OnSeekTickListener onSeekTickListener;

    public RangeBar(Context context) {
        super(context);
        tickPaint.setColor(Color.rgb(0xFF, 0xC1, 0x07));
        tickRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                context.getResources().getDisplayMetrics());
    }

    public void setOnSeekTickListener(OnSeekTickListener listener) {
        this.onSeekTickListener = listener;
    }

    /**
     * The list is kept, not copied: points added to it later are drawn too.
     */
    public void setTicks(List<Integer> ticksMillis, int durationMillis) {
        this.ticksMillis = ticksMillis;
        this.durationMillis = durationMillis;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // No marks before setTicks, and a duration of 0 would make tickX divide by zero.
        if (ticksMillis == null || durationMillis <= 0) {
            return;
        }
        for (int tick : ticksMillis) {
            // Vertically centred; tickX is measured from the start of the track, so the left
            // padding is added to line the dot up with the track.
            canvas.drawCircle(getPaddingLeft() + tickX(tick), getHeight() / 2F, tickRadius, tickPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The seek bar handles the gesture first, so getProgress already holds the lift position
        // when nearestTick reads it.
        boolean handled = super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP && isEnabled()) {
            int tickIndex = nearestTick();
            if (tickIndex >= 0 && onSeekTickListener != null) {
                onSeekTickListener.onSeekTick(tickIndex);
            }
        }
        return handled;
    }

    /**
     * The index of the mark nearest the thumb, if within TICK_PIXELS, else -1.
     */
    private int nearestTick() {
        if (ticksMillis == null || durationMillis <= 0 || getMax() <= 0) {
            return -1;
        }
        // Thumb position on the track in pixels; e.g. progress 30 of max 120 on a 400 px track is
        // 100 px.
        float thumbX = (float) getProgress() / getMax() * trackWidth();
        int nearest = -1;
        float nearestDistance = TICK_PIXELS;
        for (int i = 0; i < ticksMillis.size(); i++) {
            float distance = Math.abs(tickX(ticksMillis.get(i)) - thumbX);
            // The bound starts at TICK_PIXELS, so only marks within reach count. With <=, a mark
            // exactly 40 px away still counts, and of two equally close marks the later index
            // wins.
            if (distance <= nearestDistance) {
                nearest = i;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    private float tickX(int tickMillis) {
        // Same scale as the thumb; e.g. a mark at 15000 of 60000 ms on a 400 px track sits at 100
        // px, matching the thumb above, so a lift there picks that mark.
        return (float) tickMillis / durationMillis * trackWidth();
    }

    private int trackWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }
}
