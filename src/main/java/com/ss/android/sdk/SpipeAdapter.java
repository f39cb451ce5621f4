/*
 * Binds a per-item social panel (digg and bury counts, comment count and the latest comments with
 * avatars) into the embedded view of a SpipeView. bindView builds or reuses a ViewHolder and
 * derives a cache key from the item's data url. initSummary then either binds a cached ItemSummary
 * or queues a background fetch through mLoader, and onSummaryLoaded caches the result and rebinds
 * every waiting view that still shows that key. Comment avatars follow the same pattern through
 * bindImage, mImageLoader and onIconLoaded, with their own LRU cache. onStop, onResume and
 * onDestroy pause, resume or stop both loaders and change how the caches hold data.
 */
package com.ss.android.sdk;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.android.common.load.CacheStrategy;
import com.ss.android.common.load.LRUWeakCache;
import com.ss.android.common.load.MultiAsyncLoader;
import com.ss.android.common.util.DigestUtils;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.TaskInfo;
import com.ss.android.newmedia.R;
import com.ss.android.sdk.app.SdkImageManager;
import com.ss.android.sdk.app.SpipeData;
import com.ss.android.sdk.data.CommentItem;
import com.ss.android.sdk.data.ItemSummary;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

public class SpipeAdapter {
    /**
     * Callback for a successfully loaded summary; onSummaryLoaded calls it at most once per
     * delivered result, even when several views share the key.
     */
    public static interface OnSummaryLoadedListener {
        public void onSummaryLoaded(String data_url, String data_tag, boolean flagDigg, boolean flagBury,
                boolean flagFav, int diggCount, int buryCount, int favoriteCount);
    }
    /**
     * Size cap passed to NetworkUtils.downloadFile for every avatar download.
     */
    private static final int MAX_SIZE = 40960;

    
    /**
     * Placeholder avatar, shown when the key is null, when no cached bitmap exists yet, and
     * whenever a load fails.
     */
    private int mDefaultRes = R.drawable.ss_avatar_rounded;
    
    /**
     * When false, initSummary binds the error-and-retry state instead of fetching, and bindImage
     * skips avatar loads.
     */
    private volatile boolean mNetworkUp = true;
    /**
     * Read by loadAvatar on the loader's background thread, hence volatile, so setLoadImage takes
     * effect there without locking.
     */
    private volatile boolean mLoadImage = true;

    /**
     * Padding read from dimens in the constructor and applied to the digg and bury views by
     * setActionPadding.
     */
    private int mActionPaddingLeft = 0;
    private int mActionPaddingTop = 0;
    private int mActionPaddingRight = 0;
    private int mActionPaddingBottom = 0;
    

    
    /**
     * doInBackground runs loadSummary off the UI thread; onLoaded hands the result to
     * onSummaryLoaded together with the set of views the loader collected for that key.
     */
    MultiAsyncLoader.LoaderProxy<String, ISpipeItem, Void, SpipeView, ItemSummary> mProxy =
            new MultiAsyncLoader.LoaderProxy<String, ISpipeItem, Void, SpipeView, ItemSummary>() {
        public ItemSummary doInBackground(String key, ISpipeItem item, Void extra) {
            return loadSummary(key, item);
        }

        public void onLoaded(String key, ISpipeItem item, Void extra, Set<SpipeView> objs, ItemSummary data) {
            onSummaryLoaded(key, objs, data);
        }
    };
    
    /**
     * Any Throwable from loadAvatar becomes a null bitmap, which onIconLoaded ignores, so a failed
     * avatar simply keeps the placeholder.
     */
    MultiAsyncLoader.LoaderProxy<String, String, Void, ImageView, Bitmap> mImageProxy =
            new MultiAsyncLoader.LoaderProxy<String, String, Void, ImageView, Bitmap>() {
        public Bitmap doInBackground(String key, String url, Void extra) {
            Bitmap bm = null;
            try {
                bm = loadAvatar(key, url);
            } catch(Throwable e) {
                
            }
            return bm;
        }

        public void onLoaded(String key, String url, Void extra, Set<ImageView> objs, Bitmap data) {
            onIconLoaded(key, objs, data);
        }
    };
    
    /**
     * Captured once at construction, so SpipeCore.setAppId must run before the adapter is created;
     * a null or empty id makes bindView hide every panel.
     */
    private final String mAppId = SpipeCore.getAppId();
    private SpipeData mSpipe;
    
