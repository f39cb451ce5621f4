/*
 * Runs one logout request for a platform and session, using the URL SpipeData builds. It maps the
 * outcome onto SpipeData's message codes and posts that code to the handler. The request and its
 * classification run on this thread; the handler's thread only receives the result.
 */
package com.ss.android.sdk.app;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

/**
 * Unbinds one platform from the session. Replies 26 on success, or 27 (no connection), 28
 * (timeout), 29 (network error), 30 (other), each with obj = the platform name.
 */
public class LogoutThread extends Thread {
    private final Context mContext;
    private final Handler mHandler;
    private final String mPlatform;
    private final String mSession;

    public LogoutThread(Context context, Handler handler, String platform, String session) {
        mContext = context;
        mHandler = handler;
        mPlatform = platform;
        mSession = session;
    }

    @Override
    public void run() {
        // Starts as the unknown error. It stays that way for an empty or non-success response and
        // for exceptions other than IO ones.
        int what = SpipeData.MSG_LOGOUT_ERROR_UNKNOWN;
        try {
            String response = NetworkUtils.executeGet(8 * 1024, SpipeData.getLogoutUrl(mPlatform, mSession));
            // A null or empty response skips parsing and stays unknown. A body without a message
            // field throws and is caught below.
            if (response != null && response.length() > 0
                    && "success".equals(new JSONObject(response).getString("message"))) {
                what = SpipeData.MSG_LOGOUT_OK;
            } else {
                Logger.d(SpipeData.TAG, "logout error: " + response);
            }
        } catch (SocketTimeoutException e) {
            what = SpipeData.MSG_LOGOUT_ERROR_NETWORK_TIMEOUT;
        } catch (IOException e) {
            what = SpipeData.MSG_LOGOUT_ERROR_NETWORK_ERROR;
        } catch (Exception e) {
            Logger.d(SpipeData.TAG, "logout exception: " + e);
        }
        // Any failure, even a timeout, is reported as no connection when the device has no
        // network.
        if (what != SpipeData.MSG_LOGOUT_OK && !NetworkUtils.isNetworkAvailable(mContext)) {
            what = SpipeData.MSG_LOGOUT_ERROR_NO_CONNECTION;
        }
        // obj carries the platform name so the receiver knows which binding the code refers to.
        Message msg = mHandler.obtainMessage(what, mPlatform);
        mHandler.sendMessage(msg);
    }
}
