/*
 * Posts a comment or share status to the post_message endpoint with a POST on its own thread. The
 * constructor copies the request fields and joins the platform list into one comma-separated
 * string. run() builds the form parameters, logs them without the session key, and parses the
 * reply. It then sends MSG_POST_OK with the created CommentItem, or an empty message whose "what"
 * is an error code. mHandler is used without a null check.
 */
package com.ss.android.sdk.app;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.sdk.data.CommentItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PostMessageThread extends Thread {
    final Handler mHandler;
    final Context mContext;
    final String mSession;
    final String mStatus;
    final String mDataUrl;
    final String mDataTitle;
    final String mItemType;
    final long mId;
    final String mTag;
    final String mPlatforms;
    /**
     * When true, is_comment=0 is added to the request.
     */
    final boolean mShareOnly;
    
    public PostMessageThread(Context context, Handler handle, String session,
            List<String> platforms,
            String status, String data_url, long id, String tag, String data_title, int item_type) {
        // Delegates with share_only false, so is_comment is not sent.
        this(context, handle, session, platforms, status,
                data_url, id, tag, data_title, item_type, false);
    }

    public PostMessageThread(Context context, Handler handle, String session,
            List<String> platforms,
            String status, String data_url, long id, String tag, String data_title, int item_type,
            boolean share_only) {
        
        mHandler = handle;
        mContext = context.getApplicationContext();
        mSession = session;
        
        mStatus = status;
        mDataTitle = data_title;
        mDataUrl = data_url;
        mId = id;
        mTag = tag;
        mItemType = String.valueOf(item_type);

        mShareOnly = share_only;
        
        // Example: ["a", "b"] becomes "a,b", and an empty list becomes "". A null list throws
        // here.
        boolean first = true;
        StringBuilder sb = new StringBuilder();
        for (String p : platforms) {
            if (!first) {
                sb.append(",");
            }
            sb.append(p);
            first = false;
        }
        mPlatforms = sb.toString();
    }
    
    @Override
    public void run() {
        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        
        // The session key must stay the first entry, because the log below skips index 0 to hide
        // it.
        params.add(new BasicNameValuePair("session_key", mSession));
        params.add(new BasicNameValuePair("platform", mPlatforms));
        
        params.add(new BasicNameValuePair("item_type", mItemType));
        params.add(new BasicNameValuePair("status", mStatus));
        params.add(new BasicNameValuePair("data_url", mDataUrl));
        // is_comment=0 is sent only when share_only is set.
        if (mShareOnly) {
            params.add(new BasicNameValuePair("is_comment", "0"));
        }
        params.add(new BasicNameValuePair("id", String.valueOf(mId)));
        if (mTag != null && mTag.length() > 0) {
            params.add(new BasicNameValuePair("tag", mTag));
        }
        if (mDataTitle != null && mDataTitle.length() > 0) {
            params.add(new BasicNameValuePair("data_title", mDataTitle));
        }

        try {
            // the first entry is the session key, which stays out of the log
            String strparam = Arrays.toString(params.subList(1, params.size()).toArray());
            Logger.v("snssdk", "post_message " + strparam);
        } catch (Exception e) {
        }

        // Stays "unknown" for an empty reply, an unrecognized message, or an "error" other than
        // session_expired.
        int error = SpipeData.MSG_POST_ERROR_UNKNOWN;
        
        try {
            String response = NetworkUtils.executePost(1024, "https://api.snssdk.com/data/post_message/", params);
            if (response != null && response.length() != 0) {
                JSONObject result = new JSONObject(response);
                String status = result.getString("message");
                if ("error".equals(status)) {
                    // getJSONObject throws if "data" is missing, which ends in the generic catch.
                    JSONObject data = result.getJSONObject("data");
                    if ("session_expired".equals(data.optString("name"))) {
                        // This is the only reply mapped to its own code; other error names are
                        // logged and stay unknown.
                        error = SpipeData.MSG_POST_ERROR_SESSION_EXPIRE;
                    } else {
                        Logger.e("snssdk", "post_message error: " + response);
                    }
                } else if ("success".equals(status)) {
                    // id, user_name and text are required; timestamp, avatar and platform fall
                    // back to 0 or "".
                    JSONObject obj = result.getJSONObject("data");
                    CommentItem item = new CommentItem();
                    item.mId = obj.getLong("id");
                    item.mPushlishTime = obj.optLong("timestamp");
                    item.mUserName = obj.getString("user_name");
                    item.mContent = obj.getString("text");
                    item.mAvatar = obj.optString("user_profile_image_url");
                    item.mPlatform = obj.optString("platform");
                    
                    Message msg = mHandler.obtainMessage(SpipeData.MSG_POST_OK, item);
                    mHandler.sendMessage(msg);
                    return;
                } else {
                    Logger.e("snssdk", "post_message fail: " + response);
                }
            }
        } catch (SocketTimeoutException e) {
            // Caught before IOException because it is a subclass of it.
            error = SpipeData.MSG_POST_ERROR_NETWORK_TIMEOUT;
        } catch (IOException e) {
            error = SpipeData.MSG_POST_ERROR_NETWORK_ERROR;
        } catch (Exception e) {
            error = SpipeData.MSG_POST_ERROR_UNKNOWN;
            Logger.e("snssdk", "post_message exception: " + e);
        }

        // an expired session is reported as is, even without network
        if (error != SpipeData.MSG_POST_ERROR_SESSION_EXPIRE && !NetworkUtils.isNetworkAvailable(mContext)) {
            error = SpipeData.MSG_POST_ERROR_NO_CONNECTION;
        }

        // The error is sent as an empty message; only the success path carries a payload.
        mHandler.sendEmptyMessage(error);
    }
}
