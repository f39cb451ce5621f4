/*
 * Runs one background request for the platforms a session is connected to, updates the shared
 * platform list, and reports the outcome to a Handler as a message. On a "success" reply, run()
 * first marks every known platform as logged out. It then marks each platform named in the reply
 * as logged in or out by comparing its expiry with the current time. Finally it sends MSG_STATES.
 * Any other outcome ends in an error code, which becomes the no-connection code when the network
 * is down, unless the session expired. When built with from_user true, every message sent carries
 * MAGIC_FROM_USER in arg1.
 */
package com.ss.android.sdk.app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.sdk.data.PlatformItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatesThread extends Thread {
    /**
     * Marker put in arg1 of each result message when the thread was created with from_user true.
     */
    public static final int MAGIC_FROM_USER = 513;

    Handler mHandler;

    String mSession;

    boolean mFromUser;

    Context mContext;

    public StatesThread(Context context, Handler handler, String session, boolean from_user) {
        // Keeps the application context rather than the caller's, and it is only used for the
        // final network check.
        mContext = context.getApplicationContext();
        mHandler = handler;
        mSession = session;
        mFromUser = from_user;
    }

    @Override
    public void run() {
        // Stays the unknown-error code if the reply is empty, the message is neither "success" nor
        // "error", or parsing throws a non-IO exception.
        int msg_what = SpipeData.MSG_STATES_ERROR_UNKNOWN;
        try {
            // The session is URL-encoded because it is appended as a query parameter.
            String ss = Uri.encode(mSession);
            String url = "https://api.sdk.example/auth/get_connects/?session_key=" + ss;
            Logger.d("snssdk", "get_states");
            String response = NetworkUtils.executeGet(4096, url);
            if (response != null && response.length() != 0) {
                JSONObject result = new JSONObject(response);
                String message = result.getString("message");
                if ("error".equals(message)) {
                    JSONObject err_obj = result.getJSONObject("data");
                    if ("session_expired".equals(err_obj.optString("name"))) {
                        msg_what = SpipeData.MSG_STATES_ERROR_SESSION_EXPIRE;
                    }
                } else {
                    if ("success".equals(message)) {
                        JSONArray states = result.getJSONArray("data");
                        HashMap<String, PlatformItem> map = new HashMap<String, PlatformItem>();
                        ArrayList<PlatformItem> platforms = SpipeData.instance().getPlatforms();
                        // Under the list's lock, indexes platforms by name and clears every login
                        // flag, so platforms absent from the reply end up logged out.
                        synchronized (platforms) {
                            for (PlatformItem platform : platforms) {
                                map.put(platform.mName, platform);
                                platform.mLogin = false;
                            }
                        }

                        int size = states.length();
                        // Seconds, to match expired_time. With curr_time 1700, an expiry of 1700
                        // is treated as expired because the test is <=, while 1701 counts as
                        // logged in.
                        long curr_time = System.currentTimeMillis() / 1000;
                        for (int i = 0; i < size; i++) {
                            JSONObject user = states.getJSONObject(i);
                            String name = user.getString("platform");
                            long expire = user.getLong("expired_time");
                            String pname = user.optString("platform_screen_name");
                            String avatar = user.optString("profile_image_url");
                            PlatformItem item = map.get(name);
                            // Platform names not present in the local list are skipped.
                            if (item != null) {
                                if (expire <= curr_time) {
                                    item.mLogin = false;
                                } else {
                                    item.mLogin = true;
                                }
                                item.mExpire = expire;
                                item.mNickname = pname;
                                item.mAvatar = avatar;
                            }
                        }
                        Message msg = mHandler.obtainMessage(SpipeData.MSG_STATES);
                        if (mFromUser)
                            msg.arg1 = MAGIC_FROM_USER;
                        mHandler.sendMessage(msg);
                        // Returning here keeps a successful run from also sending an error message
                        // below.
                        return;
                    }
                    Logger.w("snssdk", "get_states status: " + message);
                }
            }
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is a subclass of IOException, so it must be caught first to
            // get the timeout code.
            msg_what = SpipeData.MSG_STATES_ERROR_NETWORK_TIMEOUT;
        } catch (IOException e) {
            msg_what = SpipeData.MSG_STATES_ERROR_NETWORK_ERROR;
        } catch (Exception e) {
            // ignore
        }
        // When the device has no network, this code replaces any error other than session expiry,
        // including a timeout.
        if (msg_what != SpipeData.MSG_STATES_ERROR_SESSION_EXPIRE &&
                !NetworkUtils.isNetworkAvailable(mContext))
            msg_what = SpipeData.MSG_STATES_ERROR_NO_CONNECTION;
        Message msg = mHandler.obtainMessage(msg_what);
        if (mFromUser)
            msg.arg1 = MAGIC_FROM_USER;
        mHandler.sendMessage(msg);
    }
}
