/*
 * Image view that fits its drawable on first layout, then lets the user pinch-zoom and drag it by
 * editing one Matrix. onTouchEvent feeds every event to a ScaleGestureDetector, which drives
 * onScale and onScaleEnd, and to a GestureDetector, which reports single taps to an OnTapListener;
 * it then handles dragging itself from the average pointer position. The fitted scale sets
 * minScale and maxScale; pinching may overshoot them, and onScaleEnd then posts a ScaleAnimator
 * back to the bound. After each change centerImage or clampDrag shifts the matrix before
 * setImageMatrix shows it.
 */
package com.norteno.dahai.ui.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;

import com.logging.util.Logger;

public class ZoomImageView extends AppCompatImageView implements
        GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, ViewTreeObserver.OnGlobalLayoutListener {

    private static final String TAG = ZoomImageView.class.getSimpleName();

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    /**
     * Set false only in onGlobalLayout, so the fit runs once, on the first layout that has a
     * drawable; later layouts keep the user's zoom.
     */
    private boolean firstLayout = true;

    /**
     * Zoom bounds, recomputed by the fit in onGlobalLayout; a pinch may pass them and onScaleEnd
     * then animates back.
     */
    private float maxScale = DEFAULT_MAX_SCALE;
    private float minScale = 1.0f;
    private static final float DEFAULT_MAX_SCALE = 2.0f;

    /**
     * Scratch buffer for Matrix.getValues; getScale reads index 0, the x scale, which equals the y
     * scale because only uniform scales and translations are applied.
     */
    private final float[] matrixValues = new float[9];
    /**
     * Every method edits this matrix in place and then pushes it to the view with setImageMatrix.
     */
    private Matrix imageMatrix = new Matrix();

    /**
     * Average pointer position at the last drag step or pointer-count change; drag deltas are
     * measured from here.
     */
    private float lastX;
    private float lastY;

    private boolean isDragging = false;
    /**
     * Recomputed on each drag step and read by clampDrag, which only corrects an axis along which
     * the image is at least as large as the view.
     */
    private boolean canDragX;
    private boolean canDragY;

    /**
     * Set by onScale when the latest step lands outside the bounds; onScaleEnd animates back only
     * when it is true.
     */
    private boolean needsBounce;

    /**
     * Reset to zero on ACTION_UP or ACTION_CANCEL, so the next touch always re-anchors lastX and
     * lastY.
     */
    private int lastPointerCount;

    private OnTapListener tapListener;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scaleDetector = new ScaleGestureDetector(context, this);
        gestureDetector = new GestureDetector(context, this);
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering here makes onGlobalLayout run once the view has a measured size, which the
        // initial fit needs.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (Build.VERSION.SDK_INT >= 16) {
            getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

    public boolean onTouchEvent(MotionEvent motionEvent) {
        RectF rect;
        // Both detectors see every event, and returning true below keeps the whole gesture stream
        // coming to this view.
        scaleDetector.onTouchEvent(motionEvent);
        gestureDetector.onTouchEvent(motionEvent);

        int n = motionEvent.getPointerCount();

        float ax = 0.0F;//触点平均坐标
        float ay = 0.0F;
        // Averaging lets a multi-finger drag pan the image; fingers at (100,200) and (300,400)
        // give (200,300).
        for (int i = 0; i < n; i++) {
            ax += motionEvent.getX(i);
            ay += motionEvent.getY(i);
        }

        ax /= n;
        ay /= n;

        // Adding or lifting a finger makes the average jump, so the anchor moves to the new
        // average instead of translating the image by that jump.
        if (n != lastPointerCount) {
            isDragging = false;
            lastX = ax;
            lastY = ay;
        }

        lastPointerCount = n;

        // getAction is not masked, so pointer down and up events for extra fingers match no case;
        // only the pointer-count check above reacts to them.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                lastPointerCount = 0;
                Logger.debug(TAG, "Cancel");
                break;
            case MotionEvent.ACTION_MOVE:
                // motion距离
                rect = getMatrixRectF();
                float dx = ax - lastX;
                float dy = ay - lastY;
                // Nothing moves until the offset from the anchor passes the touch slop; the anchor
                // stays put meanwhile, so the first drag step applies the whole accumulated
                // offset.
                if (!isDragging)
                    isDragging = exceedsTouchSlop(dx, dy);

                if (isDragging) {
                    Logger.debug(TAG, "isDrag---");
                    canDragY = true;
                    canDragX = true;
                    // An axis where the image is narrower than the view stays locked, because
                    // centerImage keeps it centered on that axis.
                    if (rect.width() < getWidth()) {//缩放后的实际宽度<控件宽度
                        canDragX = false;
                        dx = 0F;//X轴不移动
                    }
                    if (rect.height() < getHeight()) {//缩放后的实际高度<控件高度
                        canDragY = false;
                        dy = 0F;//Y轴不移动
                    }
                    imageMatrix.postTranslate(dx, dy);
                    //限制 如果面临越界行为，重置图片矩阵
                    clampDrag();
                    setImageMatrix(imageMatrix);

                    lastX = ax;
                    lastY = ay;
                }
                break;
        }
        return true;
    }

    /**
     * Maps the drawable's intrinsic bounds through the matrix to get the on-screen image
     * rectangle; without a drawable it returns an empty rect, so width and height are zero.
     */
    public RectF getMatrixRectF() {
        RectF rectf = new RectF();
        Drawable drawable = getDrawable();
        if (drawable != null) {
            rectf.set(0F, 0F,//左上方，右下方坐标，图片是正X，正Y方向
                    drawable.getIntrinsicWidth(),//图片的原来的宽度
                    drawable.getIntrinsicHeight());//图片原来的高度
            imageMatrix.mapRect(rectf);
        }
        return rectf;
    }

    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        return true;
    }

    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        Drawable drawable = getDrawable();
        if (drawable == null)
            return true;
        Log.d("image", "****onScale()");

        float scaleFactor = scaleGestureDetector.getScaleFactor();
        float scale = getScale();
        needsBounce = false;
        // Tested against the scale after this step: at scale 1.4 with maxScale 1.5, a factor of
        // 1.1 gives 1.54, so the step still applies but a bounce is flagged.
        if ((scale * scaleFactor < minScale) || (scale * scaleFactor > maxScale))
            needsBounce = true;
        imageMatrix.postScale(scaleFactor, scaleFactor, scaleGestureDetector.getFocusX(), scaleGestureDetector.getFocusY());
        // Scaling about the focus point can open gaps at the edges, so the image is re-centered or
        // re-aligned before display.
        centerImage();
        setImageMatrix(imageMatrix);
        return true;
    }

    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
        Log.d("image", "onScaleEnd()");
        // The animation scales about the view center, not the last focus point, and starts 2 ms
        // later on the UI thread.
        if (needsBounce)
            if (getScale() < minScale)
                postDelayed(new ScaleAnimator(minScale, getWidth() / 2, getHeight() / 2), 2L);
            else if (getScale() > maxScale)
                postDelayed(new ScaleAnimator(maxScale, getWidth() / 2, getHeight() / 2), 2L);
    }

    private float getScale() {
        imageMatrix.getValues(matrixValues);
        return matrixValues[0];
    }

    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    public void onShowPress(MotionEvent motionEvent) {
    }

    /**
     * The tap counts as handled only when a listener is set.
     */
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        if (tapListener == null)
            return false;

        tapListener.onTap(this);

        return true;
    }

    public boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
        return false;
    }

    public void onLongPress(MotionEvent motionEvent) {
    }

    public boolean onFling(MotionEvent downEvent, MotionEvent moveEvent, float velocityX, float velocityY) {
        return false;
    }

    public void onGlobalLayout() {
        Drawable drawable = getDrawable();
        if ((drawable == null) || (!firstLayout))
            return;

        // 获取控件大小
        int viewW = getWidth();
        int viewH = getHeight();

        // 获取图片大小
        int imgW = drawable.getIntrinsicWidth();
        int imgH = drawable.getIntrinsicHeight();
        Log.d("image", "imgWidth: " + imgW + ", imgHeight: " + imgH);
        Log.d("image", "width: " + viewW + ", height: " + viewH);

        // Every branch below uses strict comparisons, so the scale stays 1.0 when either side
        // exactly matches the view.
        float scale = 1.0f;

        // 缩小
        if (imgW > viewW && imgH < viewH) {
            scale = 1.0f * viewW / imgW;
        }

        if (imgW < viewW && imgH > viewH) {
            scale = 1.0f * viewH / imgH;
        }

        // 全部大于
        if (imgW > viewW && imgH > viewH) {
            Log.d("image", "全部大于");
            scale = Math.min(1.0f * viewW / imgW, 1.0f * viewH / imgH);
        }

        // 全部小于
        if (imgW < viewW && imgH < viewH) {
            scale = Math.min(1.0f * viewW / imgW, 1.0f * viewH / imgH);
        }

        // Large upscales are halved: a 100x100 image in a 1080x1920 view gets 10.8, so minScale is
        // 5.4 and the image spans 540 of the 1080 pixels; maxScale is always minScale plus one.
        minScale = (scale > DEFAULT_MAX_SCALE) ? scale / 2 : scale;

        Log.d("image", "scale: " + scale);
        maxScale = minScale + 1.0f;//最大

        // Centering the unscaled image first and then scaling about the view center keeps it
        // centered; the 2160x1000 example shifts by (-540, 460), then halves about (540, 960).
        imageMatrix.postTranslate((viewW - imgW) / 2, (viewH - imgH) / 2);

        imageMatrix.postScale(minScale, minScale, viewW / 2, viewH / 2);

        setImageMatrix(imageMatrix);

        firstLayout = false;
    }

    /**
     * On an axis where the image is at least the view's size, a gap at either edge is closed; on a
     * smaller axis the image is centered. With w=1080, left 100 and right 700, deltaX = 540 - 700
     * + 300 = 140, leaving 240 on each side.
     */
    private void centerImage() {

        float deltaX = 0.0f;
        float deltaY = 0.0f;

        RectF rect = getMatrixRectF();
        int w = getWidth();
        int h = getHeight();
        Log.d("image", "("+ rect.left+","+rect.top+","+rect.right+","+rect.bottom);

        if (rect.width() >= w) {
            if (rect.left > 0.0f) {
                Log.d("image", "left > 0");
                deltaX = -rect.left;
            }

            if (rect.right < w) {
                Log.d("image", "right < width");
                deltaX = w - rect.right;
            }
        }

        if (rect.height() >= h) {
            if (rect.top > 0.0f) {
                deltaY = -rect.top;
            }

            if (rect.bottom < h) {
                deltaY = h - rect.bottom;
            }
        }

        if (rect.width() < w) {
            // 设置水平居中
            deltaX = w * 0.5f - rect.right + 0.5f * rect.width();
        }

        if (rect.height() < h) {
            deltaY = h * 0.5f - rect.bottom + 0.5f * rect.height();
        }

        imageMatrix.postTranslate(deltaX, deltaY);
    }

    /**
     * dx/dy are the correction shifts. They apply only on axes that are draggable in the
     * current drag.
     */
    private void clampDrag() {
        RectF rect = getMatrixRectF();
        float dx = 0.0f;
        float dy = 0.0f;
        float viewW = getWidth();
        float viewH = getHeight();

        if (rect.top > 0.0f && canDragY) {
            dy = -rect.top;
        }

        // This check can override the one above only when the image is shorter than the view, a
        // case canDragY already excludes.
        if (rect.bottom < viewH && canDragY) {
            dy = viewH - rect.bottom;
        }

        if (rect.left > 0.0f && canDragX) {
            dx = -rect.left;
        }

        if (rect.right < viewW && canDragX) {
            dx = viewW - rect.right;
        }

        imageMatrix.postTranslate(dx, dy);
    }

    /**
     * Compares straight-line distance with the system touch slop: with a slop of 24, dx=15 and
     * dy=20 give 25, enough to start a drag.
     */
    private boolean exceedsTouchSlop(float x, float y) {
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        final int touchSlop = configuration.getScaledTouchSlop();
        Logger.debug(TAG, "touchSlop: " + touchSlop + ", dx * dx" + (x * x + y * y));
        return Math.sqrt(x * x + y * y) >= touchSlop;
    }

    /**
     * Takes an OnTapListener, so it overloads View.setOnClickListener rather than overriding it;
     * taps reach the listener through onSingleTapUp.
     */
    public void setOnClickListener(OnTapListener listener) {
        tapListener = listener;
    }

    public static interface OnTapListener {
        void onTap(View view);
    }

    /**
     * Multiplies the scale by 1.07 or 0.93 every 2 ms, depending on whether it starts below or
     * above targetScale, and re-centers after each step.
     */
    private class ScaleAnimator implements Runnable {
        static final float ZOOM_OUT_FACTOR = 0.93f;
        static final float ZOOM_IN_FACTOR = 1.07f;

        private float targetScale;
        private float stepFactor;

        private float focusX;
        private float focusY;

        public ScaleAnimator(float scale, float focusX, float focusY) {
            targetScale = scale;
            this.focusX = focusX;
            this.focusY = focusY;

            if (getScale() < targetScale) {
                stepFactor = ZOOM_IN_FACTOR;
            } else {
                stepFactor = ZOOM_OUT_FACTOR;
            }
        }

        public void run() {
            imageMatrix.postScale(stepFactor, stepFactor, focusX, focusY);
            centerImage();
            setImageMatrix(imageMatrix);
            float currentScale = getScale();

            // Repeats until a step reaches or crosses the target, then applies the exact ratio.
            // From 0.4 to 0.5 the steps give 0.428, 0.458, 0.490 and 0.524, and the factor
            // 0.5/0.524 lands on 0.5.
            if ((stepFactor > 1.0f && currentScale < targetScale) ||
                    (stepFactor < 1.0f && targetScale < currentScale)) {
                postDelayed(this, 2L);
            } else {
                float accurateStepFactor = targetScale / currentScale;
                imageMatrix.postScale(accurateStepFactor, accurateStepFactor, focusX, focusY);
                centerImage();
                setImageMatrix(imageMatrix);
            }
        }
    }
}
