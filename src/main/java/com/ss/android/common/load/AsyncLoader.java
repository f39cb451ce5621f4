/*
 * Keeps a most-recent-first request queue guarded by the loader's own monitor, with worker threads
 * created lazily on the first enqueue. Each worker waits on the monitor, takes the newest request
 * whose key is not active, marks the key active, loads it outside the lock through the proxy's
 * doInBackground, and posts the result to the main thread. There deliver clears the key and calls
 * onLoaded. pause, resume, stop and every queue change notify all workers, and stop is final:
 * later enqueues return false.
 */
package com.ss.android.common.load;

import android.os.Handler;
import android.os.Looper;

import com.ss.android.common.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Loads data for keys on a few worker threads and hands each result to the main thread.
 * The newest request runs first; when more than maxQueue requests wait, the oldest is dropped.
 * A new request for a key that is still waiting replaces that request (and moves it to the
 * front). A key is loaded by one worker at a time.
 *
 * @param <K> key
 * @param <P> parameter of the load
 * @param <E> extra parameter of the load
 * @param <V> target (usually a view) the result is for
 * @param <R> result
 */
public class AsyncLoader<K, P, E, V, R> {

    private static final String TAG = "AsyncLoader";

    public interface LoaderProxy<K, P, E, V, R> {
        /** Runs on a worker thread. */
        R doInBackground(K key, P param, E extra);

        /** Runs on the main thread. */
        void onLoaded(K key, P param, E extra, V target, R result);
    }

    private static final class Request<K, P, E, V> {
        final K key;
        final P param;
        final E extra;
        final V target;

        Request(K key, P param, E extra, V target) {
            this.key = key;
            this.param = param;
            this.extra = extra;
            this.target = target;
        }
    }

    private final int mMaxQueue;
    private final int mThreadCount;
    private final LoaderProxy<K, P, E, V, R> mProxy;
    /**
     * Bound to the main looper, so onLoaded always runs on the main thread, whichever thread
     * queued the request.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** Waiting requests, newest first. */
    private final LinkedList<Request<K, P, E, V>> mQueue = new LinkedList<Request<K, P, E, V>>();
    /** Keys being loaded or waiting for delivery. */
    private final HashSet<K> mActive = new HashSet<K>();
    /**
     * Filled up to mThreadCount by startWorkers and never emptied, so the threads are created only
     * once.
     */
    private final List<Thread> mWorkers = new ArrayList<Thread>();
    private boolean mPaused;
    private boolean mStopped;

    public AsyncLoader(int maxQueue, int threads, LoaderProxy<K, P, E, V, R> proxy) {
        // Non-positive arguments fall back to a queue of 16 and one thread.
        mMaxQueue = maxQueue > 0 ? maxQueue : 16;
        mThreadCount = threads > 0 ? threads : 1;
        mProxy = proxy;
    }

    public void loadData(K key, P param, E extra, V target) {
        enqueue(key, param, extra, target);
    }

    /** Queues a request; false (nothing queued) once stopped. */
    synchronized boolean enqueue(K key, P param, E extra, V target) {
        if (mStopped) {
            return false;
        }
        // Removing any waiting request for the key first keeps at most one per key; the old
        // request's param, extra and target are replaced, and onDropped is not called for it.
        removeWaiting(key);
        mQueue.addFirst(new Request<K, P, E, V>(key, param, extra, target));
        // With maxQueue 2 and queue [B, A], adding C gives [C, B, A], so A, the oldest, is
        // dropped.
        while (mQueue.size() > mMaxQueue) {
            Request<K, P, E, V> dropped = mQueue.removeLast();
            onDropped(dropped.key, dropped.target);
        }
        startWorkers();
        // Wakes the workers waiting in work so one of them can take the new request.
        notifyAll();
        return true;
    }

    /** Moves a waiting request for the key to the front; false when none waits. */
    synchronized boolean moveToFront(K key) {
        // Looks only at waiting requests, so a key already being loaded returns false.
        Request<K, P, E, V> r = removeWaiting(key);
        if (r == null) {
            return false;
        }
        mQueue.addFirst(r);
        return true;
    }

