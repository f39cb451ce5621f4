/*
 * Tells BaseSplashActivity which main screen to use: getMainIntent returns an Intent for
 * MainActivity.
 */
package com.ss.android.gallery.car.activity;

import android.content.Intent;

import com.ss.android.gallery.base.activity.BaseSplashActivity;

public class SplashActivity extends BaseSplashActivity {

    @Override
    protected Intent getMainIntent() {
        return new Intent(this, MainActivity.class);
    }
}
