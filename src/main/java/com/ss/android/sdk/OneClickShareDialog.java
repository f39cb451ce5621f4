/*
 * Shows a share panel at the bottom of the screen with one toggle per share platform and a
 * trailing "more" entry, and posts a status to the platforms that are selected and logged in. The
 * constructor takes the session and platform list from the SpipeData singleton. Login goes through
 * an auth activity; the host forwards its result to onActivityResult, which saves the new session
 * and starts a StatesThread. StatesThread replies to mStatesHandler and PostMessageThread replies
 * to mHandler, and both handlers drop messages once mAlive is false. The host must also forward
 * onResume and onDestroy, which a Dialog never calls itself.
 */
package com.ss.android.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.ss.android.common.lib.AsyncMobClickTask;
import com.ss.android.common.util.Logger;
import com.ss.android.newmedia.R;
import com.ss.android.sdk.app.PostMessageThread;
import com.ss.android.sdk.app.SpipeData;
import com.ss.android.sdk.app.StatesThread;
import com.ss.android.sdk.data.PlatformItem;

import java.util.ArrayList;

public class OneClickShareDialog extends Dialog {
	/**
	 * OneClickShareView passes this request code to startActivityForResult, and onActivityResult
	 * ignores any other code.
	 */
	public static final int REQ_CODE_AUTH = 101;

	static final String KEY_PLATFORM = "platform";
	
	static final String KEY_CALLBACK_URL = "callback";
	
	/**
	 * Spipe setting 
	 */
	public SpipeData mSpipe;

	/**
	 * 分享平台
	 */
	public ArrayList<PlatformItem> mPlatforms;

	/**
	 * session
	 */
	public String mSession;

	/**
	 * appid
	 */
	public String mAppId;
	
	/**
	 * A login callback URL is accepted only if it carries this scheme, which is built from the app
	 * id; for example, app id "12" gives "snssdk12".
	 */
	public String mSpipeScheme;

	/**
	 * mActive is true between onResume and onStop. mAlive stays true until onDestroy, or until
	 * onStop runs while the owner activity is finishing.
	 */
	public boolean mActive;

	public boolean mAlive = true;

	/**
	 * 上次选中平台
	 */
	public String mLastPlatform;

	/**
	 * Set when a login result has just started a states request, so that the next onResume skips
	 * its own refresh and session check exactly once.
	 */
	public boolean mSkipCheckSession;
	
	private Context mContext;
	
	//分享弹窗向上的偏移量
	public int mYPos = 30;

	/**
	 * Holds one view per platform toggle, not including the "more" entry; refreshStates redraws
	 * these.
	 */
	private ArrayList<OneClickShareView> mViews = new ArrayList<OneClickShareView>();

	public OneClickShareDialog(Activity context) {
		super(context, R.style.ss_share_panel);
		mContext = context;
		mSpipe = SpipeData.instance();
		mSpipe.loadSettings(mContext);
		mPlatforms = mSpipe.getPlatforms();
		mSession = mSpipe.getSession();
		mAppId = SpipeCore.getAppId();
		mSpipeScheme = "snssdk" + mAppId;
		setOwnerActivity(context);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// hide title
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.ss_share_dialog);
		getWindow().setGravity(Gravity.BOTTOM);
		setCancelable(true);
		setCanceledOnTouchOutside(true);

