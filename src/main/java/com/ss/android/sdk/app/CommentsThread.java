/*
 * Fetches one page of comments for an item from get_comments on its own thread. The constructor
 * copies the request fields plus the device id and session. run() builds a GET URL from count,
 * offset and the item fields, then turns the "data" array into CommentItem objects. On success it
 * sends MSG_COMMENTS with the list in obj and the overall total in arg1; otherwise it sends an
 * empty message whose "what" is an error code. mHandler is used without a null check, so it must
 * be non-null.
 */
package com.ss.android.sdk.app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.data.CommentItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentsThread extends Thread {
    Context mContext;  
    String mDataUrl;
    String mTag;
    String mDataTitle;
    int mItemType;
    Handler mHandler;
    final long mId;

    /**
     * Page size requested; mOffset is the index of the first comment in that page.
     */
    int mCount;
    int mOffset;
    
    String mDeviceId;
    String mSession;
    
    public CommentsThread(Context context, Handler handle, String data_url,
            long id, String tag, String data_title, int item_type,
            int count, int offset) {
        mDataUrl = data_url;
        mId = id;
        mTag = tag;
        mDataTitle = data_title;
        mItemType = item_type;
        mHandler = handle;
        mContext = context.getApplicationContext();
        
        mCount = count;
        mOffset = offset;
        
        // tryLoadSession is called before getSession; both values are captured here, not in run().
        SpipeData spipe = SpipeData.instance();
        mDeviceId = spipe.getDeviceId(context);
        spipe.tryLoadSession();
        mSession = spipe.getSession();
    }

    @Override
    public void run() {
        int error = SpipeData.MSG_COMMENTS_ERROR_UNKNOWN;

        try {
            // Example: count 20, offset 0, item type 1, id 7, no optional fields gives
            // "...?count=20&offset=0&item_type=1&id=7".
            StringBuilder sb = new StringBuilder("https://api.snssdk.com/data/get_comments/");
            sb.append("?count=").append(mCount);
            sb.append("&offset=").append(mOffset);

            sb.append("&item_type=").append(mItemType);

            if (!StringUtils.isEmpty(mDeviceId)) {
                sb.append("&uuid=").append(Uri.encode(mDeviceId));
            }
            if (!StringUtils.isEmpty(mSession)) {
                sb.append("&session_key=").append(Uri.encode(mSession));
            }

            sb.append("&id=").append(mId);

            if (!StringUtils.isEmpty(mTag)) {
                sb.append("&tag=").append(Uri.encode(mTag));
            }

            if (!StringUtils.isEmpty(mDataUrl)) {
                sb.append("&data_url=").append(Uri.encode(mDataUrl));
            }

            if (!StringUtils.isEmpty(mDataTitle)) {
                sb.append("&data_title=").append(Uri.encode(mDataTitle));
            }

            String url = sb.toString();
            // keep the session key out of the log
            String logUrl = StringUtils.isEmpty(mSession) ? url : url.replace(Uri.encode(mSession), "***");
            Logger.v("snssdk", "CommentsThread " + logUrl);

            String data = NetworkUtils.executeGet(200 * 1024, url);
            if (data != null && data.length() != 0) {
                JSONObject result = new JSONObject(data);
                // A missing "message" or "total_number" throws and ends in the unknown error.
                String status = result.getString("message");
                if ("success".equals(status)) {
                    int total = result.getInt("total_number");
                    
                    JSONArray array = result.getJSONArray("data");
                    ArrayList<CommentItem> list = new ArrayList<CommentItem>();
                    int len = array.length();
                    // id, user_name and text are required, so one malformed entry fails the whole
                    // page. origin_id and timestamp default to 0, and the string fields default to
                    // "".
                    for (int i=0; i<len; i++) {
                        JSONObject obj = array.getJSONObject(i);
                        CommentItem item = new CommentItem();
                        item.mId = obj.getLong("id");
                        item.mOriginId = obj.optLong("origin_id");
                        item.mPushlishTime = obj.optLong("timestamp");
                        item.mUserName = obj.getString("user_name");
                        item.mContent = obj.getString("text");
                        item.mAvatar = obj.optString("user_profile_image_url");
                        item.mPlatform = obj.optString("platform");
                        list.add(item);
                    }
                    
                    Message msg = mHandler.obtainMessage(SpipeData.MSG_COMMENTS);
                    msg.obj = list;
                    // arg1 is the total number of comments on the server, not the size of this
                    // page.
                    msg.arg1 = total;
                    mHandler.sendMessage(msg);
                    return;
                } else {
                    // A non-success status falls through to the error report below.
                    Logger.w("snssdk", "get_comments status: " + status);
                }
            }
        } catch (SocketTimeoutException e) {
            // Caught before IOException because it is a subclass of it.
            error = SpipeData.MSG_COMMENTS_ERROR_NETWORK_TIMEOUT;
        } catch (IOException e) {
            error = SpipeData.MSG_COMMENTS_ERROR_NETWORK_ERROR;
        } catch (Exception e) {
        }
        
        // No connection overrides any other error.
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            error = SpipeData.MSG_COMMENTS_ERROR_NO_CONNECTION;
        }

        mHandler.sendEmptyMessage(error);
    }
}
