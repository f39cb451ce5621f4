/*
 * Keeps a login session and per-platform login flags in step with the SpipeData store, for
 * activities that subclass it. onCreate loads the settings, platforms and session, and builds the
 * callback scheme from the app id; it finishes at once if no app id is set. On each resume,
 * onResume compares the stored session with the cached one. On a change it clears every platform's
 * login flag and starts a background states request. onActivityResult takes a new session from an
 * auth callback, states results return through mStatesHandler, and subclasses redraw in
 * refreshStates.
 */
package com.ss.android.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.ss.android.common.util.Logger;
import com.ss.android.newmedia.R;
import com.ss.android.sdk.SpipeCore;
import com.ss.android.sdk.app.SpipeData;
import com.ss.android.sdk.app.StatesThread;
import com.ss.android.sdk.data.PlatformItem;

import java.util.ArrayList;

public abstract class BaseActivity extends Activity {

    /**
     * Cleared when the activity finishes or is destroyed; handleStatesMsg drops every message
     * while it is false, so late thread results never touch a dead UI.
     */
    protected boolean mAlive = true;
    protected SpipeData mSpipe;
    /**
     * True only between onResume and onStop.
     */
    protected boolean mActive;
    protected String mSession;
    protected String mAppId;
    /**
     * Scheme that auth callback URIs must carry: "snssdk" followed by the app id. It stays null
     * when the app id is missing.
     */
    protected String mSpipeScheme;
    protected String mLastPlatform;
    protected ArrayList<PlatformItem> mPlatforms;
    /**
     * Set after a successful auth callback. Android runs onActivityResult before onResume, so the
     * next onResume skips its session comparison instead of treating the just-saved session as a
     * change.
     */
    protected boolean mSkipCheckSession;
    
    public static final int REQ_CODE_AUTH = 101;
    
    
    protected void onCreate(Bundle savedInstaceState) {
        super.onCreate(savedInstaceState);
        
        mSpipe = SpipeData.instance();
        mSpipe.loadSettings(this);
        mPlatforms = mSpipe.getPlatforms();
        mSession = mSpipe.getSession();
        mAppId = SpipeCore.getAppId();
        // The callback scheme is built from the app id, so without one the activity cannot work
        // and finishes right away.
        if (mAppId == null || mAppId.length()==0) {
            Logger.e("snssdk", "appId not set");
            finish();
        }
        else {
            mSpipeScheme = "snssdk" + mAppId;
        }
    }

    protected void onResume() {
        super.onResume();
        
        mActive = true;
        mAlive = true;
        
        if (mSkipCheckSession) {
            mSkipCheckSession = false;
        } else {
            // The change time is read before loadSession reloads the store. A different returned
            // time or session string therefore means the stored session changed since this
            // activity cached it; a non-positive result skips the comparison.
            long changeTime = mSpipe.getSessionChangeTime();
            long tm = mSpipe.loadSession();
            Logger.d("snssdk", "check session " + changeTime + " " + tm+" "+mSession);
            if (tm>0) {
                final String s = mSpipe.getSession();
                if (!s.equals(mSession) || tm!=changeTime ) {
                    mSession = s;
                    // The flags belonged to the old session, so all are cleared until the states
                    // request reports which platforms are logged in again.
                    for (PlatformItem pi : mPlatforms) pi.mLogin = false;
                    getStates(false);
                }
            }
            // Runs on every resume that is not skipped, even when the session is unchanged.
            refreshStates();
        }        
    }

    protected void onStop() {
        super.onStop();
        
        mActive = false;
        // Stopping without finishing keeps mAlive true, so states results that arrive while in the
        // background are still handled.
        if (isFinishing()) {
            mAlive = false;
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        
        mAlive = false;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_CODE_AUTH && resultCode != RESULT_CANCELED) {
            if (data != null) {
                final Bundle extras = data.getExtras();
                if (extras != null && extras.containsKey("callback")) {
                    final String callback = extras.getString("callback");
                    Logger.d("snssdk", "callback: " + callback);
                    try {
                        Uri uri = Uri.parse(callback);
                        String scheme = mSpipeScheme;
                        if (scheme.equals(uri.getScheme())) {
                            String session_key = uri.getQueryParameter("session_key");
                            if (session_key!=null && session_key.length()!=0) {
                                mSession = session_key;
                                mSpipe.saveSession(mSession);
                                // Keeps the following onResume from overriding the fresh session
                                // and login flags.
                                mSkipCheckSession = true;
                                // fromUser true makes any error of this request show a toast.
                                getStates(true);
                            }
                        }
                    }
                    catch (Exception e) {
                        // A parse failure is only logged; the cached session stays as it was.
                        Logger.d("snssdk", "exception when parsing callback url " + callback);
                    }
                }
            }
        }
    }
    
    /**
     * Handler built without a Looper, so it delivers StatesThread results on the thread that
     * constructs the activity.
     */
    protected final Handler mStatesHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleStatesMsg(msg);
        }
    };

    protected void handleStatesMsg(Message msg) {
        if (!mAlive)
            return;
        // arg1 of 513 marks a states request started by the user
        boolean fromUser =  (msg.arg1==StatesThread.MAGIC_FROM_USER);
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

    /**
     * Expiry clears all platform logins and redraws; the toast appears only for user-started
     * requests, so background checks stay silent.
     */
    protected void handleStatesSessionExpire(boolean fromUser) {
        if (fromUser) {
            Toast.makeText(this, R.string.ss_states_fail_session_expire, Toast.LENGTH_SHORT).show();
        }
        
        for (PlatformItem pi : mPlatforms)
            pi.mLogin = false;
        refreshStates();        
    }
    
    /**
     * Errors other than expiry leave the login flags untouched and only toast for user-started
     * requests.
     */
    protected void handleStatesError(boolean fromUser, final int resid) {
        if (fromUser) {
            Toast.makeText(this, resid, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each call starts its own StatesThread, and its result comes back as a message to
     * mStatesHandler.
     */
    void getStates(boolean fromUser) {
        StatesThread thread = new StatesThread(this, mStatesHandler, mSession, fromUser);
        thread.start();
    }
    
    /**
     * Subclasses redraw platform state here; it is called on resume, on a states result and on
     * session expiry.
     */
    protected abstract void refreshStates();

}