    /**
     * mActive picks the strong or weak image cache in onIconLoaded; mDestroyed turns late loader
     * callbacks into no-ops.
     */
    private boolean mActive;
    private boolean mDestroyed;
    
    private Activity mContext;
    private LayoutInflater mInflater;
    private final boolean mShowAction;
    private final OnSummaryLoadedListener mSummaryListener;
    
    /**
     * Avatars keyed by md5 of the avatar url (32 entries); mItemCache holds up to 128 summaries
     * keyed by the item key built in bindView.
     */
    LRUWeakCache<String, Bitmap> mImageCache;
    CacheStrategy<String, ItemSummary> mItemCache;
    MultiAsyncLoader<String, ISpipeItem, Void, SpipeView, ItemSummary> mLoader;
    MultiAsyncLoader<String, String, Void, ImageView, Bitmap> mImageLoader;
    
    private HashMap<String, String> mMap;
    private SimpleDateFormat mDateFormat;
    private SdkImageManager mImageMgr;
    private int mMaxWidth;
    private int mMaxHeight;
    private String mCommentFmt;
    /**
     * One TaskInfo shared by every avatar download made through downloadFile.
     */
    private TaskInfo mTaskInfo;
    
    /**
     * Prepares the SpipeData singleton (settings, device id, session), clears the avatar cache,
     * then builds the caches and both loaders. show_action decides whether the digg/bury row and
     * its click listeners are used; listener may be null.
     */
    public SpipeAdapter(Activity context, boolean show_action, OnSummaryLoadedListener listener) {
        mSpipe = SpipeData.instance();
        mSpipe.loadSettings(context);
        mSpipe.getDeviceId(context);
        mSpipe.tryLoadSession();
        SdkImageManager.tryClearCache(context);
        
        mActive = true;
        mDestroyed = false;
        mContext = context;
        mShowAction = show_action;
        mSummaryListener = listener;
        
        mInflater = LayoutInflater.from(mContext);
        mImageCache = new LRUWeakCache<String, Bitmap>(32);
        mItemCache = new CacheStrategy<String, ItemSummary>(128);
        
        mLoader = new MultiAsyncLoader<String, ISpipeItem, Void, SpipeView, ItemSummary>(mProxy);
        mImageLoader = new MultiAsyncLoader<String, String, Void, ImageView, Bitmap>(mImageProxy);
        
        
        // platform name -> localized "from <platform>" label
        mMap = new HashMap<String, String>();
        String from = context.getString(R.string.ss_from);
        for (int i = 0; i < SpipeData.PLATFORM_NAMES.length; ++i) {
            // PLATFORM_NAMES and PLATFORM_VERBOSE are read with the same index, so each name maps
            // to the localized "from" prefix plus its verbose name.
            String s = from + context.getString(SpipeData.PLATFORM_VERBOSE[i]);
            mMap.put(SpipeData.PLATFORM_NAMES[i], s);
        }
        // No year in the pattern, so comment times show only month, day, hour and minute in the
        // default time zone.
        mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
        mImageMgr = new SdkImageManager();
        // Avatars are decoded within a square of ss_avatar_size pixels.
        mMaxWidth = context.getResources().getDimensionPixelSize(R.dimen.ss_avatar_size);
        mMaxHeight = mMaxWidth;
        mCommentFmt = mContext.getString(R.string.ss_comment_count_fmt);
        Resources res = context.getResources();
        mActionPaddingLeft = res.getDimensionPixelOffset(R.dimen.ss_action_padding_left);
        mActionPaddingTop = res.getDimensionPixelOffset(R.dimen.ss_action_padding_top);
        mActionPaddingRight = res.getDimensionPixelOffset(R.dimen.ss_action_padding_right);
        mActionPaddingBottom = res.getDimensionPixelOffset(R.dimen.ss_action_padding_bottom);
        mTaskInfo = new TaskInfo();
    }
    
    /**
     * Shows the action row and reports to no listener.
     */
    public SpipeAdapter(Activity context) {
        this(context, true, null);
    }
    
    /**
     * Only gates new downloads; avatars already stored on disk are still decoded.
     */
    public void setLoadImage(boolean enabled) {
        mLoadImage = enabled;
    }
    
