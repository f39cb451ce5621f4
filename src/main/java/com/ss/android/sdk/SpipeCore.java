/*
 * Static entry points for the SDK. It holds the app id that SpipeAdapter reads at construction,
 * launches ShareActivity for an item, and sends favorite, unfavorite and download actions on
 * background ActionThreads. Item details come from ISpipeItem getters, with the ItemType turned
 * into its int value, or 0 when absent, before being passed on. Comment counts and favorites urls
 * come from the SpipeData singleton.
 */
package com.ss.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

import com.ss.android.sdk.activity.ShareActivity;
import com.ss.android.sdk.app.ActionThread;
import com.ss.android.sdk.app.SpipeData;

public class SpipeCore {
    final static String TAG = "Spipe";
	
	/**
	 * Static and unsynchronized; it must be set before any SpipeAdapter is constructed.
	 */
	private static String mAppId;
	
	public final static int MAX_COMMENT_LENGTH = 140;
	
	/**
	 * Request code for startActivityForResult, so the caller's onActivityResult can recognise the
	 * share screen's result.
	 */
	public static final int REQ_SOCIAL_SDK = 4097;
	
    public static final String LABEL_MORE = "label_more";
    public static final String LABEL_BUTTON = "label_button";

    
	public static final String KEY_USER_DATA = "user_data";
	public static final String KEY_USER_LABEL = "user_label";
	public static final String KEY_POST_COUNT = "post_count";
	
	public static void setAppId(String appId) {
		mAppId = appId;
	}
	
	public static String getAppId() {
		return mAppId;
	}
	
	public static enum ItemType {
        /**
         * ARTICLE's value is 0, the same value used for a null type, so the two cannot be told
         * apart downstream.
         */
        ARTICLE(0), IMAGE(1), VIDEO(2), ESSAY(3);
        final int nativeInt;
        private ItemType(int n) {
            this.nativeInt = n;
        }
        public int getValue() {
            return this.nativeInt;
        }
    }
	
	/**
	 * item must be non-null, since its getters run outside the try. Null strings and null userData
	 * are left out of the intent; item_id, item_type and expand_input are always set. A failure to
	 * start the activity is logged, not thrown.
	 */
	public static void startSpipe(Activity activity, ISpipeItem item, Parcelable userData,
	        String userLabel, boolean expandInput) {
		String data_url = item.getDataUrl();
		String data_title = item.getDataTitle();
		String tag = item.getTag();
		String defaultComment = item.getDefaultComment(activity);
		long item_id = item.getId();
		ItemType type = item.getItemType();
		int item_type = 0;
        if (type != null) {
            item_type = type.getValue();
        }
		
		try {
			Intent intent = new Intent(activity, ShareActivity.class);
			if (data_title != null) {
				intent.putExtra("data_title", data_title);
			} 
			if (data_url != null) {
			    intent.putExtra("data_url", data_url);
			}
			intent.putExtra("item_id", item_id);
            if (tag != null) {
                intent.putExtra("tag", tag);
            } 
            intent.putExtra("item_type", item_type);
			if (userData != null) {
                intent.putExtra(KEY_USER_DATA, userData);
            }
			if (userLabel != null) {
                intent.putExtra(KEY_USER_LABEL, userLabel);
            }
			intent.putExtra("expand_input", expandInput);
			if (defaultComment != null) {
			    intent.putExtra("default_text", defaultComment);
			}
			activity.startActivityForResult(intent, REQ_SOCIAL_SDK);
		} catch(Exception e) {
			Log.e(TAG, "failed to start activity " + e);
		}
	}
	
	/**
	 * Returns -1 when the lookup throws; otherwise it returns whatever SpipeData reports.
	 */
	public static int getCommentsCount(ISpipeItem item) {
		String data_url = item.getDataUrl();
		String data_title = item.getDataTitle();
		String tag = item.getTag();
		
		ItemType type = item.getItemType();
		
		try {
			int t = 0;
            if (type != null) {
                t = type.getValue();
            }
			return SpipeData.instance().getCommentsCount(data_url, tag, data_title, t);
		} catch(Exception e) {
		}
		return -1;
	}
	
	/**
	 * Does nothing for a null context or an empty data url; otherwise it starts a new ActionThread
	 * and returns at once, with no result.
	 */
	public static void sendDownload(Context context, ISpipeItem item) {
	    if (context == null) {
	        return;
	    }
        String data_url = item.getDataUrl();
        if (data_url == null || data_url.length() == 0) {
            return;
        }
        String action = "download";
        ActionThread t = new ActionThread(context, null, action, item, null);
        t.start();
	}
	
	/**
	 * Same guards as sendDownload; favorite picks "favorite" or "unfavorite" as the action.
	 */
	public static void markFavorite(Context context, ISpipeItem item, boolean favorite) {
        if (context == null) {
            return;
        }
        String data_url = item.getDataUrl();
        if (data_url == null || data_url.length() == 0) {
            return;
        }
        String action = "unfavorite";
        if (favorite) {
            action = "favorite";
        }
        ActionThread t = new ActionThread(context, null, action, item, null);
        t.start();
    }
	
	/**
	 * Loads the stored session before reading it so the url carries the current session; it only
	 * builds the url and sends no request.
	 */
	public static String getFavoritesUrl(Context context, ItemType itemType, int offset, int count, long time) {
	    SpipeData spipe = SpipeData.instance();
	    String device_id = spipe.getDeviceId(context);
        spipe.tryLoadSession();
        String session = spipe.getSession();
        int type = 0;
        if (itemType != null) {
            type = itemType.getValue();
        }
        return SpipeData.getFavritesUrl(mAppId, device_id, session, type, offset, count, time);
	}
}
