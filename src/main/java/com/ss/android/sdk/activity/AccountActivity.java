/*
 * Lists each third-party platform in mPlatforms as a row whose tag is its index, showing the
 * nickname when logged in and a hint otherwise. Tapping a logged-out row saves its name in
 * mLastPlatform and starts AuthActivity on the login URL for a result. Tapping a logged-in row
 * asks for confirmation, then runs a LogoutThread whose reply comes back through mHandler to
 * handleLogoutMsg and handleLogout. mLoadingFlags marks platforms whose logout is in progress so
 * they cannot be unbound twice. refreshStates rebinds every row from the items' current state.
 */
package com.ss.android.sdk.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.android.newmedia.R;
import com.ss.android.sdk.app.LogoutThread;
import com.ss.android.sdk.app.SpipeData;
import com.ss.android.sdk.data.PlatformItem;

public class AccountActivity extends BaseActivity {
    LinearLayout mPlatformContainer;
    /**
     * One flag per platform, indexed by the row tag; true while a logout for that platform is
     * running.
     */
    boolean[] mLoadingFlags;
    LayoutInflater mInflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.ss_account_activity);
        mInflater = LayoutInflater.from(this);

        View back = findViewById(R.id.ss_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView tv = (TextView) findViewById(R.id.ss_title);
        tv.setText(R.string.ss_account_title);

        mPlatformContainer = (LinearLayout) findViewById(R.id.ss_accounts_container);

        // Sized from mPlatforms as it stands now, so row tags and these flags share indices only
        // while that list stays the same size.
        mLoadingFlags = new boolean[mPlatforms.size()];
        for (int i = 0; i < mLoadingFlags.length; i ++)
            mLoadingFlags[i] = false;

        initPlatform();
    }

    /**
     * Walks the rows in order and stops at the first one whose tag points outside mPlatforms. A
     * logged-in item named mLastPlatform is marked selected; this method only sets mSelected and
     * never clears it.
     */
    @Override
    protected void refreshStates() {
        int childCount = mPlatformContainer.getChildCount();
        if (childCount <= 0)
            return;

        for (int i = 0; i < childCount; i ++) {
            View v = mPlatformContainer.getChildAt(i);
            Object tag = v.getTag();
            if (null == tag || ! (tag instanceof Integer))
                continue;

            int index = (Integer) tag;
            if (index < 0 || index >= mPlatforms.size())
                break;

            PlatformItem item = mPlatforms.get(index);

            if (item.mLogin && item.mName.equals(mLastPlatform))
                item.mSelected = true;

            bindPlatformView(v, item);
        }
    }

    /**
     * Chooses the row layout by position: a single platform gets the sole layout, and three
     * platforms get head, center and end in that order. Each row is tagged with its index before
     * binding, so the click, logout and refresh handlers can find its item.
     */
    void initPlatform() {
        int count = mPlatforms.size();
        if (count <= 0)
            return;

        int idx = 0;
        for (PlatformItem item : mPlatforms) {
            int layout;
            if (count == 1)
                layout = R.layout.ss_account_item_sole;
            else if (idx == 0)
                layout = R.layout.ss_account_item_head;
            else if (idx == count - 1)
                layout = R.layout.ss_account_item_end;
            else
                layout = R.layout.ss_account_item_center;

            // Inflated with attachToRoot false so the container's layout params apply, then added
            // explicitly.
            View itemView = mInflater.inflate(layout, mPlatformContainer, false);
            mPlatformContainer.addView(itemView);
            itemView.setOnClickListener(mClickListener);

            ImageView icon = (ImageView) itemView.findViewById(R.id.ss_icon);
            icon.setImageResource(item.mResource);

            TextView name = (TextView) itemView.findViewById(R.id.ss_name);
            name.setText(item.mVerbose);

            itemView.setTag(idx);
            bindPlatformView(itemView, item);

            idx ++;
        }
    }

    /**
     * A logged-in row shows the nickname, or an empty string when it is null, and hides the hint.
     * Otherwise the nickname becomes INVISIBLE, so it keeps its space, and the hint is shown.
     */
    void bindPlatformView(View v, PlatformItem item) {
        TextView name = (TextView) v.findViewById(R.id.ss_nickname);
        TextView hint = (TextView) v.findViewById(R.id.ss_hint);
        if (item.mLogin) {
            String text = item.mNickname;
            if (null == text)
                text = "";
            name.setVisibility(View.VISIBLE);
            name.setText(text);

            hint.setVisibility(View.GONE);
        } else {
            name.setVisibility(View.INVISIBLE);
            hint.setVisibility(View.VISIBLE);
        }
    }

    View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleClick(v);
        }
    };

    /**
     * A logged-in row with a logout in progress ignores taps. For a logged-out platform, the login
     * page opens in AuthActivity and its result arrives under REQ_CODE_AUTH.
     */
    void handleClick(View v) {
        Object tag = v.getTag();
        if (null == tag || ! (tag instanceof Integer))
            return;

        int index = (Integer) tag;
        if (index < 0 || index >= mPlatforms.size())
            return;

        PlatformItem item = mPlatforms.get(index);
        if (item.mLogin) {
            if (! mLoadingFlags[index])
                showConfirmDlg(v, getString(item.mVerbose));
        } else {
            mLastPlatform = item.mName; // 以备返回界面后自动刷新状态之用。

            // OAuth登录
            Intent intent = new Intent(this, AuthActivity.class);
            String url = SpipeData.getLoginUrl(mAppId, item.mName, mSession);
            intent.setData(Uri.parse(url));
            startActivityForResult(intent, REQ_CODE_AUTH);
        }
    }

    /**
     * The row view is passed to UnbindListener so the confirmed logout updates that row; cancel
     * only dismisses. The confirm text is formatted with the platform's display name.
     */
    void showConfirmDlg(View v, String name) {
        String message = getString(R.string.ss_confirm_unbind);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ss_hint);
        builder.setMessage(String.format(message, name));
        builder.setNegativeButton(R.string.ss_cancel, null);
        builder.setPositiveButton(R.string.ss_confirm, new UnbindListener(v));
        builder.setCancelable(true);
        builder.show();
    }

    /**
     * Re-checks the tag and login state because the dialog can be confirmed some time later. It
     * sets the loading flag and swaps the nickname for the logout hint before starting the thread,
     * so the row shows progress until handleLogout runs.
     */
    void unbindPlatform(View v) {
        if (null == v)
            return;

        Object tag = v.getTag();
        if (null == tag || ! (tag instanceof Integer))
            return;

        int index = (Integer) tag;
        if (index < 0 || index >= mPlatforms.size())
            return;

        PlatformItem item = mPlatforms.get(index);
        if (item.mLogin) {
            mLoadingFlags[index] = true;

            TextView hint = (TextView) v.findViewById(R.id.ss_hint);
            View name = v.findViewById(R.id.ss_nickname);
            name.setVisibility(View.INVISIBLE);
            hint.setText(R.string.ss_hint_logout);
            hint.setVisibility(View.VISIBLE);

            LogoutThread t = new LogoutThread(this, mHandler, item.mName, mSession);
            t.start();
        }
    }

    final Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                handleLogoutMsg(msg);
            }
    };

    /**
     * Maps each logout reply code to success or to an error toast resource; any other code is
     * ignored.
     */
    void handleLogoutMsg(Message msg) {
        switch (msg.what) {
        case SpipeData.MSG_LOGOUT_OK:
            handleLogout(true, msg, 0);
            break;

        case SpipeData.MSG_LOGOUT_ERROR_UNKNOWN:
            handleLogout(false, msg, R.string.ss_logout_fail_unknown);
            break;

        case SpipeData.MSG_LOGOUT_ERROR_NO_CONNECTION:
            handleLogout(false, msg, R.string.ss_logout_fail_no_connection);
            break;
        case SpipeData.MSG_LOGOUT_ERROR_NETWORK_TIMEOUT:
            handleLogout(false, msg, R.string.ss_logout_fail_network_timeout);
            break;
        case SpipeData.MSG_LOGOUT_ERROR_NETWORK_ERROR:
            handleLogout(false, msg, R.string.ss_logout_fail_network_error);
            break;
        }
    }

    /**
     * msg.obj must be the platform name; any other object is dropped. The first row whose item has
     * that name gets its loading flag cleared. On success it switches to the bind hint and saves a
     * non-empty mSession through mSpipe; on failure it restores the nickname and shows the error
     * resource as a toast.
     */
    void handleLogout(boolean success, Message msg, int resource) {
        Object obj = msg.obj;
        if (! (obj instanceof String))
            return;

        String name = (String) obj;
        int count = mPlatformContainer.getChildCount();
        for (int i = 0; i < count; i ++) {
            View vw = mPlatformContainer.getChildAt(i);
            Object tag = vw.getTag();
            if (null == tag || ! (tag instanceof Integer))
                continue;

            int index = (Integer) tag;
            if (index < 0 || index >= mPlatforms.size())
                continue;

            PlatformItem item = mPlatforms.get(index);
            if (! item.mName.equals(name))
                continue;

            mLoadingFlags[index] = false;

            View nick = vw.findViewById(R.id.ss_nickname);
            TextView hint = (TextView) vw.findViewById(R.id.ss_hint);

            if (success) {
                if (null != mSession && mSession.length() > 0) {
                    mSpipe.saveSession(mSession);
                }

                item.mLogin = false;
                nick.setVisibility(View.INVISIBLE);
                hint.setText(R.string.ss_hint_bind);
                hint.setVisibility(View.VISIBLE);
            } else {
                nick.setVisibility(View.VISIBLE);
                hint.setVisibility(View.GONE);

                Toast.makeText(this, resource, Toast.LENGTH_SHORT).show();
            }

            break;
        }
    }

    /**
     * Keeps the row view chosen in the dialog, so the positive button unbinds that exact row.
     */
    class UnbindListener implements DialogInterface.OnClickListener {
        final View mView;

        public UnbindListener(View view) {
            mView = view;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            unbindPlatform(mView);
        }
    }
}