    /**
     * Safe to call again for a recycled view: the ViewHolder cached in the embedded view's tag is
     * reused, so the findViewById lookups happen only once per view. Returns quietly when the view
     * has no ss_embedded_view.
     */
    public void bindView(SpipeView spipe_view, ISpipeItem item) {
        if (spipe_view == null) {
            return;
        }
        View embedded_view = spipe_view.findViewById(R.id.ss_embedded_view);
        if (embedded_view == null) {
            return;
        }
        
        if (mAppId == null || mAppId.length() == 0) {
            embedded_view.setVisibility(View.GONE);
            return;
        }
        
        Object holder = embedded_view.getTag();
        ViewHolder vh;
        if (holder == null) {
            vh = new ViewHolder();
            vh.topDivider = embedded_view.findViewById(R.id.ss_top_divider);
            vh.topDivider2 = embedded_view.findViewById(R.id.ss_top_divider2);
            vh.diggCount = (TextView) embedded_view.findViewById(R.id.ss_digg);
            vh.buryCount = (TextView) embedded_view.findViewById(R.id.ss_bury);
            vh.commentCount = (TextView) embedded_view.findViewById(R.id.ss_comment_count);
            vh.altView = embedded_view.findViewById(R.id.ss_alt_view);
            vh.progress = embedded_view.findViewById(R.id.ss_progress);
            vh.error = (TextView) embedded_view.findViewById(R.id.ss_error);
            vh.retry = (Button) embedded_view.findViewById(R.id.ss_retry);
            vh.summary = embedded_view.findViewById(R.id.ss_summary);
            vh.commentContainer = (LinearLayout) embedded_view.findViewById(R.id.ss_comment_container);
            vh.moreView = embedded_view.findViewById(R.id.ss_more_view);
            embedded_view.setTag(vh);
        } else {
            vh = (ViewHolder) holder;
        }
        
        // cache key: md5 of the data url, prefixed with the item tag when present
        String url = item.getDataUrl();
        String tag = item.getTag();
        String digest = DigestUtils.md5Hex(url);
        String key;
        // With tag "news" the key is "news_" plus the url digest; with a null tag the digest alone
        // is used, so the same url under different tags is cached separately.
        if (digest == null || tag == null) {
            key = digest;
        } else {
            key = tag + "_" + digest;
        }
        
        // Stored before any load starts, so a result for an earlier item arriving later fails the
        // key check in onSummaryLoaded and is ignored.
        vh.key = key;
        vh.mItem = item;
        if (key == null) {
            embedded_view.setVisibility(View.GONE);
        } else {
            // Links the view back to this adapter so its click listeners can reach onMoreClick,
            // onCommentsClick and onRetryClick.
            spipe_view.mAdapter = this;
            
            // Digg, bury and comment-count clicks are wired only when actions are shown; retry and
            // more are always wired.
            if (mShowAction) {
                vh.diggCount.setOnClickListener(spipe_view.mDiggListener);
                vh.buryCount.setOnClickListener(spipe_view.mBuryListener);
                vh.commentCount.setOnClickListener(spipe_view.mCommentsListener);
            }
            vh.retry.setOnClickListener(spipe_view.mRetryListener);
            vh.moreView.setOnClickListener(spipe_view.mMoreListener);
            
            initSummary(vh, spipe_view, embedded_view);
        }
    }
    
    /**
     * A cache hit binds at once. On a miss with the network up, it shows only the progress
     * indicator and queues a load for vh.key. With the network down it binds null, which shows the
     * error and retry state. onRetryClick reuses this path.
     */
    void initSummary(ViewHolder vh, SpipeView spipe_view, View embedded_view) {
        embedded_view.setVisibility(View.VISIBLE);
        String key = vh.key;
        ItemSummary comments = mItemCache.get(key);
        if (comments != null) {
            bindSummary(vh, comments);
        } else {
            if (mNetworkUp) {
                vh.summary.setVisibility(View.GONE);
                vh.commentContainer.setVisibility(View.GONE);
                vh.moreView.setVisibility(View.GONE);
                vh.altView.setVisibility(View.VISIBLE);
                vh.progress.setVisibility(View.VISIBLE);
                vh.error.setVisibility(View.GONE);
                vh.retry.setVisibility(View.GONE);
                
                mLoader.loadData(key, vh.mItem, null, spipe_view);
            } else {
                bindSummary(vh, null);
            }
        }
    }
    
