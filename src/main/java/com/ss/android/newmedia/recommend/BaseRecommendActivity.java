/*
 * Hosts a single recommendation fragment on a screen with no title bar. onCreate inflates the
 * layout and then calls init. init makes the optional back button finish the activity and attaches
 * the fragment that the subclass returns from getRecommendFragment, under a fixed tag.
 */
package com.ss.android.newmedia.recommend;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;

import com.ss.android.common.app.AbsFragmentActivity;
import com.ss.android.newmedia.R;

public abstract class BaseRecommendActivity extends AbsFragmentActivity {

    public static final String BUNDLE_APP_NAME = "app_name";
    public static final String BUNDLE_BANNER_DEFAULT_NAME = "banner_default_name";
    public static final String BUNDLE_BANNER_DEFAULT_PACKAGE = "banner_default_package";
    public static final String BUNDLE_BANNER_DEFAULT_URL = "banner_default_url";
    public static final String BUNDLE_SCREEN_TYPE = "screen_type";
    public static final String BUNDLE_TAG = "tag";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This has to run before setContentView, because a window feature can no longer be
        // requested once the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.recommend_activity);
        init();
    }

    protected void init() {
        View backView = findViewById(R.id.back);
        if (backView != null)
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        // Looking the fragment up by tag first means a fragment restored after the activity is
        // recreated does not get a duplicate added next to it. getRecommendFragment is called only
        // when no fragment is found.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("recommand_fragment");
        if (fragment == null) {
            fragment = getRecommendFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, fragment, "recommand_fragment");
            transaction.commit();
        }
    }

    protected abstract BaseRecommendFragment getRecommendFragment();
}
