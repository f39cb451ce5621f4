/*
 * Base for background threads that fetch one URL and report through the handler given at
 * construction. Subclasses call setUrl before the request, run executeGet or executePost in run,
 * and post the results to mHandler. A URL left null makes either request fail with IOException.
 */
package com.ss.android.common.thread;

import android.os.Handler;

import com.ss.android.common.util.NetworkUtils;

import org.apache.http.message.BasicNameValuePair;

import java.io.IOException;
import java.util.List;

/**
 * Base of threads that make one request to a url (set with setUrl) and report to a handler.
 * Responses are not size limited.
 */
public abstract class AbstractThread extends Thread {

    protected final Handler mHandler;
    protected String mUrl;

    public AbstractThread(Handler handler) {
        mHandler = handler;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    /** GETs the url set with setUrl. */
    protected String executeGet() throws IOException {
        return NetworkUtils.executeGet(-1, mUrl);
    }

    /** POSTs the params, form-encoded, to the url set with setUrl. */
    protected String executePost(List<BasicNameValuePair> params) throws IOException {
        // A timeout or any status other than 200 reaches the subclass as IOException.
        return NetworkUtils.executePost(-1, mUrl, params);
    }
}