    /**
     * Null bitmaps are dropped, leaving the placeholder. While active the bitmap is cached
     * strongly; after onStop it goes into the weak cache. Only image views whose tag still equals
     * the key get the bitmap, so rows recycled for another avatar keep theirs.
     */
    void onIconLoaded(String key, Set<ImageView> objs, Bitmap data) {
        if (mDestroyed) {
            return;
        }
        if (data == null) {
            return;
        }
        if (mActive) {
            mImageCache.put(key, data);
        } else {
            mImageCache.putWeak(key, data);
        }
        
        for (ImageView imageView : objs) {
            Object tag = imageView.getTag();
            if (tag != null && key.equals(tag)) {
                imageView.setImageBitmap(data);
            }
        }
    }
    
    // tries the local avatar file first, then downloads it if image loading is enabled
    Bitmap loadAvatar(String key, String url) {
        // First tries a previously downloaded file; any failure falls through to the download
        // step.
        try {
            Bitmap bm = mImageMgr.getAvatarImage(key, mMaxWidth, mMaxHeight);
            if (bm != null) {
                return mImageMgr.makeRoundedBitmap(bm);
            }
        } catch(Exception e) {
        }
        if (mLoadImage) {
            try {
                String name = mImageMgr.getAvatarName(key);
                String dir = mImageMgr.getAvatarDir(key);
                
                // A failed download returns null, so the placeholder stays.
                if (!NetworkUtils.downloadFile(MAX_SIZE, url, dir, name, null, mTaskInfo)) {
                    return null;
                }
                
                // The file is read back from disk so a downloaded avatar is decoded with the same
                // size bounds and rounding as a cached one.
                Bitmap bm = mImageMgr.getAvatarImage(key, mMaxWidth, mMaxHeight);
                if (bm != null) {
                    return mImageMgr.makeRoundedBitmap(bm);
                }
            } catch(Exception e) {
            }
        }
        return null;
    }
    
    /**
     * A null summary (failed load) is not cached, so a retry fetches again, while matching views
     * show the error state. Views recycled for another item carry a different vh.key and are left
     * untouched.
     */
    void onSummaryLoaded(String key, Set<SpipeView> spipeViews, ItemSummary obj) {
        if (mDestroyed) {
            return;
        }
        if (spipeViews == null || spipeViews.size() == 0) {
            return;
        }
        if (key != null && obj != null) {
            mItemCache.put(key, obj);
        }
        boolean called = false;
        for (SpipeView spipeView : spipeViews) {
            if (spipeView == null) {
                continue;
            }
            View embedded_view = spipeView.findViewById(R.id.ss_embedded_view);
            if (embedded_view == null) {
                continue;
            }
            Object tag = embedded_view.getTag();
            if (tag == null || !(tag instanceof ViewHolder)) {
                continue;
            }
            ViewHolder vh = (ViewHolder) tag;
            if (key.equals(vh.key)) {
                bindSummary(vh, obj);
                // called limits the listener to one notification per result, taken from the first
                // matching view's item.
                if (!called && obj != null && mSummaryListener != null) {
                    called = true;
                    String data_url = vh.mItem.getDataUrl();
                    String item_tag = vh.mItem.getTag();
                    mSummaryListener.onSummaryLoaded(data_url, item_tag, obj.mFlagDigg, obj.mFlagBury, obj.mFlagFavorite, obj.mDiggCount, obj.mBuryCount, obj.mFavoriteCount);
                }
            }
        }
    }
    
    /**
     * Runs on the loader's background thread; the item's type becomes its int value, or 0 when the
     * type is null.
     */
    ItemSummary loadSummary(String key, ISpipeItem item) {
        String data_url = item.getDataUrl();
        String data_title = item.getDataTitle();
        String tag = item.getTag();
        long itemId = item.getId();
        SpipeCore.ItemType itemType = item.getItemType();
        int type_value = 0;
        if (itemType != null) {
            type_value = itemType.getValue();
        }
        return mSpipe.getItemSummary(data_url, itemId, tag,
                data_title, type_value, 5);
    }
    
    /**
     * Gives the digg and bury views the padding read in the constructor; a null holder is ignored.
     */
    void setActionPadding(ViewHolder vh) {
      if (vh != null) {
        vh.diggCount.setPadding(mActionPaddingLeft,
            mActionPaddingTop, mActionPaddingRight, mActionPaddingBottom);
        vh.buryCount.setPadding(mActionPaddingLeft,
            mActionPaddingTop, mActionPaddingRight, mActionPaddingBottom);
      }
    }
    
