/*
 * Lays pictures out in a two-column waterfall inside a pull-to-refresh scroll view, always
 * appending each new item to whichever column is currently shorter and keeping a running height
 * per column. Each column has its own data list, holder list, async bitmap loader and
 * visible-index window, and these are kept in step item by item. On every scroll the window is
 * recomputed from view positions, holders entering it are loaded and holders leaving it are
 * released. Bitmaps come from a shared cache, or else from disk or a download, and are scaled,
 * cropped and re-decoded to fit their item. doOnActivityCreated must run before refresh or
 * scrolling so the loaders exist.
 */
package com.ss.android.gallery.base.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ss.android.common.load.LRUWeakCache;
import com.ss.android.common.load.MultiAsyncLoader;
import com.ss.android.common.pulltorefresh.PullableScrollView;
import com.ss.android.common.ui.view.FlowScrollView;
import com.ss.android.common.util.BitmapUtils;
import com.ss.android.common.util.DigestUtils;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.data.PictureRef;
import com.ss.android.newmedia.BaseAppData;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class FlowFragment extends GalleryListFragment implements FlowScrollView.FlowListener {

    protected int getLayoutResource() {
        return R.layout.flow_fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResource(), container, false);
        mNotifyView =  (TextView)view.findViewById(R.id.notify);
        mDefaultDrawable = getResources().getDrawable(R.drawable.default_image);

        mProgressBar = (ProgressBar)view.findViewById(R.id.progress_bar);

        mPullToRefresh = (PullableScrollView)view.findViewById(R.id.pullable_scroll);
        // The pipe is inflated without a parent and handed to the pull-to-refresh container; the
        // load-more button is looked up inside it further down.
        mScrollView = (FlowScrollView)inflater.inflate(R.layout.flow_pipe, null);
        mPullToRefresh.setScrollView(mScrollView);

        mScrollView.setFLowListener(this);

        mLL0 = ((LinearLayout)view.findViewById(R.id.line0));
        mLL1 = ((LinearLayout)view.findViewById(R.id.line1));

        // Column 0 gets a doubled left margin and column 1 a doubled right margin. With
        // mItemMargin 5 the outer edges are 10 px and the gap between columns is 5 + 5 = 10 px, so
        // all three gaps match.
        ViewGroup.LayoutParams lp0 = mLL0.getLayoutParams();
        if (lp0 != null && lp0 instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lp0Layout = (LinearLayout.LayoutParams)lp0;
            lp0Layout.setMargins(mItemMargin*2, mItemMargin, mItemMargin, mItemMargin);
            mLL0.setLayoutParams(lp0Layout);
        }

        ViewGroup.LayoutParams lp1 = mLL1.getLayoutParams();
        if (lp1 != null && lp1 instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lp1Layout = (LinearLayout.LayoutParams)lp1;
            lp1Layout.setMargins(mItemMargin, mItemMargin, mItemMargin*2, mItemMargin);
            mLL1.setLayoutParams(lp1Layout);
        }

        mLoadMoreButton = (Button) mScrollView.findViewById(R.id.btn_load_more);

        return view;
    }

    @Override
    protected void doOnActivityCreated() {
        // Any loaders from an earlier creation are stopped before being replaced. Each column then
        // gets its own loader bound to its own proxy.
        if (mLoader0 != null)
            mLoader0.stop();
        if (mLoader1 != null)
            mLoader1.stop();
        mLoader0 = new MultiAsyncLoader<>(20, 2, mProxy0);
        mLoader1 = new MultiAsyncLoader<>(20, 2, mProxy1);
        mJustInited = true;
        mPullToRefresh.setOnRefreshListener(new PullableScrollView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onPullRefresh();
            }
        });

        mLoadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label changes to the refreshing text while the query runs; showLoadMore puts
                // the normal label back.
                mLoadMoreButton.setText(R.string.pull_to_refresh_refreshing_label);
                queryData();
            }
        });

    }

    @Override
    protected void onPullRefreshComplete() {
        mPullToRefresh.onRefreshComplete();
    }

    protected Class<? extends Activity> getDetailClass() {
        return ExhibitionActivity2.class;
    }

    @Override
    protected void showLoadMore(boolean show) {
        if(show) {
            mLoadMoreButton.setText(R.string.list_load_more);
            mLoadMoreButton.setVisibility(View.VISIBLE);
        } else {
            mLoadMoreButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onRefreshDataReceivedHook() {
        // Resets both columns completely: data, running heights, child views, holders, and windows
        // back to -1. The next refresh then lays out from the top, and scrollTo treats the windows
        // as empty.
        mData0.clear();
        mData1.clear();
        h0 = 0;
        h1 = 0;
        mLL0.removeAllViews();
        mLL1.removeAllViews();
        mViewHolders0.clear();
        mViewHolders1.clear();
        mVisibleIndice0[0] = -1;
        mVisibleIndice0[1] = -1;
        mVisibleIndice1[0] = -1;
        mVisibleIndice1[1] = -1;
    }

    Bitmap loadLocal(String file, ViewHolder vh) throws Exception {
        // An item released before its background load ran is not decoded at all.
        if (vh.isRecycled)
            return null;

        Bitmap bitmap = BitmapUtils.getBitmapFromSD(file, vh.width);
        if (bitmap == null)
            return null;

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // scale down to the column width when the image is much wider
        if (w > vh.width + MOD_HEIGHT) {
            int scaledHeight = (int)(vh.width * 1.0f * h / w);
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, vh.width, scaledHeight, true);
            bitmap.recycle();
            bitmap = scaled;
            if (bitmap == null)
                return null;

        }

        w = bitmap.getWidth();
        h = bitmap.getHeight();

        // This is the height the bitmap would have at column width, recomputed after any scaling.
        int scaledHeight = (int)(vh.width * 1.0f * h / w);

        // cut off the bottom part that does not fit into the item height
        if (scaledHeight > vh.height + 20) {
            int cropHeight = (int)(w * 1.0f * vh.height / vh.width);
            if (cropHeight < h) {
                Bitmap cropped = Bitmap.createBitmap(bitmap, 0, 0, w, cropHeight);
                bitmap.recycle();
                bitmap = cropped;
                if (bitmap == null)
                    return null;
            }
        }

        // re-encode as JPEG and decode as purgeable RGB_565 to save memory
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Each intermediate bitmap is recycled as soon as its replacement exists, which keeps at
        // most two in memory at a time.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        bitmap.recycle();

        byte[] tmpData = stream.toByteArray();

        stream.close();

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // A purgeable decode lets the system drop the pixel memory and decode it again from the
        // byte array. RGB_565 halves the bytes per pixel compared with ARGB_8888.
        opts.inPurgeable = true;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;

        Bitmap bmp = BitmapFactory.decodeByteArray(tmpData, 0, tmpData.length, opts);

        if (bmp == null)
            return null;

        return bmp;
    }

    /**
     * Runs on a loader's background thread through LoadingProxy. The md5 key selects the
     * directory, name and path of the cached file. A file already present is decoded directly;
     * otherwise it is downloaded with a size cap and decoded only if the manager then reports it
     * present. Any Throwable is logged and yields null, and handleLoaded shows the placeholder for
     * a null result.
     */
    protected Bitmap loadImage(String md5, String url, FlowFragment.ViewHolder targetView) {
        Bitmap bmp = null;
        if (md5 == null)
            return null;

        try {
            String dir = mImageManager.getImageDir(md5);
            String name = mImageManager.getImageName(md5);
            String p =    mImageManager.getImagePath(md5);

            if (mImageManager.isImageDownloaded(md5)) {
                bmp = loadLocal(p, targetView);
            } else {
                boolean ret = NetworkUtils.downloadFile(BaseAppData.MAX_IMAGE_SIZE, url, dir,
                        name, null, mTaskInfo);
                if (!ret)
                    return null;
                if (mImageManager.isImageDownloaded(md5)) {
                    bmp = loadLocal(p, targetView);
                }
            }
        } catch (Throwable e) {
            Logger.d("FlowFragment", "failed to load bitmap " + targetView.width + " " + targetView.height + " " + url + " " + e);
            bmp = null;
        }

        return bmp;
    }

    protected void handleLoaded(String md5, String url, FlowFragment.ViewHolder extra, FlowFragment.ViewHolder targetView, Bitmap bitmap) {
        // Holders released after the request was made ignore the result.
        if (!targetView.isRecycled) {
             if (bitmap == null) {
                 targetView.imageView.setImageDrawable(null);
                 targetView.placeholder.setVisibility(View.VISIBLE);
             } else {
                 // Only non-empty keys are cached, so a later loadView for the same URL can apply
                 // the bitmap synchronously without the loader.
                 if (md5 != null && md5.length() > 0) {
                     mCache.put(md5, bitmap);
                 }
                 targetView.bitmap = bitmap;
                 targetView.imageView.setImageBitmap(bitmap);
                 targetView.placeholder.setVisibility(View.GONE);
             }
         }
     }

    /**
     * The loader can deliver one result for a set of holders waiting on the same key. Each of them
     * gets the same bitmap, and a null set does nothing.
     */
    protected void handleLoaded(String md5, String url, FlowFragment.ViewHolder extra, Set<FlowFragment.ViewHolder> views, Bitmap bitmap) {
        if (views != null) {
            for (FlowFragment.ViewHolder vh : views) {
                handleLoaded(md5, url, extra, vh, bitmap);
            }
        }
    }

    @Override
    protected void refresh(List<PictureRef> fl) {
        int sy = mScrollView.getScrollY();
        int scrollViewHeight = mScrollView.getHeight();
        int itemWidth = mLL0.getMeasuredWidth();
        int tg = sy + 2 * scrollViewHeight;
        int[] visibleIndice0 = {-1, -1};
        int[] visibleIndice1 = {-1, -1};
        for (PictureRef f : fl) {
            Picture p = f.mItem;
            int w = p.mWidth;
            int h = p.mHeight;
            boolean useMedium = false;
            // Medium-image dimensions are used when both are positive; otherwise the picture's own
            // width and height are used.
            if (p.mImageWidth > 0 && p.mImageHeight > 0) {
                w = p.mImageWidth;
                h = p.mImageHeight;
                useMedium = true;
            }
            List<PictureRef> shorter = getShortestData();
            LinearLayout shorterLl = getShortestLayout();
            ArrayList<ViewHolder> views = getShortestViewList();
            // Scales the height to the column width. Example: 400x600 in a 200 px column gives 600
            // / 2.0 = 300.
            int vh = (int)(h / (w * 1.0 / itemWidth));

            // limit the item height: medium images are capped, tall thumbnails are shortened
            int rvh = vh;
            if (useMedium) {
                if (rvh > MEDIUM_MAX_HEIGHT)
                    rvh = MEDIUM_MAX_HEIGHT;
            } else {
                if (rvh > THRESHOLD_HEIGHT) {
                    rvh = THRESHOLD_HEIGHT + vh % MOD_HEIGHT;
                    if (rvh > vh)
                        rvh = vh;
                }
            }

            // The running height includes the item's top and bottom margins, matching the layout
            // params set below.
            shorter.add(f);
            increaseHeight(shorter, rvh + mItemMargin*2);

            // The first time a column's height reaches tg, its initial window runs from its
            // previous top, or 0, to its last item. Because the check runs after the add, the item
            // that crossed tg is included.
            if (h0 >= tg && visibleIndice0[0] == -1) {
                if (mVisibleIndice0[0] == -1)
                    visibleIndice0[0] = 0;
                else
                    visibleIndice0[0] = mVisibleIndice0[0];
                visibleIndice0[1] = mData0.size() - 1;
            }

            if (h1 >= tg && visibleIndice1[0] == -1) {
                if (mVisibleIndice1[0] == -1)
                    visibleIndice1[0] = 0;
                else
                    visibleIndice1[0] = mVisibleIndice1[0];
                visibleIndice1[1] = mData1.size() - 1;
            }

            // Each item is a stack: a centred placeholder, the full-size image over it, and a
            // border on top.
            RelativeLayout layout = new RelativeLayout(mContext);
            layout.setBackgroundColor(getResources().getColor(R.color.flow_item_background));

            ImageView placeholder = new ImageView(mContext);
            placeholder.setBackgroundDrawable(mDefaultDrawable);
            RelativeLayout.LayoutParams rll = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rll.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            layout.addView(placeholder, rll);

            ImageView image = new ImageView(mContext);
            rll = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            rll.setMargins(-mItemMargin, -mItemMargin, -mItemMargin, -mItemMargin);
            layout.addView(image, rll);

            image.setScaleType(ImageView.ScaleType.FIT_XY);

            // The image starts empty and is filled only when the item enters a column's visible
            // window.
            image.setImageDrawable(null);

            // The holder is also the layout's tag. Its index is its position in the column list,
            // and width and height are the target size used by loadLocal.
            final ViewHolder holder = new ViewHolder();
            layout.setTag(holder);
            holder.pictureRef = f;
            holder.layout = layout;
            holder.imageView = image;
            holder.placeholder = placeholder;
            holder.index = shorter.size() - 1;
            holder.width = itemWidth;
            holder.height = rvh;

            // The border is added last, so it lies above the image and receives taps that open the
            // gallery for this holder's picture.
            TextView border = new TextView(mContext);
            RelativeLayout.LayoutParams borderRl = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            border.setBackgroundResource(R.drawable.border_for_adapter_item);
            layout.addView(border, borderRl);
            border.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    startGallery(holder.pictureRef);
                }
            });



            // Holder lists, data lists and child views grow together, so index i means the same
            // item in each; scrollTo relies on this order.
            views.add(holder);

            LinearLayout.LayoutParams lpForLayout = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The explicit height is the capped rvh, not the natural height, so taller pictures
            // are cropped in loadLocal.
            lpForLayout.height = rvh;
            lpForLayout.setMargins(0, mItemMargin, 0, mItemMargin);
            shorterLl.addView(layout, lpForLayout);
        }

        // The height difference left between the columns is later reported as the bottom
        // threshold.
        hGap = Math.abs(h0 - h1);
        mScrollView.invalidate();
        // After a pull refresh the scroll goes back to the top instead of the earlier offset.
        if (mIsPullingToRefresh) {
            mPullToRefresh.onRefreshComplete();
            mIsPullingToRefresh = false;
            sy = 0;
        }

        // A column that never reached tg gets a window that runs to its last item.
        if (visibleIndice0[0] == -1) {
            if (mVisibleIndice0[0] == -1)
                visibleIndice0[0] = 0;
            else
                visibleIndice0[0] = mVisibleIndice0[0];
            visibleIndice0[1] = mData0.size() - 1;
        }
        if (visibleIndice1[0] == -1) {
            if (mVisibleIndice1[0] == -1)
                visibleIndice1[0] = 0;
            else
                visibleIndice1[0] = mVisibleIndice1[0];
            visibleIndice1[1] = mData1.size() - 1;
        }

        // Loads or releases against each column's previous window, then restores the scroll
        // position.
        scrollTo(mLoader0, mViewHolders0, mVisibleIndice0, visibleIndice0);
        scrollTo(mLoader1, mViewHolders1, mVisibleIndice1, visibleIndice1);
        mScrollView.scrollTo(0, sy);

        // Records how many items are laid out, so that onResume lays out only items that arrived
        // later.
        mLayoutedSize = mData.size();
    }

    /**
     * Ties go to column 0 because the comparison is strict, so the first item of an empty layout
     * goes left. The next two methods share this rule.
     */
    List<PictureRef> getShortestData() {
        return h0 > h1 ? mData1 : mData0;
    }

    LinearLayout getShortestLayout() {
        return h0 > h1 ? mLL1 : mLL0;
    }

    ArrayList<FlowFragment.ViewHolder> getShortestViewList() {
        return h0 > h1 ? mViewHolders1 : mViewHolders0;
    }

    /**
     * Matches the list by identity; any other list leaves both heights unchanged.
     */
    void increaseHeight(List<PictureRef> p, int v) {
        if (p == mData0) {
            h0 += v;
        } else if (p == mData1) {
            h1 += v;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume after creation only clears the flag. Later resumes restart the loaders
        // and lay out any items added meanwhile: with 20 laid out and 30 in mData, items 20 to 29
        // are passed to refresh.
        if (!mJustCreated) {
            mLoader0.resume();
            mLoader1.resume();
            mOffset = mData.size();

            if (mLayoutedSize < mData.size()) {
                ArrayList<PictureRef> pr = new ArrayList<PictureRef>();
                for (int i = mLayoutedSize; i < mData.size(); i++) {
                    pr.add(mData.get(i));
                }
                refresh(pr);
            }
        } else {
            mJustCreated = false;
        }
    }

    @Override
    public void onStop() {
      super.onStop();
      mLoader0.pause();
      mLoader1.pause();
      // Trims the bitmap cache while the fragment is not visible.
      mCache.shrink(8);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The download task is cancelled before the loaders stop and the cache is emptied.
        if (mTaskInfo != null) {
            mTaskInfo.setCanceled();
        }
        if (mLoader0 != null)
            mLoader0.stop();
        if (mLoader1 != null)
            mLoader1.stop();
        if (mCache != null)
            mCache.clear();
    }


    public void loadView(MultiAsyncLoader<String, String, ViewHolder, ViewHolder, Bitmap> loader, ViewHolder v) {
        // The holder is marked live before the request so that handleLoaded accepts the result.
        v.hasLoaded = true;
        v.isRecycled = false;
        String url = v.pictureRef.mItem.getThumbnail();
        // The key is the MD5 hex of the thumbnail URL. A cache hit is applied immediately; a miss
        // is queued on the column's loader.
        String k = DigestUtils.md5Hex(url);
        v.imageView.setTag(k);
        Bitmap bp = mCache.get(k);
        if (bp != null) {
            handleLoaded(k, url, v, v, bp);
        } else {
            loader.loadData(k, url, v, v);
        }
    }

    /**
     * Clears the image and marks the holder recycled, so a load still in flight is dropped in
     * handleLoaded and loadLocal returns early.
     */
    public void releaseView(ViewHolder v) {
        ImageView imageView = v.imageView;
        imageView.setImageDrawable(null);
        if (v.bitmap != null) {
            v.bitmap = null;
        }

        v.hasLoaded = false;
        v.isRecycled = true;
    }

    // finds the first and last items overlapping [topPosition, bottomPosition]
    void scrollTo(MultiAsyncLoader<String, String, ViewHolder, ViewHolder, Bitmap> loader, ArrayList<FlowFragment.ViewHolder> holders, int[]
             visibleIndice, int topPosition, int bottomPosition) {
        int len = holders.size();
        if (len == 0)
            return;

        // Holders are in top-to-bottom order, so each scan stops at its first match. If nothing
        // matches, vTop or vBottom stays 0. Example from onScrollChanged: sy 1000 and llHeight 800
        // give the range [200, 2600].
        int i = 0;
        View view = null;
        int bottom = 0;
        int top = 0;
        int vTop = 0;
        int vBottom = 0;

        for (i = 0; i >= 0 && i < len; ) {
            ViewHolder v = holders.get(i);
            view = v.layout;
            bottom = view.getBottom();
            if (bottom > topPosition) {
                vTop = i;
                break;
            }
            i++;
        }

        for (i = len -1; i >= 0 && i < len; ) {
            ViewHolder v = holders.get(i);
            view = v.layout;
            top = view.getTop();
            if (top <= bottomPosition) {
                vBottom = i;
                break;
            }
            i--;
        }

        scrollTo(loader, holders, visibleIndice, new int[]{vTop, vBottom});
    }

    // loads items entering the visible range and releases items leaving it
    void scrollTo(MultiAsyncLoader<String, String, ViewHolder, ViewHolder, Bitmap> loader, ArrayList<FlowFragment.ViewHolder> holders, int[]
        visibleIndice, int[] indice) {
        int len = holders.size();
        if (len == 0)
            return;

        int vTop = indice[0];
        int vBottom = indice[1];
        ViewHolder v = null;

        // With a valid previous window only the difference is processed; without one the whole new
        // window is loaded.
        if (visibleIndice[0] != -1 && visibleIndice[1] != -1) {
            // The new top is above the old one. Example: old [5,12], new [2,9] gives borderPos
            // min(5,10) = 5; item 2 is requested first, then 4, 3 and 2.
            if (vTop < visibleIndice[0]) {
                int borderPos = visibleIndice[0] < vBottom + 1 ? visibleIndice[0] : vBottom + 1;
                if (vTop < borderPos - 1) {
                    v = holders.get(vTop);
                    loadView(loader, v);
                }
                for (int i = borderPos - 1; i >= vTop; i--) {
                    v = holders.get(i);
                    loadView(loader, v);
                }
            } else  {
                // The new top is at or below the old one, so items above it are released. Example:
                // old [5,12], new [8,15] releases 5, 6 and 7.
                for (int i = visibleIndice[0]; i < vTop; i++) {
                    v = holders.get(i);
                    releaseView(v);
                }
            }

            // Example: old [5,12], new [2,9] releases 10, 11 and 12.
            if (vBottom < visibleIndice[1]) {
                for (int i = vBottom + 1; i <= visibleIndice[1]; i++) {
                    v = holders.get(i);
                    releaseView(v);
                }
            } else {
                // When the new window lies entirely below the old one, the border is vTop - 1,
                // so only the new window is loaded.
                int borderPos = visibleIndice[1] > vTop - 1 ? visibleIndice[1] : vTop - 1;
                // Example: old [5,12], new [8,15] gives borderPos max(12,7) = 12; item 13 is
                // requested first, then 15, 14 and 13.
                if (borderPos + 1 < vBottom) {
                    v = holders.get(borderPos + 1);
                    loadView(loader, v);
                }
                for (int i = vBottom; i >= borderPos + 1; i--) {
                    v = holders.get(i);
                    loadView(loader, v);
                }
            }
        } else if (vTop < vBottom) {
            v = holders.get(vTop);
            loadView(loader, v);
            for (int i = vBottom; i >= vTop; i--) {
                v = holders.get(i);
                loadView(loader, v);
            }
        } else {
            // When vTop equals vBottom only that item loads; when vTop is greater nothing loads.
            for (int i = vBottom; i >= vTop; i--) {
                v = holders.get(i);
                loadView(loader, v);
            }
        }

        // The caller's array is updated in place, becoming the previous window for the next call.
        visibleIndice[0] = vTop;
        visibleIndice[1] = vBottom;
    }

    @Override
    public void onScrollChanged(int sy, int oldSy, int lly, int llHeight, int childCount) {
        // Both columns use the same range, from llHeight above sy to twice llHeight below it.
        scrollTo(mLoader0, mViewHolders0, mVisibleIndice0, sy - llHeight, sy + llHeight*2);
        scrollTo(mLoader1, mViewHolders1, mVisibleIndice1, sy - llHeight, sy + llHeight*2);
    }

    @Override
    public void onScrollToBottom() {
        // Nothing is queried while a load is running or when no more data exists. The event name
        // depends on the list type, and type 4 gets a plain event.
        if (!mIsLoading && mHasMore) {
           queryData();
           if(mListType == 4){
               onEvent("load_more");
           } else if (mListType == 1) {
               onEvent(mTag + "_new_load_more");
           } else if (mListType == 2) {
               onEvent(mTag + "_hot_load_more");
           }
        }
    }

    @Override
    public int getBottomThreshold() {
        // The scroll view receives the height difference left between the two columns by the last
        // refresh.
        return hGap;
    }

    @Override
    public void scrollToTop() {
        // Does nothing once the view is no longer valid.
        if (!isViewValid())
            return;
        mScrollView.scrollTo(0, 0);
    }


    PullableScrollView mPullToRefresh;
    FlowScrollView mScrollView;
    LinearLayout mLL0;
    LinearLayout mLL1;
    Button mLoadMoreButton;
    /**
     * Margin in pixels; it appears doubled on outer edges and is added twice to each item's
     * running height.
     */
    private int mItemMargin = 5;

    /**
     * Count of mData items already placed into columns.
     */
    int mLayoutedSize = 0;

    Drawable mDefaultDrawable;

    int mMaxWidth = 160;
    int mMaxHeight = 200;

    /**
     * Per-column data lists, kept parallel to the holder lists and child views.
     */
    List<PictureRef> mData0 = new ArrayList<PictureRef>();
    List<PictureRef> mData1 = new ArrayList<PictureRef>();

    LoadingProxy mProxy0 = new LoadingProxy();
    LoadingProxy mProxy1 = new LoadingProxy();
    MultiAsyncLoader<String, String, ViewHolder, ViewHolder, Bitmap> mLoader0;
    MultiAsyncLoader<String, String, ViewHolder, ViewHolder, Bitmap> mLoader1;

    /**
     * Bitmaps keyed by thumbnail URL digest, shared by both columns.
     */
    LRUWeakCache<String, Bitmap> mCache = new LRUWeakCache<String, Bitmap>(20);

    ArrayList<ViewHolder> mViewHolders0 = new ArrayList<ViewHolder>();
    ArrayList<ViewHolder> mViewHolders1 = new ArrayList<ViewHolder>();

    /**
     * Running column heights including margins; the smaller one picks the column for the next
     * item.
     */
    int h0;
    int h1;

    int hGap;

    /**
     * Each column's current window as first and last holder index, with -1 meaning none.
     */
    int[] mVisibleIndice0 = {-1, -1};
    int[] mVisibleIndice1 = {-1, -1};

    /**
     * Lets onResume skip its work on the resume that follows creation.
     */
    boolean mJustCreated = true;

    static final boolean mDebug = false;
    /**
     * Height limits used in refresh; MOD_HEIGHT also sets the width slack in loadLocal.
     */
    static final int MEDIUM_MAX_HEIGHT = 600;
    public static final int MOD_HEIGHT = 100;
    public static final int THRESHOLD_HEIGHT = 350;


    /**
     * Per-item state shared by layout, loading and release.
     */
    private static class ViewHolder {

        View layout;
        Bitmap bitmap;
        ImageView imageView;
        int index;
        /**
         * Set by loadView and cleared by releaseView.
         */
        boolean hasLoaded;
        PictureRef pictureRef;
        int width;
        int height;
        ImageView placeholder;
        /**
         * True once released; checked before decoding and before applying a result.
         */
        boolean isRecycled;
    }

    /**
     * Connects a loader to this fragment: the background step calls loadImage, and the result step
     * passes the holders to handleLoaded.
     */
    class LoadingProxy implements MultiAsyncLoader.LoaderProxy<String, String, ViewHolder, ViewHolder, Bitmap> {
        LoadingProxy() {}

        @Override
        public Bitmap doInBackground(String key, String url, FlowFragment.ViewHolder extra) {
            Bitmap bm = null;
            try {
               // An exception from loading becomes a null bitmap, which shows the placeholder.
               bm = loadImage(key, url, extra);
            } catch (Exception e) {}
            return bm;
        }

        @Override
        public void onLoaded(String key, String url, FlowFragment.ViewHolder extra, Set<FlowFragment.ViewHolder> holders, Bitmap bm) {
            handleLoaded(key, url, extra, holders, bm);
        }
    }

}
