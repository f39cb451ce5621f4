/*
 * Wraps an AsyncLoader whose target is a set of targets, keeping one set per key in a map guarded
 * by the inner loader's monitor. A request for a key that already has a set only joins that set
 * and moves the waiting request forward; the first request creates the set and queues it. The map
 * entry is removed when the result is delivered or the request is dropped, so the next request
 * starts a new load.
 */
package com.ss.android.common.load;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * An {@link AsyncLoader} where requests for one key share one load: the result goes to every
 * target that asked for the key until it was delivered.
 */
public class MultiAsyncLoader<K, P, E, V, R> {

    public interface LoaderProxy<K, P, E, V, R> {
        /** Runs on a worker thread. */
        R doInBackground(K key, P param, E extra);

        /** Runs on the main thread with every target that asked for the key. */
        void onLoaded(K key, P param, E extra, Set<V> targets, R result);
    }

    static final int DEFAULT_MAX_QUEUE = 16;
    static final int DEFAULT_THREADS = 2;

    /** Targets per key waiting for a result; guarded by mLoader. */
    private final HashMap<K, Set<V>> mTargets = new HashMap<K, Set<V>>();
    /**
     * Synchronized on itself, which is the monitor used below, so map changes stay consistent with
     * its queue.
     */
    private final AsyncLoader<K, P, E, Set<V>, R> mLoader;

    public MultiAsyncLoader(LoaderProxy<K, P, E, V, R> proxy) {
        this(DEFAULT_MAX_QUEUE, DEFAULT_THREADS, proxy);
    }

    public MultiAsyncLoader(int maxQueue, int threads, final LoaderProxy<K, P, E, V, R> proxy) {
        AsyncLoader.LoaderProxy<K, P, E, Set<V>, R> inner = new AsyncLoader.LoaderProxy<K, P, E, Set<V>, R>() {
            @Override
            public R doInBackground(K key, P param, E extra) {
                return proxy.doInBackground(key, param, extra);
            }

            @Override
            public void onLoaded(K key, P param, E extra, Set<V> targets, R result) {
                // Identity check: only the set this load was queued with is unmapped, never a
                // newer one.
                synchronized (mLoader) {
                    if (mTargets.get(key) == targets) {
                        mTargets.remove(key);
                    }
                }
                // Called after the key is unmapped, so a loadData made during the callback starts
                // a new load.
                proxy.onLoaded(key, param, extra, targets, result);
            }
        };
        mLoader = new AsyncLoader<K, P, E, Set<V>, R>(maxQueue, threads, inner) {
            @Override
            void onDropped(K key, Set<V> targets) {
                if (mTargets.get(key) == targets) {
                    mTargets.remove(key);
                }
            }
        };
    }

    public void loadData(K key, P param, E extra, V target) {
        synchronized (mLoader) {
            Set<V> targets = mTargets.get(key);
            if (targets != null) {
                targets.add(target);
                // If the key is already being loaded, moveToFront returns false, but the target
                // was added to the set the pending delivery will hand over, so it still gets the
                // result.
                mLoader.moveToFront(key);
                return;
            }
            targets = new HashSet<V>();
            targets.add(target);
            // The set is mapped only once it is actually queued; after stop, enqueue returns false
            // and nothing is kept.
            if (mLoader.enqueue(key, param, extra, targets)) {
                mTargets.put(key, targets);
            }
        }
    }

    public boolean isInQueue(K key) {
        return mLoader.isInQueue(key);
    }

    public void pause() {
        mLoader.pause();
    }

    public void resume() {
        mLoader.resume();
    }

    public void stop() {
        mLoader.stop();
        // After stop no further delivery runs, so the remaining sets can all be dropped.
        synchronized (mLoader) {
            mTargets.clear();
        }
    }
}
