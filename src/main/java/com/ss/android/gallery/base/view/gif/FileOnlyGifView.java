/*
 * Holds one decoder at a time and draws its current frame scaled to fit inside the padding and
 * centred. setFilePath first stops any playback, then decodes on a new thread. A generation
 * counter, read and changed under the view's lock, lets stop or a later setFilePath discard a
 * decode still running. Playback is a runnable that reposts itself, advancing mFrame and then
 * waiting that frame's delay. mDecoder is volatile because the decode thread sets it while drawing
 * and playback read it.
 */
package com.ss.android.gallery.base.view.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * Plays a GIF file. setFilePath decodes it on a background thread and reports to the listener from
 * that thread; resume() starts playing once parsed, pause() holds the current frame, stop() releases it.
 */
public class FileOnlyGifView extends View {
    /**
     * Source of mId, which names the decode thread and appears in log lines.
     */
    public static int ID_INDEX = 0;

    public interface OnGifParsedListener {
        void onGifParsed(boolean successful);
    }

    public int mId = ID_INDEX++;
    private volatile OnGifParsedListener mListener;
    private volatile FileOnlyGifDecoder mDecoder; // null until parsed
    private int mGeneration; // bumped by setFilePath and stop so a stale parse is dropped
    private int mFrame;
    private boolean mPlaying;
    private final Rect mDst = new Rect();
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * Reposts itself with the delay of the frame it has just shown, so each frame stays up for its
     * own delay; it stops once pause clears mPlaying or stop releases the decoder.
     */
    private final Runnable mAdvance = new Runnable() {
        @Override
        public void run() {
            FileOnlyGifDecoder d = mDecoder;
            if (!mPlaying || d == null)
                return;
            // Wraps to frame 0 after the last frame, so playback loops until paused.
            mFrame = (mFrame + 1) % d.getFrameCount();
            invalidate();
            postDelayed(this, d.getDelay(mFrame));
        }
    };

    public FileOnlyGifView(Context context) {
        super(context);
    }

    public FileOnlyGifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setParsedListener(OnGifParsedListener listener) {
        mListener = listener;
    }

    public void setFilePath(final String path) {
        // Releases the old frames and bumps the generation, so a decode still running for an
        // earlier path is dropped.
        stop();
        final int generation;
        synchronized (this) {
            generation = mGeneration;
        }
        new Thread("gif-" + mId) {
            @Override
            public void run() {
                FileOnlyGifDecoder d = new FileOnlyGifDecoder();
                boolean ok = d.read(path);
                synchronized (FileOnlyGifView.this) {
                    // stop or another setFilePath ran after this thread started, so its frames are
                    // recycled instead of shown.
                    if (generation != mGeneration) {
                        d.recycle();
                        return;
                    }
                    // A failed decode leaves mDecoder null, so resume and onDraw keep doing
                    // nothing.
                    if (ok)
                        mDecoder = d;
                }
                if (FileOnlyGifDecoder.mPauseDebug)
                    Log.e("FileOnlyGifView", mId + " parsed " + ok);
                if (ok) {
                    // Layout and drawing must run on the UI thread, and the GIF's size changes
                    // what onMeasure returns.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            requestLayout();
                            invalidate();
                        }
                    });
                }
                // Called on the decode thread for failures as well; a stale parse has already
                // returned above and reports nothing.
                OnGifParsedListener listener = mListener;
                if (listener != null)
                    listener.onGifParsed(ok);
            }
        }.start();
    }

    public void pause() {
        mPlaying = false;
        // mFrame is kept so that resume continues from the frame where playback stopped.
        removeCallbacks(mAdvance);
    }

    /** Starts or continues playing; does nothing until the file is parsed. */
    public void resume() {
        FileOnlyGifDecoder d = mDecoder;
        if (mPlaying || d == null)
            return;
        mPlaying = true;
        // A single frame needs no timer and is simply drawn.
        if (d.getFrameCount() > 1)
            postDelayed(mAdvance, d.getDelay(mFrame));
    }

    /** Stops playing and releases the frames. */
    public void stop() {
        pause();
        FileOnlyGifDecoder d;
        synchronized (this) {
            // Taking and clearing mDecoder under the lock pairs with the check on the decode
            // thread: a parse that finishes now either sees the new generation or has already set
            // mDecoder, which is released here.
            mGeneration++;
            d = mDecoder;
            mDecoder = null;
        }
        mFrame = 0;
        if (d != null)
            d.recycle();
        invalidate();
    }

    public int getCurrentFrame() {
        return mFrame;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        FileOnlyGifDecoder d = mDecoder;
        int gw = d != null ? d.getWidth() : 0, gh = d != null ? d.getHeight() : 0;
        int padW = getPaddingLeft() + getPaddingRight(), padH = getPaddingTop() + getPaddingBottom();
        // Width follows the spec unless it is unconstrained, when it is the GIF's width plus
        // padding. Height keeps the GIF's aspect ratio at that width: a 200 x 100 GIF given 400 px
        // with no padding asks for 200 px.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? gw + padW : MeasureSpec.getSize(widthMeasureSpec);
        // The long cast keeps width times height from overflowing before the division; with no
        // decoder only the padding is asked for.
        int height = gw > 0 ? (int) ((long) Math.max(width - padW, 0) * gh / gw) + padH : padH;
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        FileOnlyGifDecoder d = mDecoder;
        if (d == null || mFrame >= d.getFrameCount())
            return;
        Bitmap frame = d.getFrame(mFrame);
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        // Skips a frame that stop has already recycled.
        if (w <= 0 || h <= 0 || frame.isRecycled())
            return;
        // The smaller ratio makes the whole frame fit: a 100 x 50 frame in 300 x 300 scales by 3
        // to 300 x 150, placed 75 px below the top padding.
        float scale = Math.min((float) w / frame.getWidth(), (float) h / frame.getHeight());
        int dw = Math.round(frame.getWidth() * scale), dh = Math.round(frame.getHeight() * scale);
        int left = getPaddingLeft() + (w - dw) / 2, top = getPaddingTop() + (h - dh) / 2;
        mDst.set(left, top, left + dw, top + dh);
        canvas.drawBitmap(frame, null, mDst, mPaint);
    }
}
