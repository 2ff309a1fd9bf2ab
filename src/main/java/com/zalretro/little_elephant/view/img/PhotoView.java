package com.zalretro.little_elephant.view.img;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.OverScroller;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view for a picture larger than the screen (the help guide): it can be dragged, flung
 * and pinch-zoomed, and never leaves an empty margin where the image could cover the view.
 * {@link #onFling()} lays the image out across the view's width starting at its top; call it once
 * the view has its size.
 */
public class PhotoView extends AppCompatImageView {

    /**
     * How far past the width-filling scale a pinch may zoom in.
     */
    private static final float MAX_ZOOM = 3f;

    private final Matrix mMatrix = new Matrix();
    private final RectF mRect = new RectF();
    private final float[] mValues = new float[9];
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;
    private OverScroller mScroller;
    private int mLastFlingX;
    private int mLastFlingY;
    /**
     * The scale at which the image fills the view's width; the zoom-out limit.
     */
    private float mBaseScale = 1f;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Placement is done by the matrix alone, whatever scale type the layout gives.
        setScaleType(ScaleType.MATRIX);
        mScroller = new OverScroller(context);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                mMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                startFling(velocityX, velocityY);
                return true;
            }
        });
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    /**
     * Scales the image to the view's width and shows it from its top edge (centred vertically
     * when it is shorter than the view), cancelling any zoom or fling. Does nothing before the
     * view has a size or without an image.
     */
    public void onFling() {
        Drawable drawable = getDrawable();
        int width = getContentWidth();
        if (drawable == null || width <= 0 || getContentHeight() <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        mScroller.forceFinished(true);
        mBaseScale = (float) width / drawable.getIntrinsicWidth();
        mMatrix.reset();
        mMatrix.postScale(mBaseScale, mBaseScale);
        applyMatrix();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        return true;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (mScroller.computeScrollOffset()) {
            int x = mScroller.getCurrX();
            int y = mScroller.getCurrY();
            mMatrix.postTranslate(mLastFlingX - x, mLastFlingY - y);
            mLastFlingX = x;
            mLastFlingY = y;
            applyMatrix();
            postInvalidateOnAnimation();
        }
    }

    /**
     * Zooms about the focus point (view coordinates), kept between the width-filling scale and
     * MAX_ZOOM times it.
     */
    private void zoom(float factor, float focusX, float focusY) {
        mMatrix.getValues(mValues);
        float current = mValues[Matrix.MSCALE_X];
        if (current <= 0) {
            return;
        }
        float target = Math.max(mBaseScale, Math.min(current * factor, mBaseScale * MAX_ZOOM));
        float scale = target / current;
        mMatrix.postScale(scale, scale, focusX - getPaddingLeft(), focusY - getPaddingTop());
        applyMatrix();
    }

    /**
     * Flings the image within its bounds; the scroller runs in "scroll offset" coordinates, the
     * distance of the view's corner into the image.
     */
    private void startFling(float velocityX, float velocityY) {
        if (!mapImageRect()) {
            return;
        }
        int startX = Math.round(-mRect.left);
        int startY = Math.round(-mRect.top);
        int overflowX = Math.max(0, Math.round(mRect.width()) - getContentWidth());
        int overflowY = Math.max(0, Math.round(mRect.height()) - getContentHeight());
        int minX = overflowX > 0 ? 0 : startX;
        int maxX = overflowX > 0 ? overflowX : startX;
        int minY = overflowY > 0 ? 0 : startY;
        int maxY = overflowY > 0 ? overflowY : startY;
        mLastFlingX = startX;
        mLastFlingY = startY;
        mScroller.fling(startX, startY, Math.round(-velocityX), Math.round(-velocityY), minX, maxX, minY, maxY);
        postInvalidateOnAnimation();
    }

    /**
     * Keeps the image inside its bounds (centred on an axis where it is smaller than the view)
     * and shows the matrix.
     */
    private void applyMatrix() {
        if (mapImageRect()) {
            float dx = boundsDelta(mRect.left, mRect.right, getContentWidth());
            float dy = boundsDelta(mRect.top, mRect.bottom, getContentHeight());
            mMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(mMatrix);
    }

    /**
     * The shift that brings [start, end] back into [0, size]: centred if it is shorter than size,
     * otherwise edge to edge.
     */
    private static float boundsDelta(float start, float end, int size) {
        float length = end - start;
        if (length <= size) {
            return (size - length) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }

    /**
     * Maps the image's bounds through the matrix into mRect; false without an image.
     */
    private boolean mapImageRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return false;
        }
        mRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mMatrix.mapRect(mRect);
        return true;
    }

    private int getContentWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int getContentHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }
}
