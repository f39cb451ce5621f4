/*
 * Keeps one picture list for a tag, list type and hot type, shared through AppData, and fills it
 * first from the database and then from server pages fetched on a GalleryQueryThread. Every
 * request goes out through startQuery, which sets mIsLoading. Each answer comes back on the main
 * thread through mHandler to onDataReceived. A refresh answer replaces mData, while a "more"
 * answer appends only the entries getCleanList returns. Either way the changed part goes to the
 * subclass's refresh, and mOffset and mHasMore are updated. The first load runs only when
 * doOnActivityCreated leaves mJustInited true and has set mProgressBar and mNotifyView, which the
 * code uses right after.
 */
package com.ss.android.gallery.base.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ss.android.common.lib.AsyncMobClickTask;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.TaskInfo;
import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.data.GalleryQueryObj;
import com.ss.android.gallery.base.data.PictureRef;
import com.ss.android.gallery.base.db.PictureDBManager;
import com.ss.android.gallery.base.thread.GalleryQueryHandler;
import com.ss.android.gallery.base.thread.GalleryQueryListener;
import com.ss.android.gallery.base.thread.GalleryQueryThread;
import com.ss.android.newmedia.AbsConstants;
import com.ss.android.newmedia.BaseImageManager;

import java.util.List;

/**
 * A picture list of one tag and list type (arguments "tag", "list_type", "url_header", "hot_type",
 * "is_gif" and an optional "title"). It shows the stored list at once, then asks the server for
 * the newest page; further pages come from queryData. Subclasses lay the pictures out.
 */
public abstract class GalleryListFragment extends Fragment implements GalleryQueryListener {
    /**
     * Page size for both the database read and each server request.
     */
    static final int PAGE_COUNT = 20;

    protected Context mContext;
    protected AppData mAppData;
    /**
     * The list object comes from AppData, so it may already hold pictures loaded earlier for the
     * same tag, list type and hot type.
     */
    protected List<PictureRef> mData;
    protected String mTitle;
    protected String mTag;
    protected String mUrlHeader;
    protected int mListType;
    protected int mHotType;
    protected boolean mIsGif;
    /**
     * The number of pictures held, handed to the pager as "offset".
     */
    protected int mOffset;
    protected boolean mHasMore = true;
    protected boolean mIsLoading;
    protected boolean mIsPullingToRefresh;
    protected boolean mJustInited;