    /**
     * Records the summary in vh.summaryData and hides the progress indicator. Null shows the error
     * and retry views; otherwise it shows the counts, the comment rows and the more link.
     */
    private void bindSummary(ViewHolder vh, ItemSummary summary) {
        vh.summaryData = summary;
        vh.progress.setVisibility(View.GONE);
        
        if (summary == null) {
            vh.summary.setVisibility(View.GONE);
            vh.commentContainer.setVisibility(View.GONE);
            vh.moreView.setVisibility(View.GONE);
            
            vh.altView.setVisibility(View.VISIBLE);
            vh.error.setVisibility(View.VISIBLE);
            vh.retry.setVisibility(View.VISIBLE);
        } else {
            vh.commentContainer.setVisibility(View.VISIBLE);
            vh.altView.setVisibility(View.GONE);
            if (mShowAction) {
                vh.summary.setVisibility(View.VISIBLE);
                vh.diggCount.setSelected(false);
                vh.buryCount.setSelected(false);
                // Digg wins: when both flags are set, only the digg view is marked selected.
                if (summary.mFlagDigg) {
                    vh.diggCount.setSelected(true);
                } else if (summary.mFlagBury) {
                    vh.buryCount.setSelected(true);
                }
                vh.diggCount.setText(String.valueOf(summary.mDiggCount));
                vh.buryCount.setText(String.valueOf(summary.mBuryCount));
                vh.topDivider.setVisibility(View.VISIBLE);
                vh.topDivider2.setVisibility(View.VISIBLE);
            } else {
                vh.summary.setVisibility(View.GONE);
                vh.topDivider.setVisibility(View.GONE);
                vh.topDivider2.setVisibility(View.GONE);
            }
            vh.commentCount.setText(String.format(mCommentFmt, summary.mCommentCount));
            vh.moreView.setVisibility(View.VISIBLE);
            
            // reuse existing comment rows, inflating new ones as needed
            LinearLayout container = vh.commentContainer;
            // Every existing row is hidden first, so shorter lists leave stale rows hidden: with 5
            // rows and 2 comments, rows 0 and 1 are reused and shown and rows 2 to 4 stay GONE; a
            // third comment would reuse row 2, and a sixth would inflate a new row.
            int children = container.getChildCount();
            for (int i = 0; i < children; ++i) {
                container.getChildAt(i).setVisibility(View.GONE);
            }
            int i = 0;
            for (CommentItem ci : summary.mComments) {
                View comment;
                CommentHolder ch;
                if (i < children) {
                    comment = container.getChildAt(i);
                    // Each row added below gets a CommentHolder tag, so reused rows always have
                    // one.
                    ch = (CommentHolder) comment.getTag();
                    comment.setVisibility(View.VISIBLE);
                } else {
                    comment = mInflater.inflate(R.layout.ss_embedded_comment_row, container, false);
                    ch = new CommentHolder();
                    ch.avatar = (ImageView) comment.findViewById(R.id.ss_avatar);
                    ch.user = (TextView) comment.findViewById(R.id.ss_user);
                    ch.time = (TextView) comment.findViewById(R.id.ss_time);
                    ch.content = (TextView) comment.findViewById(R.id.ss_content);
                    ch.from = (TextView) comment.findViewById(R.id.ss_from);
                    comment.setTag(ch);
                    container.addView(comment);
                }
                
                ch.user.setText(ci.mUserName);
                // The publish time is in seconds; the long literal keeps the multiplication in
                // long, e.g. 90 becomes 90000 ms.
                String time = mDateFormat.format(new Date(ci.mPushlishTime * 1000L));
                ch.time.setText(time);
                ch.content.setText(ci.mContent);
                // A missing or unknown platform leaves the "from" label empty.
                String from = "";
                if (ci.mPlatform != null) {
                    from = mMap.get(ci.mPlatform);
                    if (from == null) {
                        from = "";
                    }
                }
                ch.from.setText(from);
                String url = ci.mAvatar;
                // The avatar key hashes only the avatar url, so one avatar is shared across all
                // items and comments.
                String key = DigestUtils.md5Hex(url);
                bindImage(key, url, ch.avatar);
                
                i += 1;
            }
        }
    }
    
