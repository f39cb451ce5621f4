/*
 * Gathers the device and app identity sent with each request: the TelephonyManager device id, the
 * package versionName, the build model and the OS release. It reaches one endpoint under
 * URL_PREFIX through AbstractThread's setUrl, executeGet and executePost. A list fetch puts these
 * values in the query string, while a post sends them as form pairs along with the message. The
 * mode is fixed once the constructor returns.
 */
package com.ss.android.newmedia.feedback;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.ss.android.common.thread.AbstractThread;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one feedback request off the UI thread, either a list fetch or a message post, depending on
 * the constructor. It always sends exactly one message to the handler: a bundle with
 * KEY_FEEDBACK_ITEMS after a successful list fetch, an empty message with what 1 after a failed
 * post, and otherwise an empty message with what 0.
 */
public class FeedbackThread extends AbstractThread {

    public static final String KEY_DATA = "key_data";
    
    /**
     * Bundle key under which the activity and needNotify read the parsed items.
     */
    public static final String KEY_FEEDBACK_ITEMS = "key_feedback_items";
    
    /**
     * Field names of the server's reply envelope and of each entry in its data array.
     */
    public static final String STR_DATA = "data";
    public static final String STR_MESSAGE = "message";
    public static final String STR_SUCCESS = "success";

    public static final String STR_ID = "id";
    public static final String STR_APPKEY = "api_key";
    public static final String STR_UUID = "uuid";
    public static final String STR_CONTENT = "content";
    public static final String STR_PUBDATE = "pub_date";
    public static final String STR_TYPE = "type";

    /**
     * Values for mCurrentType; the list fetch is the default, so the three-argument constructor
     * always fetches.
     */
    private static final int TYPE_GET_LIST = 0;
    private static final int TYPE_POST_MESSAGE = 1;
    
    private static final String URL_PREFIX = "https://api.example/feedback/1";
    
    private int mCurrentType = TYPE_GET_LIST;
    
    private String mMessage = "";
    private String mAppKey = "";
    
    private Context mContext= null;
    
    public FeedbackThread(Handler handler, String appkey, Context context) {
        super(handler);
        mContext = context;
        mHandler = handler;
        mAppKey = appkey;
    }

    public FeedbackThread(Handler handler, String message, String appkey, Context context) {
        this(handler, appkey, context);

        // A null or empty message leaves the type at TYPE_GET_LIST, so this constructor then
        // performs a list fetch instead of a post.
        if(!StringUtils.isEmpty(message)){
            mCurrentType = TYPE_POST_MESSAGE;
        }
        mMessage = message;
    }

    private final Handler mHandler;

    @Override
    public void run() {
        TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId can return null; list mode then sends an empty value, while post mode passes
        // it unchanged.
        String uuid = tm.getDeviceId();
        String version = "";
        // A lookup failure is swallowed and version stays "", which is sent as an empty value;
        // only a null versionName becomes "0".
        try{
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            version = pInfo.versionName;
        }catch(Exception e){
            
        }
        // Together these decide the closing message: the flag is cleared only after the item
        // bundle has been sent, and what changes only in post mode.
        boolean needSendEmptyMessage = true;
        int what = 0;
        if(mCurrentType == TYPE_GET_LIST){
            StringBuilder builder = new StringBuilder();
            builder.append(URL_PREFIX);
            // Each value goes through Uri.encode so spaces or ampersands cannot break the query,
            // e.g. a model "A B" becomes "A%20B".
            builder.append("/list/?appkey=").append(Uri.encode(mAppKey));
            builder.append("&uuid=").append(Uri.encode(uuid == null ? "" : uuid));
            builder.append("&app_version=").append(Uri.encode(version == null ? "0" : version));
            builder.append("&device=").append(Uri.encode(android.os.Build.MODEL));
            builder.append("&os_version=").append(Uri.encode(android.os.Build.VERSION.RELEASE));            
            String url = builder.toString();
            
            
            super.setUrl(url);
            Logger.v("FeedbackThread", url);
            String result = null;
            try {
                result = super.executeGet();
                Logger.v("feedback thread", result + "");
                
                // Appending "" turns a null result into "null", which JSONObject rejects with a
                // JSONException, so that case ends in the empty-message path.
                JSONObject receiveData = new JSONObject(result+"");
                
                ArrayList<FeedbackItem> feedbackItems = new ArrayList<FeedbackItem>();
                String message = receiveData.optString(STR_MESSAGE);
                // Case-insensitive; any other message, including a missing one for which optString
                // gives "", sends no bundle and falls through to the empty message with what 0.
                if (STR_SUCCESS.equalsIgnoreCase(message)) {
                    // A missing data array throws JSONException, which is caught below and leads
                    // to the same empty message.
                    JSONArray items = receiveData.getJSONArray(STR_DATA);
                    for(int i = 0;i < items.length(); i++){
                        JSONObject item = items.getJSONObject(i);
                        FeedbackItem feedbackItem = new FeedbackItem();
                        // optString turns absent fields into empty strings instead of failing the
                        // whole list.
                        feedbackItem.id = item.optString(STR_ID);
                        feedbackItem.appkey = item.optString(STR_APPKEY);
                        feedbackItem.uuid = item.optString(STR_UUID);
                        feedbackItem.content = item.optString(STR_CONTENT);
                        feedbackItem.pubdate = item.optString(STR_PUBDATE);
                        // optString accepts a numeric or a string type, e.g. 1 becomes "1", before
                        // it is parsed to an int.
                        feedbackItem.type = Integer.parseInt(item.optString(STR_TYPE));
                        feedbackItems.add(feedbackItem);
                    }
                    Bundle data = new Bundle();
                    data.putParcelableArrayList(KEY_FEEDBACK_ITEMS, feedbackItems);
                    Message msg = new Message();
                    msg.setData(data);
                    mHandler.sendMessage(msg);
                    // Stops the empty message below from following the item bundle.
                    needSendEmptyMessage = false;
                }
                
                
            } catch (ClientProtocolException e) {
                // Each caught failure is only printed; the empty message with what 0 still goes
                // out after the branch.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }else if(TYPE_POST_MESSAGE == mCurrentType){
            // The post URL has no query; all values travel in the request body.
            String url = URL_PREFIX + "/post_message/";
            super.setUrl(url);
            
            ArrayList<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
            postParams.add(new BasicNameValuePair("appkey", mAppKey));
            postParams.add(new BasicNameValuePair("content", mMessage));
            postParams.add(new BasicNameValuePair("uuid", uuid));
            postParams.add(new BasicNameValuePair("os_version", android.os.Build.VERSION.RELEASE));
            postParams.add(new BasicNameValuePair("device", android.os.Build.MODEL));
            postParams.add(new BasicNameValuePair("app_version", version));
            
            String result = null;
            // Anything but a "success" reply is a failed post.
            what = 1;
            try {
                // Network and JSON errors are caught below with what still 1, which the activity
                // turns into a toast and puts the text back in the field.
                result = super.executePost(postParams);
                Logger.v("feedback thread", result + "");
                if (STR_SUCCESS.equalsIgnoreCase(new JSONObject(result + "").optString(STR_MESSAGE))) {
                    what = 0;
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // In either mode this is the single message the handler gets, unless the item bundle was
        // already sent.
        if (needSendEmptyMessage) {
            mHandler.sendEmptyMessage(what);
        }

    }
    
    
}
