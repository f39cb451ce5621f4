/*
 * Shows the splash layout without a title bar, then after SPLASH_TIME milliseconds opens the
 * screen a subclass returns from getMainIntent and finishes itself. The start is posted on a
 * handler owned by this activity and removed in onDestroy, so leaving the splash early opens
 * nothing.
 */
package com.ss.android.gallery.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.ss.android.gallery.base.R;

/**
 * Shows the splash screen for a moment, then starts the app's main screen and closes.
 */
public abstract class BaseSplashActivity extends Activity {
    /**
     * In milliseconds, so the splash stays for 1.5 seconds.
     */
    static final long SPLASH_TIME = 1500;

    private final Handler mHandler = new Handler();

    private final Runnable mStartTask = new Runnable() {
        @Override
        public void run() {
            startActivity(getMainIntent());
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash_activity);
        mHandler.postDelayed(mStartTask, SPLASH_TIME);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mStartTask);
    }

    protected abstract Intent getMainIntent();
}
