/*
 * Zoomable image view that draws through a matrix made of two parts: a base matrix that rotates
 * the bitmap and fits it centred in the view, and a supplementary matrix for the user's zoom and
 * drag. Pinch and double tap change the zoom through zoomTo, drags translate the supplementary
 * matrix, and every change passes through center, which keeps the image on screen, and then apply,
 * which sets the product of the two matrices on the view. The base matrix is rebuilt whenever the
 * bitmap or the view size changes.
 */
package com.ss.android.common.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView that fits its bitmap to the view and lets the user zoom it (pinch, or double tap to
 * toggle between fitted and {@link #DOUBLE_TAP_SCALE} times) and drag it while zoomed. A single
 * tap goes to the listener set with setMyOnClickListener.
 */
public class ImageViewTouch extends ImageView {

    static final float MAX_SCALE = 4f;
    static final float DOUBLE_TAP_SCALE = 2.5f;

    /** Fits the (rotated) bitmap into the view. */
    private final Matrix mBaseMatrix = new Matrix();
    /** The user's zoom and drag on top of the fit. */
    private final Matrix mSuppMatrix = new Matrix();
    /**
     * Scratch matrix for base followed by supplementary; center and apply both overwrite it, so it
     * holds no state between calls.
     */
    private final Matrix mDisplayMatrix = new Matrix();
    private final float[] mValues = new float[9];
    private final RectF mRect = new RectF();

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    private View.OnClickListener mClickListener;
    private Bitmap mBitmap;
    private int mRotation;

    public ImageViewTouch(Context context) {
        super(context);
        init(context);
    }

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale() * detector.getScaleFactor();
                // The new zoom is clamped to 1 through MAX_SCALE, so a pinch can never shrink the
                // image below the fitted size.
                zoomTo(Math.max(1f, Math.min(MAX_SCALE, scale)), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mClickListener != null) {
                    mClickListener.onClick(ImageViewTouch.this);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Anything above 1.01 counts as zoomed and goes back to fitted; otherwise it zooms
                // to DOUBLE_TAP_SCALE around the tap point. The margin absorbs float error left
                // after zooming back.
                zoomTo(getScale() > 1.01f ? 1f : DOUBLE_TAP_SCALE, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // At the fitted size dragging is ignored, and returning false leaves the scroll
                // unconsumed.
                if (getScale() <= 1.01f) {
                    return false;
                }
                // Moves the image the same way as the finger; center then pulls it back if that
                // would open a gap at an edge.
                mSuppMatrix.postTranslate(-dx, -dy);
                center();
                apply();
                return true;
            }
        });
    }

    /** Called on a single tap (instead of View's click listener, which taps here never reach). */
    public void setMyOnClickListener(View.OnClickListener listener) {
        mClickListener = listener;
    }

    /**
     * Shows the bitmap turned by rotation degrees (a multiple of 90), fitted to the view.
     * With reset the zoom goes back to fitted.
     */
    public void setImageBitmapReset(Bitmap bitmap, int rotation, boolean reset) {
        mBitmap = bitmap;
        mRotation = rotation;
        setScaleType(ScaleType.MATRIX);
        super.setImageBitmap(bitmap);
        if (reset) {
            mSuppMatrix.reset();
        }
        // Without reset the earlier zoom and drag are kept; center, called inside fit, pulls them
        // back into bounds for the new bitmap.
        fit();
    }

    /** Current zoom, 1 when fitted. */
    public float getScale() {
        mSuppMatrix.getValues(mValues);
        // The supplementary matrix only ever gets uniform scales and translations, so its X scale
        // is the whole zoom.
        return mValues[Matrix.MSCALE_X];
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event, but the gesture detector is fed only while no pinch
        // is in progress, so fingers in a pinch are not also read as a drag or a tap.
        mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        // Always true, so the view keeps receiving the rest of each touch stream.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view size, so it is rebuilt here.
        fit();
    }

    private void zoomTo(float scale, float x, float y) {
        // Converts an absolute zoom into a relative factor: at zoom 2, zoomTo(2.5) posts a scale
        // of 1.25 around the focus point.
        float delta = scale / getScale();
        mSuppMatrix.postScale(delta, delta, x, y);
        center();
        apply();
    }

    private void fit() {
        int vw = getWidth();
        int vh = getHeight();
        mBaseMatrix.reset();
        // Before layout, or with no bitmap, the base matrix stays identity.
        if (mBitmap == null || vw <= 0 || vh <= 0) {
            apply();
            return;
        }
        float bw = mBitmap.getWidth();
        float bh = mBitmap.getHeight();
        // Odd multiples of 90, negative ones included, swap width and height: a 400x300 bitmap at
        // 90 degrees takes 300x400.
        boolean turned = (mRotation / 90) % 2 != 0;
        float rw = turned ? bh : bw;
        float rh = turned ? bw : bh;
        // Moves the bitmap's centre to the origin, rotates it there, then shifts it so the rotated
        // bounds start at 0,0.
        mBaseMatrix.postTranslate(-bw / 2f, -bh / 2f);
        mBaseMatrix.postRotate(mRotation);
        mBaseMatrix.postTranslate(rw / 2f, rh / 2f);
        // The smaller ratio makes the whole image fit: 300x400 in a 600x1000 view gives min(2,
        // 2.5) = 2, so 600x800, then centred with 100 pixels above and below.
        float scale = Math.min(vw / rw, vh / rh);
        mBaseMatrix.postScale(scale, scale);
        mBaseMatrix.postTranslate((vw - rw * scale) / 2f, (vh - rh * scale) / 2f);
        center();
        apply();
    }

    /** Keeps the image on screen: centered where smaller than the view, without gaps where larger. */
    private void center() {
        if (mBitmap == null) {
            return;
        }
        mDisplayMatrix.set(mBaseMatrix);
        mDisplayMatrix.postConcat(mSuppMatrix);
        mRect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        mDisplayMatrix.mapRect(mRect);
        // Measures where the combined matrix puts the bitmap and adds the correction to the
        // supplementary matrix, so the base matrix stays the pure fit.
        mSuppMatrix.postTranslate(offset(mRect.left, mRect.right, getWidth()),
                offset(mRect.top, mRect.bottom, getHeight()));
    }

    private static float offset(float start, float end, int size) {
        float length = end - start;
        if (length <= size) {
            // Centres a short side: 300 long at start 50 in a 600 view gives 150 - 50 = 100,
            // moving the start to 150.
            return (size - length) / 2f - start;
        }
        // A side longer than the view must cover it, so a gap at the start (start 20) is closed by
        // moving back 20, and a gap at the end by moving forward.
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }

    private void apply() {
        mDisplayMatrix.set(mBaseMatrix);
        mDisplayMatrix.postConcat(mSuppMatrix);
        setImageMatrix(mDisplayMatrix);
    }
}
