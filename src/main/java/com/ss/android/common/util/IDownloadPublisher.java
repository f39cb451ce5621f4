package com.ss.android.common.util;

/**
 * Receives download progress. Called on the downloading thread.
 */
public interface IDownloadPublisher<T> {

    /**
     * @param percent 0..100 of the expected size
     * @param name what is being downloaded (the file name for file downloads)
     */
    void publishProgress(int percent, T name);
}
