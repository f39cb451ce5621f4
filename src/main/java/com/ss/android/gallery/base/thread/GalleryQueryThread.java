/*
 * Runs one gallery list request off the calling thread and reports the outcome to a Handler. run()
 * builds the URL from the GalleryQueryObj plus the device id and session read in the constructor,
 * fetches it, and parses the JSON into Picture objects. It stores the pictures through
 * PictureDBManager, writes mTotal and mData (or mError) into the same query object, and posts that
 * object as msg.obj with MSG_OK or MSG_ERROR. Every exit path of run() sends exactly one of these
 * messages.
 */
package com.ss.android.gallery.base.thread;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToolUtils;
import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.data.GalleryQueryObj;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.db.PictureDBManager;
import com.ss.android.newmedia.AbsConstants;
import com.ss.android.sdk.app.SpipeData;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GalleryQueryThread extends Thread {
    private final Handler mHandler;
    private final GalleryQueryObj mQuery;
    private final Context mContext;
    private String mDeviceId;
    private String mSession;

    private final static String TAG = "GalleryQueryThread";
    
    /**
     * The recent and hot headers expect a tag appended, while the feed header already carries a
     * query parameter. run() appends every further parameter with "&", so any mUrlHeader it
     * receives must already contain "?".
     */
    static String RECENT_HEADER = "https://api.gallery.example/gallery/1/recent/?tag=";
    static String HOT_HEADER = "https://api.gallery.example/gallery/1/top/?tag=";
    static String FEED_HEADER = "https://api.gallery.example/gallery/1/rank/?gif_deny=1";
    private final static String CATEGORY_FUNNY = "funny_";
    public static String getRecentUrl(String tag) {
        return RECENT_HEADER + tag;
    }
    public static String getHotUrl(String tag) {
        return HOT_HEADER + tag;
    }
    public static String getFeedUrl() {
        return FEED_HEADER;
    }

    final static String JSON_TOTAL_NUMBER = "total_number";
    final static String JSON_DATA = "data";
    final static String JSON_ID = "id";
    final static String JSON_WIDTH = "width";
    final static String JSON_HEIGHT = "height";
    final static String JSON_IMAGE_WIDTH = "image_width";
    final static String JSON_IMAGE_HEIGHT = "image_height";
    final static String JSON_TIMESTAMPE = "timestamp";
    final static String JSON_LARGE_URL = "large_url";
    final static String JSON_MIDDLE_URL = "middle_url";
    final static String JSON_THUMBNAIL = "thumbnail_url";
    final static String JSON_SHARE_URL = "share_url";
    final static String JSON_DESC = "desc";
    final static String JSON_COMMENTS_COUNT = "comments_count";
    final static String JSON_DIGG_COUNT = "digg_count";
    final static String JSON_BURY_COUNT = "bury_count";
    final static String JSON_FAVORITE_COUNT = "favorite_count";

    /**
     * Strips the "funny_" prefix only for the four listed tags, for example "funny_gif" becomes
     * "gif". Other tags, including unknown "funny_" ones and null, are returned unchanged.
     */
    static String filterTag(String tag) {
        if (tag != null && tag.startsWith(CATEGORY_FUNNY)) {
            if ("funny_heavy".equals(tag)) {
                tag = "heavy";
            } else if ("funny_comic".equals(tag)) {
                tag = "comic";
            } else if ("funny_meng".equals(tag)) {
                tag = "meng";
            } else if ("funny_gif".equals(tag)) {
                tag = "gif";
            }
        }
        return tag;
    }

    public GalleryQueryThread(Context context, Handler handler, GalleryQueryObj query) {
        mContext = context;
        mHandler = handler;
        mQuery = query;
        // Device id and session are read when the thread object is created, not when it runs.
        SpipeData sd = SpipeData.instance();
        mDeviceId = sd.getDeviceId(context);
        sd.tryLoadSession();
        mSession = sd.getSession();
    }

    @Override
    public void run() {
        // Kept for the invalid list type, empty response and non-"success" paths, which set no
        // more specific code.
        int error = AbsConstants.OP_ERROR_UNKNOWN;
        try {
            StringBuilder sb = new StringBuilder();

            sb.append(mQuery.mUrlHeader);
            // 列表类型: 4 按rank分页, 2 热门, 1 最新
            if (mQuery.mListType == 4) {
                // List types 4 and 1 both page by a window from mMinRank and mMaxRank but use
                // different parameter names. A bound of zero or below is left out.
                if (mQuery.mMinRank > 0) {
                    sb.append("&min_rank=").append(mQuery.mMinRank);
                }
                if (mQuery.mMaxRank > 0) {
                    sb.append("&max_rank=").append(mQuery.mMaxRank);
                }
            } else if (mQuery.mListType == 2) {
                sb.append("&offset=").append(mQuery.mOffset);
                // Hot types 2 and 5 ask for a 7-day window and 3 and 6 for a 30-day window. Any
                // other hot type sends no days parameter.
                if (mQuery.mHotType == 2 ||
                        mQuery.mHotType == 5) {
                    sb.append("&days=7");
                } else if (mQuery.mHotType == 3 ||
                        mQuery.mHotType == 6) {
                    sb.append("&days=30");
                }
            } else if (mQuery.mListType == 1) {
                if (mQuery.mMinRank > 0) {
                    sb.append("&min_behot_time=").append(mQuery.mMinRank);
                }
                if (mQuery.mMaxRank > 0) {
                    sb.append("&max_behot_time=").append(mQuery.mMaxRank);
                }
            } else {
                Logger.w(TAG, "invalid list_type: " + mQuery.mListType);
                sendError(error);
                return;
            }
            if (!StringUtils.isEmpty(mQuery.mLanguage)) {
                sb.append("&language=").append(Uri.encode(mQuery.mLanguage));
            }
            if (mQuery.mCount > 0) {
                sb.append("&count=").append(mQuery.mCount);
            }
            if (!StringUtils.isEmpty(mDeviceId)) {
                sb.append("&uuid=").append(Uri.encode(mDeviceId));
            }
            if (!StringUtils.isEmpty(mSession)) {
                sb.append("&session_key=").append(Uri.encode(mSession));
            }
            String baseParams = ToolUtils.getCommonApiParams(AppData.inst().getAppContext());
            if(baseParams != null) {
                sb.append("&").append(baseParams);
            }
            final String url = sb.toString();

            // 日志中不输出session
            String logUrl = StringUtils.isEmpty(mSession) ? url : url.replace(Uri.encode(mSession), "***");
            Logger.v(TAG, "url: " + logUrl);
            String result = NetworkUtils.executeGet(-1, url);

            if (result == null || result.length() == 0) {
                sendError(error);
                return;
            }

            JSONObject json = new JSONObject(result);
            // A missing "message" field makes getString throw, which ends in the generic catch as
            // an unknown error.
            if (!"success".equals(json.getString("message"))) {
                Logger.d(TAG, "get gallery list error: " + json);
                sendError(error);
                return;
            }
            int totalNumber = json.optInt(JSON_TOTAL_NUMBER);
            JSONArray array = json.getJSONArray(JSON_DATA);
            int length = array.length();
            ArrayList<Picture> data = new ArrayList<Picture>();
            JSONObject obj;
            Picture item;
            Message msg;

            for (int i = 0; i < length; i += 1) {
                obj = array.getJSONObject(i);
                item = new Picture();
                // A non-null "m_tag" takes priority as given. Otherwise "verified_tag" is
                // normalized by filterTag, and items left with no tag are skipped.
                item.mTag = obj.optString("verified_tag", null);
                if (!obj.isNull("m_tag")) {
                    item.mTag = obj.optString("m_tag", null);
                } else if (item.mTag != null) {
                    item.mTag = filterTag(item.mTag);
                }
                if (StringUtils.isEmpty(item.mTag)) {
                    continue;
                }
                // A missing id throws and abandons the whole list, while a non-positive id only
                // skips that item.
                item.mId = obj.getLong(JSON_ID);
                if (item.mId <= 0) {
                    continue;
                }
                item.mWidth = obj.optInt(JSON_WIDTH);
                item.mHeight = obj.optInt(JSON_HEIGHT);
                item.mImageWidth = obj.optInt(JSON_IMAGE_WIDTH);
                item.mImageHeight = obj.optInt(JSON_IMAGE_HEIGHT);
                item.mTimeStamp = obj.optLong(JSON_TIMESTAMPE);
                item.mUrl = obj.optString(JSON_LARGE_URL);
                item.mMiddle = obj.optString(JSON_MIDDLE_URL);
                item.mThumbnail = obj.optString(JSON_THUMBNAIL, null);
                // 没有thumbnail时由middle生成
                if (item.mThumbnail == null && item.mMiddle != null) {
                    // With no thumbnail field, the URL is derived by replacing "bmiddle" with
                    // "thumbnail" in the middle URL.
                    item.mThumbnail = item.mMiddle.replaceAll("bmiddle", "thumbnail");
                }
                item.mShareUrl = obj.optString(JSON_SHARE_URL);
                item.mDesc = obj.optString(JSON_DESC);
                item.mDiggCount = obj.optInt(JSON_DIGG_COUNT);
                item.mBuryCount = obj.optInt(JSON_BURY_COUNT);
                item.mFavoriteCount = obj.optInt(JSON_FAVORITE_COUNT);
                item.mCommentCount = obj.optInt(JSON_COMMENTS_COUNT);
                item.mGifMark = obj.optBoolean("gif_mark");
                // Only list type 4 reads a server "rank"; the other types reuse the timestamp, so
                // mRank is always filled.
                if (mQuery.mListType == 4) {
                    item.mRank = obj.optLong("rank");
                } else {
                    item.mRank = item.mTimeStamp;
                }

                // GIF-marked items are dropped only for list type 4, after they are parsed.
                if (mQuery.mListType == 4 && item.mGifMark) {
                    continue;
                }
                data.add(item);
            }

            // An empty result leaves the database untouched but still reports MSG_OK with an empty
            // list.
            if (data.size() > 0) {
                PictureDBManager db = PictureDBManager.getInstance(mContext);
                // Loading the first hot page (offset 0) clears the stored hot entries for this tag
                // and hot type, so a refresh replaces them instead of adding to them.
                if (mQuery.mListType == 2 && mQuery.mOffset == 0) {
                    db.deleteHot(mQuery.mTag, mQuery.mHotType);
                }
                // Pages at offset 200 or more are returned to the caller but not stored.
                if (mQuery.mOffset < 200) {
                    db.insertList(data, mQuery.mListType, mQuery.mHotType);
                }
            }

            msg = mHandler.obtainMessage(AbsConstants.MSG_OK);
            // Results are written into the query before sending so the handler can read them from
            // msg.obj.
            mQuery.mTotal = totalNumber;
            mQuery.mData = data;
            msg.obj = mQuery;
            mHandler.sendMessage(msg);
            return;
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is a subclass of IOException, so it must be caught first to
            // get its own error code.
            error = AbsConstants.OP_ERROR_NETWORK_TIMEOUT;
        } catch (IOException e) {
            error = AbsConstants.OP_ERROR_NETWORK_ERROR;
            Logger.v(TAG, "get list ioexception: " + e);
        } catch (Exception e) {
            error = AbsConstants.OP_ERROR_UNKNOWN;
            Logger.w(TAG, "get list exception: " + e);
        }
        sendError(error);
    }

    private void sendError(int error) {
        // Reuses the caller's query object, setting only mError, so any fields the caller filled
        // in travel back with the error.
        Message msg = mHandler.obtainMessage(AbsConstants.MSG_ERROR);
        mQuery.mError = error;
        msg.obj = mQuery;
        mHandler.sendMessage(msg);
    }
}