    /** Called (with the loader locked) for a request dropped because the queue was full. */
    void onDropped(K key, V target) {
        Logger.v(TAG, "dropped " + key);
    }

    /** True while the key waits, is being loaded, or its result waits for the main thread. */
    public synchronized boolean isInQueue(K key) {
        // Active keys are checked first, because they are no longer in the queue.
        if (mActive.contains(key)) {
            return true;
        }
        for (Request<K, P, E, V> r : mQueue) {
            if (equal(r.key, key)) {
                return true;
            }
        }
        return false;
    }

    /** Workers take no new requests until resume; running loads finish. */
    public synchronized void pause() {
        mPaused = true;
    }

    public synchronized void resume() {
        mPaused = false;
        notifyAll();
    }

    /** Ends the workers and drops every request; no result is delivered afterwards. */
    public void stop() {
        synchronized (this) {
            mStopped = true;
            mQueue.clear();
            // Clearing mActive and setting mStopped under the lock makes any result still on its
            // way stop in deliver.
            mActive.clear();
            notifyAll();
        }
        // Outside the lock: drops every delivery already posted but not yet run.
        mHandler.removeCallbacksAndMessages(null);
    }

    private Request<K, P, E, V> removeWaiting(K key) {
        Iterator<Request<K, P, E, V>> it = mQueue.iterator();
        while (it.hasNext()) {
            Request<K, P, E, V> r = it.next();
            if (equal(r.key, key)) {
                it.remove();
                return r;
            }
        }
        return null;
    }

    private void startWorkers() {
        while (mWorkers.size() < mThreadCount) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    work();
                }
            }, TAG + "-" + mWorkers.size());
            t.setDaemon(true);
            mWorkers.add(t);
            t.start();
        }
    }

    /** The newest waiting request whose key no worker holds, taken off the queue; or null. */
    private Request<K, P, E, V> takeNext() {
        Iterator<Request<K, P, E, V>> it = mQueue.iterator();
        while (it.hasNext()) {
            Request<K, P, E, V> r = it.next();
            // Skipping active keys means one key is never loaded by two workers at once; a newer
            // request for it waits until deliver releases the key and notifies.
            if (!mActive.contains(r.key)) {
                it.remove();
                return r;
            }
        }
        return null;
    }

    private void work() {
        while (true) {
            final Request<K, P, E, V> r;
            synchronized (this) {
                Request<K, P, E, V> next = null;
                // When paused, takeNext is not evaluated, so nothing leaves the queue; the loop
                // also waits when every waiting key is active. notifyAll from enqueue, resume,
                // stop or deliver wakes it to check again.
                while (!mStopped && (mPaused || (next = takeNext()) == null)) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends this worker for good.
                        return;
                    }
                }
                if (mStopped) {
                    return;
                }
                r = next;
                // Marked active while still holding the lock, so no other worker can take the same
                // key in between.
                mActive.add(r.key);
            }
            R result = null;
            // A failed load still posts a null result, so deliver releases the key; otherwise the
            // key would stay active and its later requests would never run.
            try {
                result = mProxy.doInBackground(r.key, r.param, r.extra);
            } catch (Throwable t) {
                Logger.w(TAG, "load failed for " + r.key + ": " + t);
            }
            final R loaded = result;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(r, loaded);
                }
            });
        }
    }

    private void deliver(Request<K, P, E, V> r, R result) {
        synchronized (this) {
            if (mStopped) {
                return;
            }
            // The key stays active until the main thread gets here, so isInQueue is true until
            // then.
            mActive.remove(r.key);
            // Wakes workers that skipped a waiting request for this key.
            notifyAll();
        }
        // Called after the lock is released, so workers are not blocked while the callback runs.
        mProxy.onLoaded(r.key, r.param, r.extra, r.target, result);
    }

    private static boolean equal(Object a, Object b) {
        // Null-safe, so a null key can be queued and matched.
        return a == null ? b == null : a.equals(b);
    }
}
