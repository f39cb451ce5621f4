/*
 * Opens the recommend screen from the main tabs. showRecommend puts the app name, the inherited
 * screen type and the default banner name, package and URL into a Bundle under fixed string keys.
 * It then starts RecommendActivity with an Intent carrying those extras.
 */
package com.ss.android.gallery.car.activity;

import android.content.Intent;
import android.os.Bundle;

import com.ss.android.gallery.base.activity.MainTabActivity;
import com.ss.android.gallery.base.activity.RecommendActivity;
import com.ss.android.gallery.car.GalleryApplication;

public class MainActivity extends MainTabActivity {
    @Override
    public void showRecommend() {
        Intent intent = new Intent(MainActivity.this, RecommendActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("tag", "recommend");
        bundle.putString("app_name", GalleryApplication.APP_NAME);
        bundle.putString("screen_type", mScreenType);
        bundle.putString("banner_default_name", GalleryApplication.BANNER_DEFAULT_NAME);
        bundle.putString("banner_default_package", GalleryApplication.BANNER_DEFAULT_PACKAGE);
        bundle.putString("banner_default_url", GalleryApplication.BANNER_DEFAULT_URL);
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
