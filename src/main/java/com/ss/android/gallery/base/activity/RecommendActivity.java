/*
 * Gives the recommend screen a BaseRecommendFragment whose arguments are this activity's intent
 * extras as they are, so what the starter put there reaches the list.
 */
package com.ss.android.gallery.base.activity;

import com.ss.android.newmedia.recommend.BaseRecommendActivity;
import com.ss.android.newmedia.recommend.BaseRecommendFragment;

/**
 * The recommended apps screen; its list reads the extras the main screen put.
 */
public class RecommendActivity extends BaseRecommendActivity {
    @Override
    protected BaseRecommendFragment getRecommendFragment() {
        BaseRecommendFragment fragment = new BaseRecommendFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