    /**
     * Tags the view with the key before anything else so onIconLoaded can check the view still
     * wants this image. A cache miss shows the placeholder and starts a load only when the network
     * is up and the url is non-empty.
     */
    private void bindImage(String key, String url, ImageView imageView) {
        imageView.setTag(key);
        if (key == null) {
            imageView.setImageResource(mDefaultRes);
        } else {
            Bitmap bm = mImageCache.get(key);
            if (bm != null) {
                imageView.setImageBitmap(bm);
            } else {
                imageView.setImageResource(mDefaultRes);
                if (mNetworkUp && url != null && url.length() > 0) {
                    mImageLoader.loadData(key, url, null, imageView);
                }
            }
        }
    }
    
    /**
     * Opens the share screen for the bound item with LABEL_MORE; views without a ViewHolder are
     * ignored.
     */
    void onMoreClick(SpipeView spipeView) {
        if (spipeView == null) {
            return;
        }

        Object tag = null;
        View embedded_view = spipeView.findViewById(R.id.ss_embedded_view);
        if (embedded_view == null) {
            return;
        }
        tag = embedded_view.getTag();
        if (tag == null || !(tag instanceof ViewHolder)) {
            return;
        }
        ViewHolder vh = (ViewHolder) tag;
        if (vh.mItem != null) {
            SpipeCore.startSpipe(mContext, vh.mItem, null,
                    SpipeCore.LABEL_MORE, false);
        }
    }
    
    /**
     * Same as onMoreClick but with LABEL_BUTTON, so the opened screen can tell which control led
     * there.
     */
    void onCommentsClick(SpipeView spipeView) {
        if (spipeView == null) {
            return;
        }

        Object tag = null;
        View embedded_view = spipeView.findViewById(R.id.ss_embedded_view);
        if (embedded_view == null) {
            return;
        }
        tag = embedded_view.getTag();
        if (tag == null || !(tag instanceof ViewHolder)) {
            return;
        }
        ViewHolder vh = (ViewHolder) tag;
        if (vh.mItem != null) {
            SpipeCore.startSpipe(mContext, vh.mItem, null,
                    SpipeCore.LABEL_BUTTON, false);
        }
    }
    
    /**
     * Re-runs initSummary, which binds a cached summary if one arrived meanwhile, or queues a new
     * load.
     */
    void onRetryClick(SpipeView spipeView) {
        Object tag = null;
        View embedded_view = null;
        if (spipeView != null) {
            embedded_view = spipeView.findViewById(R.id.ss_embedded_view);
            if (embedded_view == null) {
                return;
            }
            tag = embedded_view.getTag();
        } else {
            return;
        }
        if (tag == null || !(tag instanceof ViewHolder)) {
            return;
        }
        ViewHolder vh = (ViewHolder) tag;
        initSummary(vh, spipeView, embedded_view);
    }
    
    
    /**
     * The flag is set first so callbacks delivered while the loaders stop do nothing; both caches
     * are then emptied.
     */
    public void onDestroy() {
        mDestroyed = true;
        
        mImageCache.clear();
        mImageLoader.stop();
        
        mItemCache.clear();
        mLoader.stop();
    }
    
    /**
     * Avatars loaded after this point are cached only weakly until onResume; both loaders are
     * paused.
     */
    public void onStop() {
        mActive = false;
        
        
        mImageCache.release();
        mImageLoader.pause();
        
        mLoader.pause();
    }
    
    public void onResume() {
        mActive = true;
        
        mImageLoader.resume();
        mLoader.resume();
    }
    
    /**
     * Kept in each comment row's tag so reused rows skip findViewById.
     */
    private static class CommentHolder {
        public ImageView avatar;
        public TextView user;
        public TextView time;
        public TextView content;
        public TextView from;
    }
    
    /**
     * Lives in the embedded view's tag; key and mItem identify the item currently shown, and
     * summaryData is the last bound summary, or null after a failure.
     */
    static class ViewHolder {
        public View summary;
        public LinearLayout commentContainer;
        public TextView commentCount;
        public View altView;
        public View progress;
        public TextView error;
        public Button retry;
        public TextView diggCount;
        public TextView buryCount;
        public View topDivider;
        public View topDivider2;
        public View moreView;
        public ISpipeItem mItem;
        public String key;
        public ItemSummary summaryData;
    }
}
