/*
 * Gives every picture screen one title bar whose back, favorite, download and share buttons act on
 * the picture at mIndex in mData. It also passes lifecycle calls to the share adapter and the task
 * info. Subclasses fill mData and mIndex and call init after their layout is set, because init
 * looks up the bar's views by id. Every action first calls getCurrentPicture, which returns null
 * when the index falls outside the list, and the action then does nothing. A favorite change
 * updates the picture object, then the database, the icon and the server in that order, and each
 * completed action is counted under the "detail" event group.
 */
package com.ss.android.gallery.base.activity;

import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.android.common.lib.AsyncMobClickTask;
import com.ss.android.common.load.LoadingActivity;
import com.ss.android.common.util.DigestUtils;
import com.ss.android.common.util.TaskInfo;
import com.ss.android.common.util.UIUtils;
import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.data.PictureRef;
import com.ss.android.gallery.base.db.PictureDBManager;
import com.ss.android.newmedia.BaseImageManager;
import com.ss.android.sdk.SpipeAdapter;
import com.ss.android.sdk.SpipeCore;

import java.util.List;

/**
 * Base of the picture screens: the title bar (back, favorite, download, share) acting on the
 * current picture of mData, and the helpers the pages use.
 */
public abstract class DetailActivity extends LoadingActivity {
    protected String mTitle;
    protected String mTag;
    protected int mIndex;
    protected List<PictureRef> mData;
    protected TextView mTitleView;
    protected ImageView mFavorView;
    protected BaseImageManager mImageManager;
    protected TaskInfo mTaskInfo;
    protected SpipeAdapter mSpipeAdapter;
    /** Page flips on a mobile network since the last question; -1 once the user chose "never". */
    protected int mCounterUnderGPRS;

    /**
     * Call this only after setContentView, since it finds the bar's buttons by id; it also reads
     * the saved mobile-network counter once from AppData.
     */
    protected void init() {
        mImageManager = new BaseImageManager(this);
        mTaskInfo = new TaskInfo();
        mSpipeAdapter = new SpipeAdapter(this);
        mCounterUnderGPRS = AppData.inst().getCounterUnderGPRS();

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mFavorView = (ImageView) findViewById(R.id.favor);
        mFavorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleFavorite();
            }
        });
        findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDownload();
            }
        });
        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleShare();
            }
        });
    }

    /**
     * Returns null when mData is unset or mIndex is outside it, for example index 20 on a 20-item
     * list; callers take null to mean "nothing to act on".
     */
    Picture getCurrentPicture() {
        if (mData == null || mIndex < 0 || mIndex >= mData.size()) {
            return null;
        }
        return mData.get(mIndex).mItem;
    }

    void handleFavorite() {
        Picture p = getCurrentPicture();
        if (p == null) {
            return;
        }
        // Flips the flag on the shared Picture object, so any other list holding it sees the
        // change; the timestamp is in seconds, e.g. 1500000000123 ms becomes 1500000000.
        p.mIsFavored = !p.mIsFavored;
        p.mFavorTimeStamp = System.currentTimeMillis() / 1000;
        // The database keeps a row only while the picture is favored; the icon, server mark and
        // toast then follow the new state.
        PictureDBManager.getInstance(this).setFavorite(p, p.mIsFavored);
        mFavorView.setImageResource(p.mIsFavored ? R.drawable.icon_collect_pressed : R.drawable.icon_collect);
        SpipeCore.markFavorite(this, p, p.mIsFavored);
        UIUtils.displayToast(this, p.mIsFavored ? R.string.toast_favored : R.string.toast_unfavored);
        onEvent(p.mIsFavored ? "favorite" : "unfavorite");
    }

    /** Saves the cached file of the current picture into the app's download folder. */
    void handleDownload() {
        Picture p = getCurrentPicture();
        if (p == null) {
            return;
        }
        // The cache key is the MD5 hex of the picture's large URL; a null key is handled as "not
        // cached".
        String key = DigestUtils.md5Hex(p.mUrl);
        // The checks run in order: storage mounted, picture cached, file written. The first that
        // fails picks the toast, and only full success reports the download to the server and
        // counts the event.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            UIUtils.displayToast(this, R.string.toast_download_sdcard_unavail);
        } else if (key == null || !mImageManager.isImageDownloaded(key)) {
            UIUtils.displayToast(this, R.string.toast_download_not_cached);
        } else if (mImageManager.saveToDownloadDir(key, p.mId + (p.mGifMark ? ".gif" : ".jpg")) == null) {
            UIUtils.displayToast(this, R.string.toast_download_failed);
        } else {
            SpipeCore.sendDownload(this, p);
            UIUtils.displayToast(this, R.string.toast_download_successful);
            onEvent("download");
        }
    }

    /** Opens the share screen with the comments of the current picture. */
    protected void handleShare() {
        Picture p = getCurrentPicture();
        if (p != null) {
            SpipeCore.startSpipe(this, p, null, SpipeCore.LABEL_MORE, false);
        }
    }

    protected void onEvent(String label) {
        AsyncMobClickTask.onEvent(this, "detail", label);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null checks let lifecycle calls pass safely when they arrive before init has run.
        if (mSpipeAdapter != null) {
            mSpipeAdapter.onResume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mSpipeAdapter != null) {
            mSpipeAdapter.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Marks mTaskInfo canceled once the screen is destroyed; the null check covers a screen
        // that never reached init.
        if (mTaskInfo != null) {
            mTaskInfo.setCanceled();
        }
        if (mSpipeAdapter != null) {
            mSpipeAdapter.onDestroy();
        }
    }
}
