/*
 * Builds the main screen around one FlowFragment showing the feed (list type 4) of AppData's
 * category. The fragment is added once under FRAGMENT_TAG and found again by that tag when the
 * activity is recreated. Tapping the title scrolls that list to the top. The recommend and
 * feedback buttons carry "new" markers, switched on by AppData's recommend listener and by the
 * feedback check. The activity registers as recommend listener in onCreate and unregisters in
 * onDestroy.
 */
package com.ss.android.gallery.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;

import com.ss.android.common.app.AbsFragmentActivity;
import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.BaseApplication;
import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.thread.GalleryQueryThread;
import com.ss.android.newmedia.feedback.FeedbackActivity;
import com.ss.android.newmedia.recommend.BaseRecommendFragment;
import com.ss.android.newmedia.recommend.OnRecommendChangeListener;
import com.ss.android.sdk.activity.AboutActivity;
import com.ss.android.sdk.activity.AccountActivity;

/**
 * The main screen: the feed of the app's category in a waterfall list, and the buttons that reach
 * the recommended apps, feedback (marked when there are new replies), accounts and about.
 */
public abstract class MainTabActivity extends AbsFragmentActivity implements OnRecommendChangeListener {
    static final String FRAGMENT_TAG = "flow";

    /** The screen's density bucket, which the recommended apps list hands to its server. */
    protected String mScreenType;
    private View mRecommendNew;
    private View mFeedbackNew;

    public abstract void showRecommend();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.flow_activity);

        int dpi = getResources().getDisplayMetrics().densityDpi;
        // Buckets by density: 160 dpi or less is "mdpi", up to 240 is "hdpi" (so 213 gives
        // "hdpi"), anything above, such as 320 or 480, is "xhdpi".
        mScreenType = dpi <= DisplayMetrics.DENSITY_MEDIUM ? "mdpi"
                : dpi <= DisplayMetrics.DENSITY_HIGH ? "hdpi" : "xhdpi";

        AppData appData = AppData.inst();
        // After recreation the fragment manager restores the fragment under its tag, so this
        // lookup keeps a second list from being added.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            Bundle args = new Bundle();
            args.putString("tag", appData.getCategory());
            args.putInt("list_type", 4);
            args.putString("url_header", GalleryQueryThread.getFeedUrl());
            fragment = new FlowFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment, FRAGMENT_TAG).commit();
        }
        // Kept final so the title click can reach the list.
        final GalleryListFragment list = (GalleryListFragment) fragment;
        findViewById(R.id.title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                list.scrollToTop();
            }
        });

        mRecommendNew = findViewById(R.id.recommend_new);
        // The marker starts from the current state before subscribing; later changes arrive
        // through onRecommendStatusChanged.
        onRecommendStatusChanged(appData.hasNewRecommend());
        appData.addRecommendListener(this);
        // Asks for new recommendations with the app name and the density bucket.
        BaseRecommendFragment.checkNewRecommend(appData.getAppContext().getAppName(), mScreenType);
        findViewById(R.id.recommend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRecommend();
            }
        });

        final String appKey = ((BaseApplication) getApplication()).getFeedbackAppKey();
        mFeedbackNew = findViewById(R.id.indicator_new);
        findViewById(R.id.feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The marker is hidden as soon as feedback is opened.
                mFeedbackNew.setVisibility(View.GONE);
                Intent intent = new Intent(MainTabActivity.this, FeedbackActivity.class);
                intent.putExtra(FeedbackActivity.KEY_APPKEY, appKey);
                startActivity(intent);
            }
        });
        // The callback shows the marker when there are feedback replies to see.
        FeedbackActivity.needNotify(this, appKey, new FeedbackActivity.FeedbackListener() {
            @Override
            public void needUpdate() {
                mFeedbackNew.setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainTabActivity.this, AccountActivity.class));
            }
        });
        findViewById(R.id.more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainTabActivity.this, AboutActivity.class));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppData.inst().removeRecommendListener(this);
    }

    @Override
    public void onRecommendStatusChanged(boolean hasNew) {
        // Uses mRecommendNew, which onCreate finds before the first call.
        mRecommendNew.setVisibility(hasNew ? View.VISIBLE : View.GONE);
    }
}
