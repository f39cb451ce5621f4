/*
 * Binds images to list rows by cache lookup first, then a background load through MultiAsyncLoader
 * that tries local storage before remote storage. Each view is tagged with its key, so a late
 * result is applied only to views still showing that key. Results go into an LRUWeakCache:
 * strongly while the owner is active, only weakly after onStop, and onDestroy stops the loader and
 * empties the cache.
 */
package com.ss.android.common.load;

import android.graphics.Bitmap;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ss.android.common.util.Logger;

import java.util.Set;

/**
 * A list adapter whose rows show images loaded in the background: first from local storage
 * through {@link #loadImageLocal}, then (when remote loading is on) through
 * {@link #loadImageRemote}. Views are matched to results by the key in their tag. The owner
 * passes on onResume, onStop and onDestroy.
 *
 * @param <P> parameter of a load (for example the image url)
 * @param <E> extra parameter of a load
 */
public abstract class MultiIconAdapter<P, E> extends BaseAdapter {

    private static final String TAG = "MultiIconAdapter";
    static final int DEFAULT_CACHE_SIZE = 32;

    private final boolean mLoadRemote;
    private final int mDefaultImageRes;
    private final LRUWeakCache<String, Bitmap> mCache;
    private final MultiAsyncLoader<String, P, E, ImageView, Bitmap> mLoader;
    /**
     * Cleared by onStop and set again by onResume; decides whether a new bitmap is cached
     * strongly.
     */
    private boolean mActive = true;
    private boolean mDestroyed;

    /**
     * @param loadRemote whether loadImageRemote is tried when there is no local image
     * @param defaultImageRes shown while loading or when there is no image (0 for none)
     * @param cacheSize bitmaps kept strongly (0 or less for the default)
     */
    public MultiIconAdapter(boolean loadRemote, int defaultImageRes, int cacheSize) {
        mLoadRemote = loadRemote;
        mDefaultImageRes = defaultImageRes;
        // A non-positive cacheSize uses DEFAULT_CACHE_SIZE.
        mCache = new LRUWeakCache<String, Bitmap>(cacheSize > 0 ? cacheSize : DEFAULT_CACHE_SIZE);
        mLoader = new MultiAsyncLoader<String, P, E, ImageView, Bitmap>(
                new MultiAsyncLoader.LoaderProxy<String, P, E, ImageView, Bitmap>() {
                    @Override
                    public Bitmap doInBackground(String key, P param, E extra) {
                        // Runs on a loader worker thread.
                        return loadImage(key, param, extra);
                    }

                    @Override
                    public void onLoaded(String key, P param, E extra, Set<ImageView> views, Bitmap bitmap) {
                        // Runs on the main thread with every view that asked for the key while it
                        // was loading.
                        onImageLoaded(key, views, bitmap);
                    }
                });
    }

    /** Runs on a worker thread; null when there is no local image. */
    protected abstract Bitmap loadImageLocal(String key, P param, E extra);

    /** Runs on a worker thread; null when the image can not be fetched. */
    protected abstract Bitmap loadImageRemote(String key, P param, E extra);

    /**
     * Shows the image for the key in the view: at once from the cache, otherwise the default
     * image until the background load delivers. A null key shows the default image.
     */
    public void bindImage(String key, P param, E extra, ImageView view) {
        if (view == null) {
            return;
        }
        // Tagged before anything else, so a load still running for the view's previous key is
        // ignored when it arrives.
        view.setTag(key);
        Bitmap bitmap = key == null ? null : mCache.get(key);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            return;
        }
        // The placeholder is set at once, so a recycled row never keeps its previous image while
        // loading.
        if (mDefaultImageRes != 0) {
            view.setImageResource(mDefaultImageRes);
        } else {
            view.setImageDrawable(null);
        }
        // Requests made after onDestroy start no load.
        if (key != null && !mDestroyed) {
            mLoader.loadData(key, param, extra, view);
        }
    }

    public void onResume() {
        mActive = true;
        mLoader.resume();
    }

    /** Pauses loading and keeps the cached bitmaps only weakly. */
    public void onStop() {
        mActive = false;
        mLoader.pause();
        // Moves every cached bitmap to the weak tier, so they can be collected while the owner is
        // stopped.
        mCache.release();
    }

    public void onDestroy() {
        mDestroyed = true;
        mLoader.stop();
        mCache.clear();
    }

    private Bitmap loadImage(String key, P param, E extra) {
        try {
            Bitmap bitmap = loadImageLocal(key, param, extra);
            if (bitmap == null && mLoadRemote) {
                bitmap = loadImageRemote(key, param, extra);
            }
            return bitmap;
        } catch (Throwable t) {
            Logger.w(TAG, "load image failed for " + key + ": " + t);
            return null;
        }
    }

    private void onImageLoaded(String key, Set<ImageView> views, Bitmap bitmap) {
        // A null bitmap is not cached, so a later bind for the key tries to load again.
        if (mDestroyed || bitmap == null) {
            return;
        }
        if (mActive) {
            mCache.put(key, bitmap);
        } else {
            // While stopped the bitmap is only kept weakly.
            mCache.putWeak(key, bitmap);
        }
        for (ImageView view : views) {
            // A view bound to "a" and then rebound to "b" before "a" arrives has tag "b", so it is
            // skipped.
            if (view != null && key.equals(view.getTag())) {
                view.setImageBitmap(bitmap);
            }
        }
    }
}
