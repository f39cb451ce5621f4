/*
 * Embeds an item's digg, bury and comment controls. The layout ss_spipe_view is inflated into this
 * frame once, when the view finishes inflating. Digg and bury votes apply to the item bound to the
 * ss_embedded_view child. A click reads the SpipeAdapter.ViewHolder stored as that child's tag,
 * records its key in mCurrentKey and starts an ActionThread that reports back through mHandler.
 * handleMsg checks the reply against the holder's current key, then updates the shared ItemSummary
 * flags and counts, reselects the count views and shows a toast. Clicks and replies have no effect
 * until the tag holds a ViewHolder with a key, summaryData and, for clicks, mItem.
 */
package com.ss.android.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ss.android.common.lib.AsyncMobClickTask;
import com.ss.android.newmedia.R;
import com.ss.android.sdk.app.ActionThread;
import com.ss.android.sdk.app.SpipeData;
import com.ss.android.sdk.data.ActionData;
import com.ss.android.sdk.data.ItemSummary;

/**
 * SpipeView是内嵌的view，可以直接放置到Activity的layout xml文件中。
 */
public class SpipeView extends FrameLayout {
    /**
     * Receives comment, retry and more clicks; while it is null those clicks do nothing.
     */
    SpipeAdapter mAdapter;
    private View mView;
    private Context mContext;
    private boolean mInited = false;
    /**
     * Holds the key of the item whose digg or bury request is running. Clicks on that key are
     * dropped until a result for it, finished (16) or failed, clears the field.
     */
    private String mCurrentKey;

    /**
     * Created during construction with no explicit Looper, so it binds to the Looper of the thread
     * that builds the view. handleMsg therefore runs on that thread and can update views after the
     * ActionThread finishes.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleMsg(msg);
        }
      };

    public SpipeView(Context context) {
        super(context);
        mContext = context;
    }

    public SpipeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
    }

    public SpipeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * The mInited guard keeps the layout from being inflated twice if this runs again. mView is
     * looked up after inflating so that children added by ss_spipe_view can be found.
     */
    @Override
    protected void onFinishInflate() {
        if (! mInited) {
            mInited = true;
            initView();
        }

        super.onFinishInflate();
        mView = findViewById(R.id.ss_embedded_view);
    }

    /**
     * Passing attachToRoot as true adds the inflated layout as children of this FrameLayout
     * instead of returning a detached view.
     */
    private void initView() {
        LayoutInflater inflator = LayoutInflater.from(getContext());
        inflator.inflate(R.layout.ss_spipe_view, this, true);
    }

    /**
     * Starts a digg vote for the bound item; the bury listener below does the same with "bury",
     * and both go through onDiggOrBuryClick.
     */
    final OnClickListener mDiggListener = new OnClickListener() {
        public void onClick(View v) {
            onDiggOrBuryClick("digg");
        }
      };

    final OnClickListener mBuryListener = new OnClickListener() {
        public void onClick(View v) {
            onDiggOrBuryClick("bury");
        }
      };

    final OnClickListener mCommentsListener = new OnClickListener() {
        public void onClick(View v) {
            if (null != mAdapter)
                mAdapter.onCommentsClick(SpipeView.this);
        }
      };

    final OnClickListener mRetryListener = new OnClickListener() {
        public void onClick(View v) {
            if (null != mAdapter)
                mAdapter.onRetryClick(SpipeView.this);
        }
      };

    final OnClickListener mMoreListener = new OnClickListener() {
        public void onClick(View v) {
            if (null != mAdapter)
                mAdapter.onMoreClick(SpipeView.this);
        }
      };

    void showToast(int id) {
        Toast.makeText(mContext, id, Toast.LENGTH_SHORT).show();
    }

