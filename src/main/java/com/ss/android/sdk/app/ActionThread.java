/*
 * Sends one action on an item to the item_action endpoint on its own thread and reports the
 * outcome to a Handler. The constructor copies everything the request needs on the calling thread:
 * the item's fields, the app id, the device id and the session. run() then builds a GET URL,
 * parses the JSON reply and posts either MSG_ACTION_OK with an ActionData or an error code.
 * Nothing is sent until the caller starts the thread.
 */
package com.ss.android.sdk.app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.ISpipeItem;
import com.ss.android.sdk.SpipeCore;
import com.ss.android.sdk.data.ActionData;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

public class ActionThread extends Thread {
    final Context mContext;
    final Handler mHandler;
    /**
     * Copied into every ActionData this thread sends, success or error, so the receiver can match
     * a reply to its request.
     */
    final String mKey;
    final String mAction;
    final String mDataUrl;
    final String mDataTitle;
    /**
     * Numeric value of the item's type as a string, or "0" when the item has no type.
     */
    final String mItemType;
    final long mId;
    final String mTag;
    final String mAppId;
    
    final String mDeviceId;
    final String mSession;
    
    public ActionThread(Context context, Handler handler, String action, 
            ISpipeItem item, String key) {
        
        String data_url = item.getDataUrl();
        String data_title = item.getDataTitle();
        String tag = item.getTag();
        long id = item.getId();
        
        SpipeCore.ItemType type = item.getItemType();
        // The type defaults to 0 when the item returns a null type.
        int item_type = 0;
        if (type != null) {
            item_type = type.getValue();
        }

        // Only the application context is kept, so the thread holds no reference to the context it
        // was given.
        mContext = context.getApplicationContext();
        mHandler = handler;
        mKey = key;
        mAction = action;
        mDataUrl = data_url;
        mDataTitle = data_title;
        mItemType = String.valueOf(item_type);
        mId = id;
        mTag = tag;
        mAppId = SpipeCore.getAppId();
        
        // Device id and session are read here on the constructing thread, with tryLoadSession
        // called before getSession; run() only uses these copies.
        SpipeData spipe = SpipeData.instance();
        mDeviceId = spipe.getDeviceId(context);
        spipe.tryLoadSession();
        mSession = spipe.getSession();
    }
    
    @Override
    public void run() {
        // Stays "unknown" when a required field is empty, the response is empty, or the message is
        // neither "success" nor "error".
        int error = SpipeData.MSG_ACTION_ERROR_UNKNOWN;
        
        try {
            // App id, data URL and action are required. If any of them is empty, no request is
            // made and only the error path below runs.
            if (mAppId != null && mAppId.length() != 0
                    && mDataUrl != null && mDataUrl.length() != 0
                    && mAction != null && mAction.length() != 0) {
            
                // Example: app id "12", action "like", no device id, session, tag or title, type
                // 0, id 5 gives "...?mid=12&action=like&item_type=0&id=5&data_url=<encoded url>".
                StringBuilder sb = new StringBuilder("https://api.snssdk.com/data/item_action/");
                sb.append("?mid=").append(Uri.encode(mAppId));
                if (!StringUtils.isEmpty(mDeviceId)) {
                    sb.append("&uuid=").append(Uri.encode(mDeviceId));
                }
                if (!StringUtils.isEmpty(mSession)) {
                    sb.append("&session_key=").append(Uri.encode(mSession));
                }
                sb.append("&action=").append(Uri.encode(mAction));
                // Item type and id are plain numbers, so they are appended without encoding.
                sb.append("&item_type=").append(mItemType);
                sb.append("&id=").append(mId);
                if (!StringUtils.isEmpty(mTag)) {
                    sb.append("&tag=").append(Uri.encode(mTag));
                }
                sb.append("&data_url=").append(Uri.encode(mDataUrl));
                if (!StringUtils.isEmpty(mDataTitle)) {
                    sb.append("&data_title=").append(Uri.encode(mDataTitle));
                }
                String url = sb.toString();
                // keep the session key out of the log
                String logUrl = StringUtils.isEmpty(mSession) ? url : url.replace(Uri.encode(mSession), "***");
                Logger.v("snssdk", "ActionThread " + logUrl);
                
                String response = NetworkUtils.executeGet(8 * 1024, url);
                if (response != null && response.length() != 0) {
                    JSONObject result = new JSONObject(response);
                    // getString throws if "message" is missing; the generic catch turns that into
                    // the unknown error.
                    String status = result.getString("message");
                    
                    ActionData data = new ActionData();
                    data.mAction = mAction;
                    data.mKey = mKey;
                    
                    data.mSuccess = "success".equals(status);
                    // An "error" message is still a valid reply. MSG_ACTION_OK is sent with
                    // mSuccess false, and still carries total_number (default 0) and action_exist
                    // when present.
                    if (data.mSuccess || "error".equals(status)) {
                        data.mNewCount = result.optInt("total_number", 0);
                        JSONObject data_child = result.optJSONObject("data");
                        if (data_child != null) {
                            data.mExistAction = data_child.optString("action_exist");
                        }
                        
                        if (mHandler != null) {
                            Message msg = mHandler.obtainMessage(SpipeData.MSG_ACTION_OK, data);
                            mHandler.sendMessage(msg);
                        }
                        // Returning here skips the error report below.
                        return;
                    } else {
                        Logger.d("snssdk", "item_action error: " + response);
                    }
                }
            }
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is a subclass of IOException, so it must be caught first to
            // get its own code.
            error = SpipeData.MSG_ACTION_ERROR_NETWORK_TIMEOUT;
        } catch (IOException e) {
            error = SpipeData.MSG_ACTION_ERROR_NETWORK_ERROR;
        } catch (Exception e) {
            error = SpipeData.MSG_ACTION_ERROR_UNKNOWN;
            Log.d("snssdk", "item_action exception: " + e);
        }

        if (mHandler != null) {
            // A missing connection overrides whatever error was chosen above.
            if (!NetworkUtils.isNetworkAvailable(mContext)) {
                error = SpipeData.MSG_ACTION_ERROR_NO_CONNECTION;
            }
            
            // The error payload carries only the action and key; no count or exist flag is set.
            ActionData data = new ActionData();
            data.mAction = mAction;
            data.mKey = mKey;
            
            Message msg = mHandler.obtainMessage(error, data);
            mHandler.sendMessage(msg);
        }
    }

}