    protected TextView mNotifyView;
    protected ProgressBar mProgressBar;
    protected BaseImageManager mImageManager;
    protected TaskInfo mTaskInfo = new TaskInfo();
    /**
     * Built with this fragment as listener; the handler holds it only weakly.
     */
    final GalleryQueryHandler mHandler = new GalleryQueryHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before the fragment is created; without them args is null and the
        // reads below throw.
        Bundle args = getArguments();
        mTitle = args.getString("title");
        mTag = args.getString("tag");
        mUrlHeader = args.getString("url_header");
        mListType = args.getInt("list_type");
        mHotType = args.getInt("hot_type");
        mIsGif = args.getBoolean("is_gif");
        mAppData = AppData.inst();
        mData = mAppData.getListData(mTag, mListType, mHotType);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();
        mImageManager = new BaseImageManager(mContext);
        doOnActivityCreated();
        if (mJustInited) {
            mJustInited = false;
            // The database is read only when the shared list is empty, so pictures already in
            // memory are not added twice.
            if (mData.isEmpty()) {
                mData.addAll(mAppData.getPictureData(PictureDBManager.getInstance(mContext)
                        .getList(mTag, mListType, mHotType, PAGE_COUNT)));
            }
            mOffset = mData.size();
            mProgressBar.setVisibility(mData.isEmpty() ? View.VISIBLE : View.GONE);
            // laid out once the views have their sizes, then the newest page is asked for
            getView().post(new Runnable() {
                @Override
                public void run() {
                    // Stored pictures are drawn first so the screen is not blank while the newest
                    // page loads; with nothing stored, only the progress bar shows until the query
                    // answers.
                    if (!mData.isEmpty()) {
                        refresh(mData);
                    }
                    startQuery(GalleryQueryObj.QUERY_REFRESH);
                }
            });
        }
    }

    /** Asks for the page after the last picture held. */
    protected void queryData() {
        // While a request is out, further calls are dropped so the same page is not asked for
        // twice; onPullRefresh skips this check.
        if (!mIsLoading) {
            startQuery(GalleryQueryObj.QUERY_MORE);
        }
    }

    /** Asks for the newest page, which replaces the list. */
    protected void onPullRefresh() {
        mIsPullingToRefresh = true;
        // The feed (list type 4) logs a plain label; other lists prefix the tag, e.g. tag "cat"
        // logs "cat_pull_refresh".
        onEvent(mListType == 4 ? "pull_refresh" : mTag + "_pull_refresh");
        startQuery(GalleryQueryObj.QUERY_REFRESH);
    }

    void startQuery(int type) {
        mIsLoading = true;
        long maxRank = 0;
        int offset = 0;
        // For "more", the paging keys come from the last entry: 20 pictures whose last rank is 980
        // send maxRank 980 and offset 20. A refresh, or an empty list, sends 0 and 0.
        if (type == GalleryQueryObj.QUERY_MORE && !mData.isEmpty()) {
            maxRank = mData.get(mData.size() - 1).mItem.mRank;
            offset = mData.size();
        }
        // Language is null and minRank 0; the GIF flag travels as 1 or 0.
        GalleryQueryObj query = new GalleryQueryObj(type, mUrlHeader, mTag, null, 0, maxRank, offset,
                PAGE_COUNT, mListType, mHotType, mIsGif ? 1 : 0);
        new GalleryQueryThread(mContext, mHandler, query).start();
    }

    @Override
    public void onDataReceived(boolean successful, GalleryQueryObj query) {
        // Cleared before the view check, so a later request can still go out when the answer
        // arrives after the view is gone.
        mIsLoading = false;
        if (!isViewValid()) {
            return;
        }
        mProgressBar.setVisibility(View.GONE);
        // On failure the list stays as it was; only a pending pull-to-refresh is closed and an
        // error is shown.
        if (!successful) {
            if (mIsPullingToRefresh) {
                mIsPullingToRefresh = false;
                onPullRefreshComplete();
            }
            showNotify(getErrorMessage(query.mError));
        } else {
            mNotifyView.setVisibility(View.GONE);
            List<PictureRef> data = mAppData.getPictureData(query.mData);
            // An empty page is taken as the end of the list, which hides "load more".
            mHasMore = !data.isEmpty();
            if (query.mQueryType == GalleryQueryObj.QUERY_REFRESH) {
                // The hook runs before the list is cleared, while the old entries are still in
                // mData.
                onRefreshDataReceivedHook();
                mData.clear();
                mData.addAll(data);
                refresh(mData);
            } else {
                // Only the entries getCleanList returns are appended, and only they go to refresh,
                // so the subclass receives just the added part.
                List<PictureRef> clean = mAppData.getCleanList(mData, data);
                mData.addAll(clean);
                refresh(clean);
            }
            // Follows the size after either branch, e.g. 20 held plus 15 new gives 35.
            mOffset = mData.size();
        }
        // Also runs after a failure, using the last known mHasMore.
        showLoadMore(mHasMore);
    }

    int getErrorMessage(int error) {
        // Having no network at all takes precedence over the query's own error code.
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            return R.string.network_unavailable;
        }
        switch (error) {
        case AbsConstants.OP_ERROR_NETWORK_TIMEOUT:
            return R.string.ss_error_network_timeout;
        case AbsConstants.OP_ERROR_NETWORK_ERROR:
            return R.string.network_error;
        default:
            return R.string.ss_error_unknown;
        }
    }

    void showNotify(int resId) {
        mNotifyView.setText(resId);
        mNotifyView.setVisibility(View.VISIBLE);
    }

    /** Opens the picture pager at the given picture of this list. */
    protected void startGallery(PictureRef ref) {
        Intent intent = new Intent(mContext, getDetailClass());
        intent.putExtra("title", mTitle);
        intent.putExtra("tag", mTag);
        intent.putExtra("url_header", mUrlHeader);
        intent.putExtra("offset", mOffset);
        // List.indexOf gives -1 when ref is not in mData.
        intent.putExtra("index", mData.indexOf(ref));
        intent.putExtra("list_type", mListType);
        intent.putExtra("hot_type", mHotType);
        intent.putExtra("is_gif", mIsGif);
        startActivity(intent);
    }

    protected void onEvent(String label) {
        AsyncMobClickTask.onEvent(mContext, "gallery", label);
    }

    protected boolean isViewValid() {
        // An answer can arrive after the fragment is detached or its view destroyed; both cases
        // return false.
        return isAdded() && getView() != null;
    }

    protected abstract void doOnActivityCreated();

    protected abstract void refresh(List<PictureRef> data);

    protected abstract void onRefreshDataReceivedHook();

    protected abstract void onPullRefreshComplete();

    protected abstract void showLoadMore(boolean show);

    public abstract void scrollToTop();

    protected abstract Class<? extends Activity> getDetailClass();
}