    void showToast(CharSequence text) {
        Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * First picks the toast text from the message code; unlisted codes return early. The reply is
     * then dropped unless the view is inflated, the tag is a ViewHolder, msg.obj is ActionData and
     * its mKey equals the holder's key. A reply for an item that is no longer shown therefore
     * changes nothing.
     */
    void handleMsg(Message msg) {
        int resId = R.string.ss_error_network_error;

        // 16: action finished; 17..20: errors.
        switch (msg.what) {
        case SpipeData.MSG_ACTION_OK:
            break;
        case SpipeData.MSG_ACTION_ERROR_NO_CONNECTION:
            resId = R.string.ss_error_no_connections;
            break;
        case SpipeData.MSG_ACTION_ERROR_NETWORK_TIMEOUT:
            resId = R.string.ss_error_network_timeout;
            break;
        case SpipeData.MSG_ACTION_ERROR_NETWORK_ERROR:
        case SpipeData.MSG_ACTION_ERROR_UNKNOWN:
            resId = R.string.ss_error_network_error;
            break;
        default:
            return;
        }

        if (null == mView)
            return; // ignore when view has not created.

        if (null == msg.obj)
            return;

        Object tag = mView.getTag();
        if (null == tag || ! (tag instanceof SpipeAdapter.ViewHolder)
                || ! (msg.obj instanceof ActionData)) {
            return;
        }

        SpipeAdapter.ViewHolder holder = (SpipeAdapter.ViewHolder) tag;

        String key = holder.key; // item's key.
        ActionData adata = (ActionData) msg.obj;

        if (null == key || ! key.equals(adata.mKey) || null == adata.mAction)
            return;

        // Any error clears the in-flight key so the user can tap again; favorite errors raise no
        // toast.
        if (msg.what != SpipeData.MSG_ACTION_OK) {
            mCurrentKey = null;
            if (! adata.mAction.equals("favorite")) {
                showToast(resId);
            }

            return;
        }

        ItemSummary summary = holder.summaryData;
        if (null == summary)
            return;

        // On success the item is marked dugg, and if the server sent no count one is derived
        // locally: mDiggCount 5 with mNewCount 0 becomes 6 and the label shows "6". A rejected
        // digg adopts the vote named in mExistAction, falls back to digg when it names neither,
        // and picks the matching hint.
        if (adata.mAction.equals("digg")) {
            mCurrentKey = null;

            if (adata.mSuccess) {
                summary.mFlagDigg = true;
                summary.mFlagBury = false;
                if (adata.mNewCount <= 0)
                    adata.mNewCount = summary.mDiggCount + 1;

                showToast(R.string.ss_digg_ok);
            } else {
                resId = R.string.ss_dup_digg_or_bury;
                if ("bury".equals(adata.mExistAction)) {
                    summary.mFlagDigg = false;
                    summary.mFlagBury = true;
                    resId = R.string.ss_hint_bury;
                } else {
                    summary.mFlagDigg = true;
                    summary.mFlagBury = false;
                    if ("digg".equals(adata.mExistAction))
                        resId = R.string.ss_hint_digg;
                }

                showToast(resId);
            }

            // Both selections are cleared and then at most one is set, so digg and bury are never
            // shown selected together.
            holder.diggCount.setSelected(false);
            holder.buryCount.setSelected(false);
            if (summary.mFlagDigg) {
                holder.diggCount.setSelected(true);
            } else if (summary.mFlagBury) {
                holder.buryCount.setSelected(true);
            }

            // A non-positive count, as a rejected vote may carry, leaves the stored count and the
            // label unchanged.
            if (adata.mNewCount > 0) {
                summary.mDiggCount = adata.mNewCount;
                holder.diggCount.setText(String.valueOf(summary.mDiggCount));
            }
        } else if (adata.mAction.equals("bury")) {
            mCurrentKey = null;

            if (adata.mSuccess) {
                summary.mFlagDigg = false;
                summary.mFlagBury = true;
                if (adata.mNewCount <= 0)
                    adata.mNewCount = summary.mBuryCount + 1;

                showToast(R.string.ss_bury_ok);
            } else {
                resId = R.string.ss_dup_digg_or_bury;
                if ("digg".equals(adata.mExistAction)) {
                    summary.mFlagDigg = true;
                    summary.mFlagBury = false;
                    resId = R.string.ss_hint_digg;
                } else {
                    summary.mFlagDigg = false;
                    summary.mFlagBury = true;
                    if ("bury".equals(adata.mExistAction))
                        resId = R.string.ss_hint_bury;
                }

                showToast(resId);
            }

            holder.diggCount.setSelected(false);
            holder.buryCount.setSelected(false);
            if (summary.mFlagDigg) {
                holder.diggCount.setSelected(true);
            } else if (summary.mFlagBury) {
                holder.buryCount.setSelected(true);
            }

            if (adata.mNewCount > 0) {
                summary.mBuryCount = adata.mNewCount;
                holder.buryCount.setText(String.valueOf(summary.mBuryCount));
            }
        } else if (adata.mAction.equals("favorite")) {
            mCurrentKey = null;
            summary.mFlagFavorite = true;

            if (adata.mNewCount > 0)
                summary.mFavoriteCount = adata.mNewCount;
        }
    }

    /**
     * Sends at most one vote per item. If the summary already records a digg or a bury, only the
     * matching hint is shown. While mCurrentKey equals this item's key, repeated taps are ignored
     * until handleMsg clears it.
     */
    void onDiggOrBuryClick(String action) {
        if (null == mView)
            return;

        Object tag = mView.getTag();
        if (null == tag || ! (tag instanceof SpipeAdapter.ViewHolder))
            return;

        SpipeAdapter.ViewHolder holder = (SpipeAdapter.ViewHolder) tag;
        if (null == holder.mItem)
            return;

        String key = holder.key; // item's key.
        if (null == key)
            return;

        ItemSummary summary = holder.summaryData;
        if (null == summary)
            return;

        if (key.equals(mCurrentKey))
            return; // 防止快速重复双击。

        if (summary.mFlagDigg) {
            showToast(R.string.ss_hint_digg);
        } else if (summary.mFlagBury) {
            showToast(R.string.ss_hint_bury);
        } else {
            // Set before the thread starts, so a second tap that arrives before any reply is
            // already blocked.
            mCurrentKey = key; // 防止快速重复双击。

            ActionThread t = new ActionThread(mContext, mHandler, action, holder.mItem, key);
            t.start();

            // Records the vote as an analytics event; actions other than digg and bury are not
            // logged.
            if ("digg".equals(action)) {
                AsyncMobClickTask.onEvent(mContext, "xiangping", "digg");
            } else if ("bury".equals(action)) {
                AsyncMobClickTask.onEvent(mContext, "xiangping", "bury");
            }
        }
    }
}