		View cancel = this.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AsyncMobClickTask.onEvent(getOwnerActivity(), "xiangping", "share_cancel");
				dismiss();
			}
		});

		
		View sendBtn = this.findViewById(R.id.send);
		sendBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mOnSendBtnClickListener != null) {
					mOnSendBtnClickListener.onClick(v);
				}
			}
		});
		
		TableLayout tableLayout = (TableLayout)this.findViewById(R.id.share_buttons);
		tableLayout.setStretchAllColumns(true);

		// Lays out four platforms per row: when the fifth item arrives, the full row is added and
		// a new one is started. Six platforms give a row of four, a row of two, then the "more"
		// row; with no platforms the empty row is skipped.
		int i = 0;
		ArrayList<PlatformItem> platformItems = SpipeData.instance().getPlatforms();
		TableRow row = new TableRow(getContext());
		
		for(PlatformItem platformItem : platformItems){
			if(i % 4 == 0){
				if(i > 0){
					tableLayout.addView(row, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					row = new TableRow(getContext());
				}
			}
			OneClickShareView v = new OneClickShareView(getContext(), platformItem);
			v.setActivity(getOwnerActivity());
			row.addView(v);
			mViews.add(v);
			
			i++;
		}
		
		if(row.getChildCount() > 0){
			tableLayout.addView(row, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		
		PlatformItem moreItem = new PlatformItem("email", R.drawable.ss_share_more, R.string.ss_share_more);
		OneClickShareView moreShareView = new OneClickShareView(getContext(), moreItem);
		moreShareView.setActivity(getOwnerActivity());
		// This listener replaces the login or toggle listener the view sets on itself, so tapping
		// "more" only closes the panel and calls mOnShareMoreClickListener.
		moreShareView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dismiss();
                if (mOnShareMoreClickListener != null) {
                    mOnShareMoreClickListener.onClick(v);
                }
            }
        });
		row = new TableRow(getContext());
		row.addView(moreShareView);
		tableLayout.addView(row, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Returns, in list order, the names of platforms that are both logged in and selected. A
	 * platform that is still selected but whose login was cleared is left out.
	 */
	public ArrayList<String> getSelectedPlatformNames() {
		ArrayList<String> plats = new ArrayList<String>();
		for (PlatformItem item : this.mPlatforms) {
			if (item.mLogin && item.mSelected)
				plats.add(item.mName);
		}
		return plats;
	}
	
	public void setYPos(int yPos){
	    mYPos = yPos;
	}
	
	public View.OnClickListener mOnSendBtnClickListener;
	public View.OnClickListener mOnShareMoreClickListener;

	public void refreshStates() {
		for (OneClickShareView v : mViews)
			v.updateCheckStatus();
	}
	
	/**
	 * Right after a login callback this returns early, because getStates(true) is already running.
	 * Otherwise it redraws the toggles and checks the session after 1.5 seconds.
	 */
	public void onResume() {
		this.mActive = true;
		mAlive = true;

		if (mSkipCheckSession) {
			mSkipCheckSession = false;
			return;
		}
		
		refreshStates();

		mHandler.postDelayed(mTask, 1500);
	}

	final Runnable mTask = new Runnable() {
		@Override
		public void run() {
			checkSession();
		}
	};

	/**
	 * Reloads the stored session and leaves everything unchanged if the load result is not
	 * positive. If the session string or its change time differs from the values last seen, every
	 * platform is marked logged out and states are fetched again with fromUser false, so failures
	 * show no toast.
	 */
	void checkSession() {
		if (!mAlive)
			return;

		long changeTime = mSpipe.getSessionChangeTime();
		long tm = mSpipe.loadSession();
		Logger.d("snssdk", "check session " + changeTime + " " + tm + " " + mSession);

		if (tm <= 0)
			return;

		String s = mSpipe.getSession();
		if (!s.equals(mSession) || tm != changeTime) {
			mSession = s;
			for (PlatformItem item : mPlatforms) {
				item.mLogin = false;
			}
			this.getStates(false);
		}

	}

	@Override
	public void onStop() {
		mActive = false;
		// The constructor takes an Activity, so this cast holds. mAlive is cleared only when the
		// owner is finishing, so an owner that is merely in the background still receives handler
		// messages.
		if (((Activity) mContext).isFinishing())
			mAlive = false;
	}

	public void onDestroy() {
		mAlive = false;
		mHandler.removeCallbacks(mTask);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQ_CODE_AUTH || resultCode == Activity.RESULT_CANCELED
				|| data == null)
			return;

		Bundle extras = data.getExtras();
		if (extras == null || !extras.containsKey(KEY_CALLBACK_URL))
			return;

		String callback = extras.getString(KEY_CALLBACK_URL);
		Logger.d("snssdk", "callback: " + callback);

		try {
			Uri uri = Uri.parse(callback);
			if (!mSpipeScheme.equals(uri.getScheme()))
				return;

			String session_key = uri.getQueryParameter("session_key");
			if ((null == session_key) || (session_key.length() == 0))
				return;
			mSession = session_key;
			mSpipe.saveSession(mSession);
			mSkipCheckSession = true;

			getStates(true);
		} catch (Exception e) {
			Logger.d("snssdk", "exception when parsing callback url " + callback);
		}
	}

	public final Handler mStatesHandler = new Handler() {
		public void handleMessage(Message msg) {
			handleStatesMsg(msg);
		}
	};
	
	/**
	 * fromUser decides whether a failure is shown as a toast, so background checks fail silently.
	 * A session-expired reply always clears every login flag and redraws the toggles, whoever
	 * started the request.
	 */
	public void handleStatesMsg(Message msg) {
		if (!mAlive)
			return;

		// arg1 of 513 marks a states request started by the user
		boolean fromUser = msg.arg1 == StatesThread.MAGIC_FROM_USER;
		switch (msg.what) {
		case SpipeData.MSG_STATES:
			refreshStates();
			break;
		case SpipeData.MSG_STATES_ERROR_NO_CONNECTION:
			handleStatesError(fromUser, R.string.ss_states_fail_no_connection);
			break;
		case SpipeData.MSG_STATES_ERROR_NETWORK_TIMEOUT:
			handleStatesError(fromUser, R.string.ss_states_fail_network_timeout);
			break;
		case SpipeData.MSG_STATES_ERROR_NETWORK_ERROR:
			handleStatesError(fromUser, R.string.ss_states_fail_network_error);
			break;
		case SpipeData.MSG_STATES_ERROR_UNKNOWN:
			handleStatesError(fromUser, R.string.ss_states_fail_unknown);
			break;
		case SpipeData.MSG_STATES_ERROR_SESSION_EXPIRE:
			handleStatesSessionExpire(fromUser);
			break;
		}
	}

	public void handleStatesSessionExpire(boolean fromUser) {
		if (fromUser)
			Toast.makeText(mContext, R.string.ss_states_fail_session_expire, Toast.LENGTH_SHORT).show();
		for (PlatformItem item : mPlatforms)
			item.mLogin = false;
		refreshStates();
	}

	public void handleStatesError(boolean fromUser, int msg) {
		if (fromUser)
			Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Starts a background StatesThread for the current session; its replies come back to the main
	 * thread through mStatesHandler.
	 */
	void getStates(boolean fromUser) {
		StatesThread t = new StatesThread(mContext, this.mStatesHandler, this.mSession, fromUser);
		t.start();
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			handleMsg(msg);
		}
	};
	
	void handleMsg(Message msg) {
		if (!this.mAlive)
			return;

		switch (msg.what) {
		case SpipeData.MSG_COMMENTS:
			this.handleComments(msg);
			break;
		case SpipeData.MSG_POST_OK:
			this.handlePostSuccess(msg);
			break;
		case SpipeData.MSG_POST_ERROR_NO_CONNECTION:
			this.handlePostError(R.string.ss_send_fail_no_connection);
			break;
		case SpipeData.MSG_POST_ERROR_NETWORK_TIMEOUT:
			this.handlePostError(R.string.ss_send_fail_network_timeout);
			break;
		case SpipeData.MSG_POST_ERROR_NETWORK_ERROR:
			this.handlePostError(R.string.ss_send_fail_network_error);
			break;
		case SpipeData.MSG_POST_ERROR_UNKNOWN:
			this.handlePostError(R.string.ss_send_fail_unknown);
			break;
		case SpipeData.MSG_POST_ERROR_SESSION_EXPIRE:
			this.handlePostSessionExpired();
			break;
		}
	}

	private void handleComments(Message msg) {

	}

	/**
	 * Shows the success toast only when the reply carries an object; a null obj shows nothing.
	 */
	void handlePostSuccess(Message msg) {
		if (msg.obj != null)
			Toast.makeText(getOwnerActivity(), R.string.ss_send_success, Toast.LENGTH_SHORT).show();

	}

	void handlePostError(int msg) {
		Toast.makeText(getOwnerActivity(), msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Unlike the states path, an expired session during posting always shows a toast.
	 */
	void handlePostSessionExpired() {
		for (PlatformItem item : this.mPlatforms)
			item.mLogin = false;
		refreshStates();
		handlePostError(R.string.ss_send_fail_session_expire);
	}

	/**
	 * If nothing is selected, the panel stays open, the toggles are redrawn and an error toast is
	 * shown. Otherwise the panel closes and a leading " // " is removed, so " // hi" becomes "hi".
	 * The post thread then reports to mHandler, and one analytics event named after each platform
	 * plus "_share" is sent.
	 */
	public void sendShareMessage(String status, String data_url, long id, String tag, String data_title, int item_type) {
    	ArrayList<String> platforms = this.getSelectedPlatformNames();
    	if (platforms.isEmpty()) {
    		this.refreshStates();
    		this.handlePostError(R.string.ss_error_no_platform);
    	} else {
    		dismiss();
    		if (status.startsWith(" // ")) {
    			status = status.substring(4);
    		}
    		PostMessageThread t = new PostMessageThread(getOwnerActivity(), mHandler, mSession,
                    platforms, status, data_url, id, tag, data_title, item_type, true);
    		t.start();
    		
            for (String platform : platforms) {
                if (platform != null) {
                    AsyncMobClickTask.onEvent(mContext, "xiangping", platform + "_share");
                }
            }
    	}
    }
}
