/*
 * Lets one thread cancel work that another thread polls.
 */
package com.ss.android.common.util;

/**
 * Shared cancel flag for background work such as downloads. Once canceled it stays canceled.
 */
public class TaskInfo {

    /**
     * Volatile so a cancel made on one thread is seen by a worker polling isCanceled.
     */
    private volatile boolean mCanceled;

    public void setCanceled() {
        mCanceled = true;
    }

    public boolean isCanceled() {
        return mCanceled;
    }
}
