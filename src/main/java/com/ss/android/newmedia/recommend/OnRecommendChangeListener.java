/*
 * Single-method callback that is passed one boolean, hasNewRecommend.
 */
package com.ss.android.newmedia.recommend;

public interface OnRecommendChangeListener {
    public void onRecommendStatusChanged(boolean hasNewRecommend);
}
