/*
 * Shows a pageable gallery of pictures from a list held by AppData, one picture per ViewPager
 * page. Each picture is downloaded on one AsyncLoader, decoded on a second one, and kept in a
 * small bitmap cache. init reads the launching extras, builds the adapter and pager, and finishes
 * the activity when the extras or the list are missing. When paging nears the end of the list,
 * queryData starts a GalleryQueryThread whose result comes back through onDataReceived, is
 * appended, and is shown by refresh. Download progress reaches publishProgress and is passed
 * through mProgressHandler to the matching page, while GIF lists play the downloaded file in a
 * FileOnlyGifView and animate only the selected page.
 */
package com.ss.android.gallery.base.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ss.android.common.imagezoom.ImageViewTouch;
import com.ss.android.common.lib.AsyncMobClickTask;
import com.ss.android.common.load.AsyncLoader;
import com.ss.android.common.load.LRUWeakCache;
import com.ss.android.common.load.LoadingActivity;
import com.ss.android.common.util.BitmapUtils;
import com.ss.android.common.util.DigestUtils;
import com.ss.android.common.util.IDownloadPublisher;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.UIUtils;
import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.data.GalleryQueryObj;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.data.PictureRef;
import com.ss.android.gallery.base.thread.GalleryQueryHandler;
import com.ss.android.gallery.base.thread.GalleryQueryListener;
import com.ss.android.gallery.base.thread.GalleryQueryThread;
import com.ss.android.gallery.base.view.gif.FileOnlyGifDecoder;
import com.ss.android.gallery.base.view.gif.FileOnlyGifView;
import com.ss.android.newmedia.BaseAppData;
import com.ss.android.sdk.OneClickShareDialog;
import com.ss.android.sdk.SpipeCore;
import com.ss.android.sdk.SpipeView;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ExhibitionActivity2 extends DetailActivity implements GalleryQueryListener, IDownloadPublisher<String>{
	protected static final String TAG = "ExhibitionActivity";
	
	private ViewPager mPager;
	private ImageAdapter mImageAdapter;
	private View mSimilarView;
	
	/**
	 * Built with this activity as its listener, so query results reach onDataReceived; it also
	 * runs the delayed mHideHintTask.
	 */
	GalleryQueryHandler mHandler = new GalleryQueryHandler (this);
	/**
	 * Pixel margin from resources; getView subtracts it twice from the screen width to get the
	 * width every still image is laid out at.
	 */
	int mImageMargin;
	/**
	 * Base URL for paging queries; init falls back to GalleryQueryThread.getRecentUrl(tag) when
	 * the extras carry none.
	 */
	private String mUrlHeader;
	
	int mOffset = 0;
	
	/**
	 * queryData runs only while mHasMore is true and mIsLoading is false. mIsLoading is set before
	 * a query thread starts and cleared in onDataReceived, so queryData never starts a second
	 * query while one is pending.
	 */
	private boolean mHasMore = true;
	private boolean mIsLoading = false;
	
	private int mListType;
	private int mHotType;
	
	/**
	 * Set from the "is_gif" extra or forced when the tag is "gif"; it switches the adapter to
	 * FileOnlyGifView playback and skips bitmap decoding and caching.
	 */
	boolean mIsGif = false;
	
	AppData mAppData;
	
	private int mScreenHeight;
	
	/**
	 * The hint dialog is held weakly, and mHideHintTask checks for a cleared reference before
	 * dismissing.
	 */
	WeakReference<Dialog> mSlideHintDlgRef;
	
	public static final int THRESHOLD_SCALE = 5;
	
	Thread mTimer;
	
	boolean mNetworkUp = true;
	
	View mOutermost;
	
	/**
	 * Share dialog created in init; the lifecycle callbacks below forward stop, resume, destroy
	 * and activity results to it.
	 */
	OneClickShareDialog mDialog;
	
	/**
	 * Posted 8000 ms after the slide hint appears. It dismisses the hint only if the activity is
	 * still alive and the dialog is still showing, and it swallows any exception from the dismiss.
	 */
	final Runnable mHideHintTask = new Runnable () {

		@Override
		public void run() {
			try {
				if (isDestroyed())
					return;
				
				Dialog dlg = null;
				if (mSlideHintDlgRef != null && (dlg = mSlideHintDlgRef.get()) != null) {
					if (dlg.isShowing())
						dlg.dismiss();
				}
			}
			catch (Exception e) {
				
			}
		}
		
	};

	private int mScreenWidth;
	
	protected void onCreate(Bundle icicle) {

		super.onCreate(icicle);

		// The window feature has to be requested before setContentView adds content, because
		// Android rejects feature requests after that.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.exhibition_activity2);
		
		mAppData = AppData.inst();
		
		init();
	}
	
	/**
	 * Interrupts the timer thread if one was set, then passes destroy on to the share dialog.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (mTimer != null) {
			mTimer.interrupt();
			mTimer = null;
		}
		
		if (mDialog != null) {
			mDialog.onDestroy();
		}
		
	}
	
	protected void onStop() {
		super.onStop();
		if (mDialog != null) {
			mDialog.onStop();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (mDialog != null) {
			mDialog.onResume();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        mDialog.onActivityResult(requestCode, resultCode, data);
	}

	protected void init() {
		super.init();
		
		mScreenWidth = getResources().getDisplayMetrics().widthPixels;
		mScreenHeight = getResources().getDisplayMetrics().heightPixels;
		// Keeps two thirds of the display height, for example 1920 px becomes 1280 px.
		mScreenHeight = mScreenHeight * 2 / 3;
		
		mOutermost = findViewById(R.id.outermost);
		
		mImageMargin =  getResources().getDimensionPixelOffset(R.dimen.image_margin);
		
		Intent intent = getIntent();
		Bundle data = null;
		
		if (intent != null)
			data = intent.getExtras();
		
		if (data != null) {
			mTitle = data.getString("title");
			mTag = data.getString("tag");
			mUrlHeader = data.getString("url_header");
			// An empty or missing "url_header" extra falls back to the recent-list URL for the
			// tag.
			if (StringUtils.isEmpty(mUrlHeader))
				mUrlHeader = GalleryQueryThread.getRecentUrl(mTag);
			mOffset = data.getInt("offset");
			mIndex = data.getInt("index");
			mListType = data.getInt("list_type", 0);
			mHotType = data.getInt("hot_type", -1);
			
			mIsGif = data.getBoolean("is_gif");
			
			// The "gif" tag turns on GIF mode even when the is_gif extra is false.
			if ("gif".equals(mTag))
				mIsGif = true;
			
			mData = mAppData.getListData(mTag, mListType, mHotType);
			
			// Only list types 1 and 4 can page further. For any other type queryData also clears
			// mHasMore, so no query is ever started.
			mHasMore = mListType == 1 || mListType == 4;
			
		} 
		else {
			finish();
			return;
		}
		
		// An empty list finishes the activity, and the return keeps the rest of init from building
		// views for a finishing activity.
		if (mData == null || mData.size() == 0) {
			finish();
			return;
		}
		
		mTitleView = (TextView) findViewById(R.id.title);
		mTitleView.setText(mTitle);
		
		mAppData.tweakDetailTitle(mTitleView, mTag, mListType);
		
		mSimilarView = findViewById(R.id.btn_similar);
		// The "similar" button is shown only for list type 4, the same type that showSimilar
		// accepts.
		if (mListType == 4) {
			mSimilarView.setVisibility(View.VISIBLE);
			mSimilarView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showSimilar();
				}
			});
		} 
		else {
			mSimilarView.setVisibility(View.GONE);
		}
		
		mPager = (ViewPager) findViewById(R.id.pager);

		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){

            @Override
            public void onPageSelected(int position) {
            	
            	// The new position is compared with mIndex before mIndex is overwritten, so the
            	// analytics event records the real flip direction.
            	if (position > mIndex) {
            		AsyncMobClickTask.onEvent(ExhibitionActivity2.this, "detail", "flip_forward");
            	}
            	else if (position < mIndex) {
            		AsyncMobClickTask.onEvent(ExhibitionActivity2.this, "detail", "flip_back");
            	}
            	
            	mIndex = position;
            	// Keeps the favor icon, GIF playback and the mobile-network counter in step with
            	// the page now selected.
            	setFavorStatus(mIndex);
            	
            	if (mImageAdapter != null) {
            		mImageAdapter.handlePageChange(mIndex);
            	}
            	onPageChanged();
            } 

		});

		if (mData == null)
			mData = new ArrayList<PictureRef> ();
		
		// A stale or out-of-range index from the extras falls back to the first picture.
		if ( mIndex < 0 || mIndex >= mData.size() )
			mIndex = 0;

		mImageAdapter = new ImageAdapter(this);
		// Registering the adapter as a lifecycle monitor lets its onStop, onResume and onDestroy
		// pause, resume and stop both loaders.
		addLifeCycleMonitor(mImageAdapter);
		
		mPager.setAdapter(mImageAdapter);

		if (mData == null || mData.size() == 0)
			queryData();
		else
			refresh();
		
		//share init
		mDialog = new OneClickShareDialog(this);
		// The "more" button calls the base class share handling directly, skipping this class's
		// handleShare override, which would only reopen this dialog.
		mDialog.mOnShareMoreClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ExhibitionActivity2.super.handleShare();
			}
		};
		
		// Sends the current picture through the dialog when mIndex is a valid position; otherwise
		// the dialog is just dismissed.
		mDialog.mOnSendBtnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mData != null && mIndex >= 0 && mIndex < mData.size()) {
					Picture p =  mData.get(mIndex).mItem;
					mDialog.sendShareMessage(p.getQuickShareContent(ExhibitionActivity2.this), p.mUrl, p.mId, p.mTag,p.mDesc, SpipeCore.ItemType.IMAGE.getValue());
					AsyncMobClickTask.onEvent(ExhibitionActivity2.this, "xiangping", "share_confirm");
				}
				else {
					mDialog.dismiss();
				}
				
			}
		};
		
		//slide hint, shown only once
		if (!mAppData.getSlideHintShowed()) {
			
			// The flag is saved before the dialog is shown, so the hint stays a one-time event
			// even if the activity closes while it is up.
			mAppData.saveSlideShowed(this, true);
			
			Dialog dlg = new Dialog(this, R.style.slide_hint_dialog);
			dlg.setContentView(R.layout.slide_hint);
			dlg.setCancelable(true);
			dlg.setCanceledOnTouchOutside(true);
			dlg.getWindow().setGravity(Gravity.CENTER);
			dlg.show();
			
			mSlideHintDlgRef = new WeakReference<Dialog> (dlg);
			// Hides the hint automatically after 8 seconds if the user has not already dismissed
			// it.
			mHandler.postDelayed(mHideHintTask, 8000);
		}
		
	}


	/**
	 * Opens the tag list for the tag of the picture the pager currently shows. It does nothing for
	 * empty or "__all__" tags, falls back to the app name as the title, and picks the GIF list
	 * activity when GIF mode is on or the tag is "gif".
	 */
	void showSimilar() {
		
		if (mListType == 4 && mPager != null) {
			int index = mPager.getCurrentItem();
			if (mData != null && index >= 0 && index < mData.size()) {
				Picture item = mData.get(index).mItem;
				if (item != null) {
					
					String tag = item.mTag;
					if (StringUtils.isEmpty(tag) || "__all__".equals(tag))
						return;
					
					AsyncMobClickTask.onEvent(this, "recommend_tab", tag + "_similar_button");
					
					String title = mAppData.getTagVerbose(this, tag);
					
					if (StringUtils.isEmpty(title) )
						title = getString(R.string.app_name);
					
					final Intent intent;
					if (mIsGif || "gif".equals(tag))
						intent = new Intent(this, TabedTagGifListActivity.class);
					else
						intent = new Intent(this, TabedTagActivity.class);
					
					Bundle bundle = new Bundle();
					bundle.putString("title", title);
					bundle.putString("tag", tag);
					bundle.putString("url_header", GalleryQueryThread.getRecentUrl(tag));
					bundle.putString("hot_url_header", GalleryQueryThread.getHotUrl(tag));
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		}
	}
	
	/**
	 * Counts page turns made while a network is up but it is not Wi-Fi, and a negative counter
	 * turns the counting off. For example, with the counter at 4 the next flip makes it 5 and
	 * shows the alert. "Continue" resets it to 0, so the alert returns after 5 more flips, and
	 * "never" stores -1 both here and in AppData. If the alert is closed with neither button, the
	 * counter stays at 5 or more and the next flip shows it again.
	 */
	protected void onPageChanged() {

		if (NetworkUtils.isNetworkAvailable(this)) {
			if (!NetworkUtils.isWifi(this) && mCounterUnderGPRS >= 0 ) { 
				mCounterUnderGPRS ++;
				if (mCounterUnderGPRS >= 5) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getString(R.string.alert_under_gprs));
					builder.setPositiveButton(
							getString(R.string.aug_option_continue),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									onEvent("network_alert_goon");
									mCounterUnderGPRS = 0;
								}

							});	

					builder.setNegativeButton(getString(R.string.aug_option_never),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									onEvent("network_alert_cancel");
									mCounterUnderGPRS = -1;
									AppData.inst().setCounterUnderGPRS(-1);
								}

							});			

					builder.show().setCanceledOnTouchOutside(false);
				}
			}


		}

	}
	
	/**
	 * Shows the normal collect icon for an unfavored picture and the pressed icon for a favored
	 * one. When the range check fails, the pressed icon is shown.
	 */
	protected void setFavorStatus(int position) {
		
		if (mData != null && mIndex >= 0 && mIndex < mData.size() ) {
			
			PictureRef item = mData.get(position);
			if (!item.mItem.mIsFavored) {
				mFavorView.setImageResource(R.drawable.icon_collect);
			}
			else {
				mFavorView.setImageResource(R.drawable.icon_collect_pressed);
			}
		}
		else {
			mFavorView.setImageResource(R.drawable.icon_collect_pressed);
		}
		
	}
	
	/**
	 * Pages forward only for list types 1 and 4, asking for 20 items after the rank of the last
	 * loaded picture. Nothing is requested while the list is empty, and mIsLoading is set before
	 * the thread starts so that buffer does not start a second query.
	 */
	protected void queryData() {

		if (mHasMore && !mIsLoading) {
			
			if (mListType == 1 || mListType == 4) {
				if (mData != null && !mData.isEmpty()) {
					mIsLoading = true;  
					// For example, if the last loaded item has rank 1200, the query is built with
					// max_rank 1200.
					long max_rank = mData.get(mData.size() - 1).mItem.mRank;
					GalleryQueryObj query = new GalleryQueryObj( 0, mUrlHeader, mTag, null, 0, max_rank, 0, 20, mListType, 0, 0);
					Thread thread = new GalleryQueryThread(this, mHandler, query);
					thread.start();
				}
			}
			else {
				mHasMore = false;
			}
			
		}
		
	}

	/**
	 * Per-page view cache stored as the tag of each page's root view. key is the md5 of the
	 * picture URL, fileName matches progress messages, and pos matches the selected page for GIF
	 * playback.
	 */
	private static class ViewHolder {
		View retryContainer;
		View imageContainer;
		
		public TextView mDescView;
		public FileOnlyGifView mGifView;
		
	    String key;
	    String fileName;
	    
	    ProgressBar mProgressBar;
	    View mProgressLayout;
	    
	    public ImageView image;
	    
	    public SpipeView mSpipeView;
	    
	    int pos;
	}
	
	
	/**
	 * Recycles page views and loads images in two stages. mLoader gets a local file through
	 * doInBackground and loadLocalOrRemote. onLoaded then hands the path to mDecodeLoader, whose
	 * proxy decodes it with loadBitmap and delivers the result to onBitmapLoaded. Views are found
	 * again by matching the key stored in their image tag.
	 */
	class ImageAdapter extends PagerAdapter implements LoadingActivity.LifeCycleMoniter, AsyncLoader.LoaderProxy<String, String, Void, View, String>{
		private final Context mContext;
		

	    /**
	     * Views taken out by destroyItem wait here and are reused by instantiateItem. mAllViews
	     * keeps every view ever instantiated and nothing is removed from it, so the lookups rely
	     * on unbindView clearing the tags of scrapped views.
	     */
	    private LinkedList<View> mScrapViews;
	    private HashSet<View> mAllViews;

	    
	    AsyncLoader<String, String, Void, View, String> mLoader;
	    AsyncLoader<String, String, String, View, Bitmap> mDecodeLoader;
		
	    LRUWeakCache<String, Bitmap> mCache;
		
		
		public ImageAdapter(Context context) {
	        mContext = context;
	        mScrapViews = new LinkedList<View> ();
	        mAllViews = new HashSet<View> ();
	        
	        // Decoded bitmaps keyed by URL digest, so a page that comes back into view can be
	        // shown without decoding again.
	        mCache = new LRUWeakCache<String, Bitmap> (3);
	        mLoader = new AsyncLoader <String, String, Void, View, String> (16, 3, this);
	        
	        mDecodeLoader =  new AsyncLoader<String, String, String, View, Bitmap> (16, 1, mDecodeProxy);
	    }

		/**
		 * Runs on a loader thread and returns a local file path, or null when the download failed.
		 */
		@Override
		public String doInBackground (String key, String url, Void list) {
			
			//try to download the file to local cache
			return loadLocalOrRemote(key, url);
		}

		
		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
	        return view == object;
	    }

		/**
		 * The view itself is returned as the page key, which is why isViewFromObject compares by
		 * identity.
		 */
		public Object instantiateItem(ViewGroup container, int position) {
			
			View convertView = null;
	        if (mScrapViews.size() > 0)
	        	convertView = mScrapViews.removeFirst();

	        View view = getView(position, convertView, container);
	        container.addView(view);
	        mAllViews.add(view);
	        return view;
	    }

	    /**
	     * Scrapped views go to the front of the list, so the most recently removed view is the
	     * first one reused. Unbinding clears the tags so that late loader callbacks no longer
	     * match the view, and it stops any GIF playing in it.
	     */
	    public void destroyItem(ViewGroup container, int position, Object object) {
	    	if (object != null) {
	    		View view = (View)object;
	        	container.removeView(view);
	        	mScrapViews.addFirst(view);
	        	
	        	unbindView(view);
	        }
	    }
	    
		protected View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder = null;
			
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_for_exhibition_gallery2, null);
				
				holder = new ViewHolder ();
				
				holder.mGifView = (FileOnlyGifView) convertView.findViewById(R.id.gifview);
				holder.image = (ImageView) convertView.findViewById(R.id.imageview);
				holder.mDescView = (TextView) convertView.findViewById(R.id.desc);			
				holder.retryContainer = convertView.findViewById(R.id.retry_container);
				holder.imageContainer =  convertView.findViewById(R.id.imageview_container);
				
				holder.image.setOnClickListener(mFullScreenListener);
				holder.retryContainer.setOnClickListener(mRetryListener);
				
				holder.mProgressLayout = convertView.findViewById(R.id.progress_bar_container);

				holder.mProgressBar =  (ProgressBar) convertView.findViewById(R.id.progress_bar);
				// A vertical ClipDrawable with bottom gravity makes the loading image fill from
				// the bottom up as progress rises from 0 to 100.
				Drawable pgDrawable = getResources().getDrawable(R.drawable.bg_loading_in_progress);
				ClipDrawable progress = new ClipDrawable(
						pgDrawable, Gravity.BOTTOM, ClipDrawable.VERTICAL);
				holder.mProgressBar.setProgressDrawable(progress);

				holder.mProgressBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_loading));
				holder.mSpipeView = (SpipeView) convertView.findViewById(R.id.sdk_view); 
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
		
			final Picture picture = mData.get(position).mItem;
			
			final String url = picture.mUrl;
			// The URL digest is the one key shared by the cache, the image manager, the view tags
			// and both loaders.
			final String key = DigestUtils.md5Hex(url);
			
			if (StringUtils.isEmpty(picture.mDesc)) {
				holder.mDescView.setVisibility(View.GONE);
			}
			else {
				holder.mDescView.setVisibility(View.VISIBLE);
				holder.mDescView.setText(picture.mDesc);
			}

			
			if (mIsGif) {
				holder.mGifView.setVisibility(View.VISIBLE);
				holder.image.setVisibility(View.GONE);
				
				holder.mGifView.setParsedListener(new GifProgressListener(holder));
				
			}
			else {
				
				holder.mGifView.setVisibility(View.GONE);
				holder.image.setVisibility(View.VISIBLE);
				
				// Still images are fitted to the screen width. For example, a 720 px screen with a
				// 10 px margin gives outerWidth 700, and a 1400x2000 picture gives a ratio of 2.0
				// and a height of 1000. Because fixedWidth is true, narrower pictures are scaled
				// up to the same width.
				int width = picture.mWidth;
		    	int height = picture.mHeight;

				boolean fixedWidth = true;

				int outerWidth = mScreenWidth - mImageMargin * 2;
				
				int realWidth = fixedWidth? outerWidth : (outerWidth > width ? width : outerWidth);
				int realHeight = (int)(height / (1.0 * width / realWidth));

				holder.image.setMaxWidth(realWidth);
				holder.image.setMaxHeight(realHeight);

				if (fixedWidth) {
					holder.image.setMinimumWidth(realWidth);
					holder.image.setMinimumHeight(realHeight);
				}

				ViewGroup.LayoutParams lp = holder.image.getLayoutParams();
				if (lp != null) {
					lp.width = realWidth;
					lp.height = realHeight;
				}
				else {
					lp = new ViewGroup.LayoutParams (realWidth, realHeight);
				}
				
				holder.image.setLayoutParams(lp);
				
				
			}
			// A recycled view may still show the previous picture, so it is reset to the loading
			// state before binding.
			holder.imageContainer.setVisibility(View.GONE);
			holder.retryContainer.setVisibility(View.GONE);
			holder.mProgressLayout.setVisibility(View.VISIBLE);
			
			holder.mProgressBar.setProgress(0);
		    
			holder.key = key;
			// Download progress is reported by file name, and processProgress matches it against
			// this field.
			holder.fileName = mImageManager.getImageName(key);
			holder.pos = position;
			
			// Starts a list query near the end of the list and prefetches the next two pictures.
			buffer(position);
			
			//set up sdk view
			mSpipeAdapter.bindView(holder.mSpipeView, picture);
			
			bindView(key, url, convertView);
			
			return convertView;
		}
		
		/**
		 * The tags are set first so that every later callback matching by key finds this view. A
		 * null key or an empty URL shows the retry panel, a cached bitmap is shown at once, and
		 * anything else shows progress and starts the download.
		 */
		void bindView(String key, String url, View view) {
			final ViewHolder holder = (ViewHolder) view.getTag();
			
			holder.image.setTag(key);
			holder.mGifView.setTag(key);
			
			if (key == null) {
				holder.mProgressLayout.setVisibility(View.GONE);
				
				holder.retryContainer.setVisibility(View.VISIBLE);
				holder.imageContainer.setVisibility(View.GONE);
			}
			else {
				if (mIsGif) {
					bindGifView(key, url, view);
					return;
				}
				//first search in cache
				Bitmap bm = mCache.get(key);
				if (bm != null) {
					holder.mProgressLayout.setVisibility(View.GONE);
					
					holder.retryContainer.setVisibility(View.GONE);
					holder.imageContainer.setVisibility(View.VISIBLE);

					holder.image.setImageBitmap(bm);
					return;
				}
				
				holder.imageContainer.setVisibility(View.GONE);
				
				if (url == null || url.length() <= 0) {
					holder.mProgressLayout.setVisibility(View.GONE);
					holder.retryContainer.setVisibility(View.VISIBLE);
					return;
				}
				
				holder.mProgressBar.setProgress(0);
				holder.mProgressLayout.setVisibility(View.VISIBLE);
				holder.retryContainer.setVisibility(View.GONE);

				// If a decode for this key is already queued, its result will reach this view
				// through the tag match, so no second download is started.
				if (!mDecodeLoader.isInQueue(key))
					mLoader.loadData(key, url, null, view);
			}

		}
		
		/**
		 * GIFs bypass the bitmap cache and always go through mLoader, which returns the local path
		 * at once if the file is already downloaded.
		 */
		void bindGifView(String key, String url, View view) {
			final ViewHolder holder = (ViewHolder) view.getTag();
			
			holder.imageContainer.setVisibility(View.GONE);
			
			if (url == null || url.length() <= 0) {
				holder.mProgressLayout.setVisibility(View.GONE);
				holder.retryContainer.setVisibility(View.VISIBLE);
				return;
			}
			
			holder.mProgressBar.setProgress(0);
			holder.mProgressLayout.setVisibility(View.VISIBLE);
			holder.retryContainer.setVisibility(View.GONE);
			
			mLoader.loadData(key, url, null, view);
		}
		
		/**
		 * Clearing both tags stops pending download and decode results from landing on a view that
		 * now belongs to another page.
		 */
		void unbindView(View view) {
			final ViewHolder holder = (ViewHolder) view.getTag();
			if (FileOnlyGifDecoder.mPauseDebug)
				Log.e("unbindView", ""  + holder.mGifView.mId);
			holder.image.setTag(null);
			holder.image.setImageDrawable(null);
			
			holder.mGifView.setTag(null);
			holder.mGifView.stop();
		}
		
		/**
		 * Re-runs bindView for every view whose holder key matches the current picture, which
		 * restarts its download or decode.
		 */
		void handleRetry() {
			
			int i = mPager.getCurrentItem();
			
			if (mData != null && i >= 0 && i < mData.size()) {
				PictureRef r = mData.get(i);
				
				Picture item = r.mItem;
				final String key = DigestUtils.md5Hex (item.mUrl);
				
				if (key != null) {
					//rebind the views showing this image
					Iterator<View> iter = mAllViews.iterator();
					while (iter.hasNext()){
						View view = iter.next();
						if (view != null) {
							Object o = view.getTag();
							if (o != null && o instanceof ViewHolder) {
								ViewHolder holder = (ViewHolder) o;
								if (key.equals(holder.key)) {
									bindView (key, item.mUrl, view);
								}
							}
						}
					}
				}
				
				
			}
			
		}
		
		public View.OnClickListener mRetryListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleRetry ();
			}
			
		};
		
		/**
		 * Decodes the whole file at RGB_565, recompresses it to JPEG quality 80, and decodes again
		 * with inPurgeable so the system can drop the pixels and rebuild them from the JPEG bytes.
		 * Any Throwable, including running out of memory, yields null.
		 */
		Bitmap loadFullImage(String path, String key, String url) {
			
			Logger.v(TAG, "try to load full bitmap " + key + " " + url);
			
			try {
				//decode bitmap option
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inPreferredConfig = Bitmap.Config.RGB_565;

				Bitmap bm = BitmapFactory.decodeFile(path, o);
				if (bm == null)
					return null;
				
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				bm.compress(Bitmap.CompressFormat.JPEG, 80, os);
				bm.recycle();
				
				byte[] data = os.toByteArray();
				os.close();
				
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inPurgeable = true;
				opts.inPreferredConfig = Bitmap.Config.RGB_565;

				bm = BitmapFactory.decodeByteArray(data, 0, data.length, opts);

				if (bm == null)
					return null;
				
				return bm;
			}
			catch (Throwable e) {
				Logger.w(TAG, "failed to load full bitmap " + key + " " + url);
				return null;
			}
		}
		
		/**
		 * A cached bitmap is used only if it is at least 50 px wider than the picture's stated
		 * width. For example, with mWidth 800 a cached 720 px bitmap is dropped because 720 < 850,
		 * and the downloaded file is decoded instead. If neither source works, a toast is shown.
		 */
		void switchFullScreen() {
			
			int i = mPager.getCurrentItem();
			
			if (mData != null && i >= 0 && i < mData.size()) {
				PictureRef r = mData.get(i);
				
				Picture item = r.mItem;
				final String key = DigestUtils.md5Hex (item.mUrl);
				
				if (key == null)
					return;
				
				Bitmap bitmap = mCache.get(key);
				if (bitmap != null) {
					int w = bitmap.getWidth();
					if (w < item.mWidth + 50)
						bitmap = null;
				}
				
				if (bitmap == null && mImageManager.isImageDownloaded(key)) {
					String path = mImageManager.getImagePath(key);
					bitmap = loadFullImage(path, key, item.mUrl);
				}
				
				if (bitmap == null) {
					UIUtils.displayToast(ExhibitionActivity2.this, R.string.failed_to_show_full_image);
					return;
				}
				
				final Dialog d = new Dialog(ExhibitionActivity2.this, android.R.style.Theme_NoTitleBar);
				d.setCancelable(true);
				d.setCanceledOnTouchOutside(true);
				d.setContentView(R.layout.full_image);

				ImageViewTouch image = (ImageViewTouch) d.findViewById(R.id.full_image);
				image.setImageBitmapReset(bitmap, 0, true);
				
				Logger.v(TAG, "full image " + bitmap.getWidth() + " " + bitmap.getHeight());
				image.setMyOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						d.dismiss();
					}

				});

				d.show();
			}
		}
		
		public View.OnClickListener mFullScreenListener = new View.OnClickListener () {

			@Override
			public void onClick(View v) {
				switchFullScreen();
				onEvent("click_big");
			}
			
		};
		
		/**
		 * Values above 100 are capped, and every view whose fileName matches gets the new
		 * progress.
		 */
		public void processProgress(int progress, String fileName) {
			if (progress > 100)
				progress = 100;
			
			Iterator<View> iter = mAllViews.iterator();
			
			while (iter.hasNext()) {
				View view = iter.next();
				if (view != null) {
					Object o = view.getTag();
					if (o != null && o instanceof ViewHolder) {
						ViewHolder holder = (ViewHolder) o;

						if (fileName.equals(holder.fileName)) {
							holder.mProgressBar.setProgress(progress);
						}
					}
				}
			}
		}
		
		/**
		 * Queries more data when the position is within the last five items; with 30 items,
		 * positions 25 to 29 trigger it. Then, for the two following pictures (position+2 first,
		 * then position+1), it skips any that are out of range, already cached or queued for
		 * decoding outside GIF mode, or already bound to a view. The rest are loaded with a null
		 * target, which only fills the disk, because onLoaded finds no view for them.
		 */
		protected void buffer(int position) {
			
			if (mHasMore && position > mData.size() - 6 && !mIsLoading) {
				queryData();
			}
			
			for (int i = position + 2; i > position; i --) {
				
				if (mData.size() <= i)
					continue;
				
				Picture p = mData.get(i).mItem;
				final String url = p.mUrl;
				final String key = DigestUtils.md5Hex (url);
				
				if (key == null)
					continue;
				
				if (!mIsGif && (mCache.get(key) != null || mDecodeLoader.isInQueue(key)))
					continue;
				
				//try to find view in screen
				boolean found = false;
				Iterator<View> iter = mAllViews.iterator();

				while (iter.hasNext()) {
					View view = iter.next();
					ViewHolder holder = (ViewHolder) view.getTag();

					Object tag = holder.image.getTag();
					if (tag != null && key.equals(tag)) {
						found = true;
						break;
					}

				}

				if (found)
					continue;
				
				//try to buffer 
				mLoader.loadData(key, url, null, null);
			}
			
		}
		
		/**
		 * Returns the stored path if the image is already on disk; otherwise downloads it into the
		 * image manager's directory and file name. Any exception is logged and gives null.
		 */
		String loadLocalOrRemote (String key, String url) {
			
			try {
				if (mImageManager.isImageDownloaded(key)) {
					return mImageManager.getImagePath(key);
				}
				
				String dir = mImageManager.getImageDir(key);
				String name = mImageManager.getImageName(key);
				
				// Downloads larger than MAX_IMAGE_SIZE (10 MiB) are not accepted.
				boolean downloaded = NetworkUtils.downloadFile(BaseAppData.MAX_IMAGE_SIZE, url, dir, name, ExhibitionActivity2.this, mTaskInfo);
				
				if (!downloaded) {
					return null;
				}
				
				// After a successful download the file is checked again, and null is returned if
				// the image manager still does not see it.
				if (mImageManager.isImageDownloaded(key)) {
					return mImageManager.getImagePath(key);
				}
			}
			catch (Exception e) {
				Logger.d(TAG, "loadLocalOrRemote exception: " + e);
			}
			
			return null;
		}
		
		/**
		 * A bitmap is scaled down to the screen width when it is more than 150 px wider, or wider
		 * at all and taller than 4000 px. For example, on a 720 px screen a 1080x1620 bitmap
		 * becomes 720x1080, since 720*1620/1080 = 1080. It is then recompressed to JPEG 80 and
		 * decoded purgeable at RGB_565.
		 */
		Bitmap loadBitmap (String path) {
			
			try {
				Bitmap raw = BitmapUtils.getBitmapFromSD(path, mScreenWidth);
				if (raw == null)
					return null;
				
				int w0 = mScreenWidth;
				
				Bitmap bitmap = raw;
				
				int w2 = bitmap.getWidth();
				int h2 = bitmap.getHeight();
				
				if (w2 > w0 + 150 || (w2 > w0 && h2 > 4000)) {
					//scale down to w0
					int h0 = (int) (1.0f * w0 * h2 / w2);
					bitmap = Bitmap.createScaledBitmap(raw, w0, h0, true);
					
					raw.recycle();
					
					if (bitmap == null)
						return null;
				}
				
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
				bitmap.recycle();
				
				byte[] data = os.toByteArray();
				os.close();
				
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inPurgeable = true;
				opts.inPreferredConfig = Bitmap.Config.RGB_565;

	            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
	            	            
	            return bitmap;
			}
			catch (Throwable e) {
				
				Logger.w(TAG, "failed to load bitmap " + path);
				return null;
				
			}
		}
		

		// decodes downloaded files into bitmaps
		AsyncLoader.LoaderProxy <String, String, String, View, Bitmap> mDecodeProxy = new AsyncLoader.LoaderProxy <String, String, String, View, Bitmap>() {


			// Runs on the decode loader's thread; fileName is the local path produced by the
			// download stage.
			@Override
			public Bitmap doInBackground(String key,  String url, String fileName) {
				
				return loadBitmap(fileName);
				
			}

			@Override
			public void onLoaded(String key, String url, String fileName, View v, Bitmap data) {
				onBitmapLoaded(key, v, data);
			}

			
		};
		
		/**
		 * A result is dropped when no view carries the key anymore, so prefetched or scrolled-away
		 * pictures stay on disk and are not decoded. In GIF mode the path goes straight to the GIF
		 * view; otherwise a null path shows the retry panel and a real path is queued for
		 * decoding.
		 */
		@Override
		public void onLoaded(final String key, final String url, final Void v, final View target, final String filePath) {

			//search in all views for key
			boolean found = false;
			Iterator<View> iter = mAllViews.iterator();
			
			while (iter.hasNext()) {
				View view = iter.next();
				ViewHolder holder = (ViewHolder) view.getTag();
				
				Object tag = holder.image.getTag();
				if (tag != null && key.equals(tag)) {
					found = true;
					break;
				}
			}
			
			if (!found)
				return;
			
			if (mIsGif) {
				onGifFileDownloaded(key, filePath, target);
			}
			else {
				if (filePath == null) 
					onBitmapLoaded (key, target, null);
				else{
					//decode bitmap
					mDecodeLoader.loadData(key, url, filePath, target);
				}
			}
		}


		/**
		 * Updates every view whose tag matches the key, showing the retry panel when the bitmap is
		 * null. The bitmap is cached only if some view actually showed it, so results for pages
		 * already gone never enter the cache.
		 */
		void onBitmapLoaded(String key, View o, Bitmap bitmap) {

			boolean found = false;
			Iterator<View> iter = mAllViews.iterator();
			
			while (iter.hasNext()){
				View view = iter.next();
				ViewHolder holder = (ViewHolder) view.getTag();
				
				Object tag = holder.image.getTag();
				if (tag != null && key.equals(tag)) {
					found = true;
				}
				else
					continue;
				
				holder.mProgressLayout.setVisibility(View.GONE);
				if (bitmap == null) {
					holder.retryContainer.setVisibility(View.VISIBLE);
					holder.imageContainer.setVisibility(View.GONE);
				}
				else {
					holder.retryContainer.setVisibility(View.GONE);
					holder.imageContainer.setVisibility(View.VISIBLE);
					holder.image.setImageBitmap(bitmap);
					
				}
			}
			
			if (bitmap != null && found) {
				
				mCache.put(key, bitmap);
			}
		}
		
		
		/**
		 * Matches on the image tag, which bindView sets to the same key as the GIF view's tag. On
		 * success the progress panel stays up until GifProgressListener reports the parse result.
		 */
		void onGifFileDownloaded(String key, String path, View v) {

			Iterator<View> iter = mAllViews.iterator();
			
			while (iter.hasNext()) {
				View view = iter.next();
				ViewHolder holder = (ViewHolder) view.getTag();
				
				Object tag = holder.image.getTag();
				
				if (tag != null && key.equals(tag)) {
					
					if (path == null) {
						holder.mProgressLayout.setVisibility(View.GONE);
						holder.retryContainer.setVisibility(View.VISIBLE);
						holder.imageContainer.setVisibility(View.GONE);
					}
					else {
						
						holder.retryContainer.setVisibility(View.GONE);
						
						holder.mGifView.setFilePath(path);
					}
				}
			}
		}
		

		/**
		 * Resumes the GIF on the selected page and pauses all others. Both calls are posted
		 * through each GIF view instead of being made directly.
		 */
		void handlePageChange(int index) {
			
			if (!mIsGif)
				return;
			
			//resume the selected gif, pause the others
			
			Iterator<View> iter = mAllViews.iterator();
			
			while (iter.hasNext()) {
				View view = iter.next();
				ViewHolder holder = (ViewHolder) view.getTag();
				
				final FileOnlyGifView gifView = holder.mGifView;
				
				if (gifView != null ) {
					if (holder.pos == index) {
						if (FileOnlyGifDecoder.mPauseDebug)
							Log.e("SlideTo", "" + gifView.mId);
						
						gifView.post(new Runnable() {
							@Override
							public void run() {
								gifView.resume();
							}
						});
					}
					else {
						gifView.post(new Runnable() {
							@Override
							public void run() {
								gifView.pause();
							}
						});
					}
				}
			}
		}
		
		void pauseAllGif() {
			
			Iterator<View> iter = mAllViews.iterator();
			
			while (iter.hasNext()) {
				View view = iter.next();
				ViewHolder holder = (ViewHolder) view.getTag();
				
				final FileOnlyGifView gifView = holder.mGifView;
				
				if (gifView != null ) {
					gifView.post(new Runnable() {
						@Override
						public void run() {
							gifView.pause();
						}
					});
				}
			}
		}
		
		void resumeCurrentGif() {
			
			Iterator<View> iter = mAllViews.iterator();
			
			while (iter.hasNext()) {
				View view = iter.next();
				ViewHolder holder = (ViewHolder) view.getTag();
				
				final FileOnlyGifView gifView = holder.mGifView;
				
				if (gifView != null && holder.pos == mIndex) {
					gifView.post(new Runnable() {
						@Override
						public void run() {
							gifView.resume();
						}
					});
				}
			}
		}
		
		void stopAllGif () {

			Iterator<View> iter = mAllViews.iterator();

			while (iter.hasNext()) {
				View view = iter.next();
				ViewHolder holder = (ViewHolder) view.getTag();

				FileOnlyGifView gifView = holder.mGifView;

				if (gifView != null) {
					gifView.stop();
				}
			}
		}
		
		/**
		 * Reports the parse result of one page's GIF and posts every view change through the GIF
		 * view. Failure shows retry; success shows the image and starts playback only if this page
		 * is selected when parsing finishes.
		 */
		class GifProgressListener implements FileOnlyGifView.OnGifParsedListener {

			ViewHolder holder;
			
			GifProgressListener (ViewHolder holder) {
				this.holder = holder;
			}
			@Override
			public void onGifParsed(boolean successful) {
				
				if (successful == false) {
					
					holder.mGifView.post(new Runnable() {
					
						@Override
						public void run() {
							holder.mProgressLayout.setVisibility(View.GONE);
							holder.retryContainer.setVisibility(View.VISIBLE);
							holder.imageContainer.setVisibility(View.GONE);
							
						}
					});
					
				}
				else {
					
					holder.mGifView.post(new Runnable() {
						
						@Override
						public void run() {
							holder.mProgressLayout.setVisibility(View.GONE);
							holder.retryContainer.setVisibility(View.GONE);
							holder.imageContainer.setVisibility(View.VISIBLE);
							
						}
					});
					
					//start this one if it is on the current page
					if (holder.pos == mIndex) {
						
						holder.mGifView.post(new Runnable() {
							
							@Override
							public void run() {
								
								holder.mGifView.resume();
								
							}
						});
					}
					
				}
			}
			
			
		}
		
		/**
		 * Clears the cache and stops both loaders; GIF views are stopped only in GIF mode.
		 */
		@Override
		public void onDestroy() {
			mCache.clear();
			mLoader.stop();
			mDecodeLoader.stop();
			if (mIsGif)
				stopAllGif();
		}

		/**
		 * Resets the static id counters of FileOnlyGifView and FileOnlyGifDecoder, empties the
		 * bitmap cache and pauses both loaders. In GIF mode it also pauses playback.
		 */
		@Override
		public void onStop() {
			FileOnlyGifView.ID_INDEX = 0;
			FileOnlyGifDecoder.ID_INDEX = 0;
			mCache.clear();
			mLoader.pause();
			mDecodeLoader.pause();
			
			if (mIsGif)
				pauseAllGif();
		}

		@Override
		public void onPause() {

		}

		@Override
		public void onResume() {
			// Resuming the loaders lets queued downloads and decodes go on, and in GIF mode only
			// the page at mIndex starts playing again.
			mLoader.resume();
			mDecodeLoader.resume();
			
			if (mIsGif)
				resumeCurrentGif();
		}
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

	}

	
	/**
	 * Always clears mIsLoading. An empty result turns paging off. Otherwise only the items
	 * getCleanList returns against the current list are appended, followed by pickCover and
	 * refresh. A failed query leaves mHasMore as it was, so a later buffer call can try again.
	 */
	@Override
	public void onDataReceived(boolean successful, GalleryQueryObj query) {
		mIsLoading = false;
		if (successful) {
			
			mHasMore = true;
			
			List<PictureRef> data = mAppData.getPictureData(query.mData);
			
			if (data.size() == 0 ) {
				mHasMore = false;
			}
			else {
				
				if (data.size() == 0 )
					mHasMore = false;
				
				List<PictureRef> cleanData = mAppData.getCleanList(mData, data);
				
				if (cleanData != null && cleanData.size() > 0) {
					mData.addAll(cleanData);
					mAppData.pickCover(mTag);
					refresh();
				}
				
			}
			
		}
	}

	/**
	 * Progress is packed into a Bundle and sent to mProgressHandler, so the adapter's view updates
	 * run on the thread that owns that handler and not on the caller's thread.
	 */
	@Override
	public void publishProgress(int progress, String fileName) {
		Message msg = mProgressHandler.obtainMessage();
		Bundle data = new Bundle ();
		data.putString(BUNDLE_NAME, fileName);
		data.putInt(BUNDLE_PROGRESS, progress);
		msg.setData(data);
		mProgressHandler.sendMessage(msg);
	}
	
	/**
	 * The handler is created during activity construction, so it is bound to that thread's looper.
	 */
	private Handler mProgressHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final Bundle bundle = msg.getData();
			final String name = bundle.getString(BUNDLE_NAME);
			final int progress = bundle.getInt(BUNDLE_PROGRESS);
			
			mImageAdapter.processProgress(progress, name);
		}
		
	};
	
	
	public static String BUNDLE_NAME = "name";
	public static String BUNDLE_PROGRESS = "progress";
	
	/**
	 * After the adapter is notified, the index is checked again against the possibly larger list
	 * before the pager moves to it and the favor icon is updated.
	 */
	void refresh() {
		mImageAdapter.notifyDataSetChanged();
		
		if ( mIndex < 0 || mIndex >= mData.size() )
			mIndex = 0;
		
		mPager.setCurrentItem(mIndex);	
		setFavorStatus(mIndex);
	}

	/**
	 * The share dialog opens only when mIndex points at a real picture, since its send button
	 * shares the picture at mIndex.
	 */
	@Override
	protected void handleShare() {
		
		if (mData != null && mIndex >= 0 && mIndex < mData.size() ) {
			mDialog.show();
			AsyncMobClickTask.onEvent(this, "xiangping", "share_button");
		}
		
	}
}
