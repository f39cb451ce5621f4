/*
 * Opens an OAuth login page in a WebView and watches its navigations. The first navigation to a
 * URL starting with "snssdk" ends the activity with RESULT_OK, returning that URL under "callback"
 * and, when one was supplied, the platform name under "platform". Page progress drives a progress
 * bar that fades in and is hidden 500 ms after loading completes or fails.
 */
package com.ss.android.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ss.android.common.util.Logger;
import com.ss.android.newmedia.R;

/**
 * OAuth认证界面。
 */
public class AuthActivity extends Activity {
    WebView mWebview;
    ProgressBar mProgressBar;
    String mPlatform;
    Handler mHandler;
    Runnable mHideCallback;

    /**
     * Extra keys read from the incoming intent and written to the result.
     */
    static final String KEY_CALLBACK_URL = "callback";
    static final String KEY_PLATFORM = "platform";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHandler = new Handler();
        mHideCallback = new Runnable () {
            public void run () {
                hideProgressBar();
            }
        };

        Intent i = getIntent();
        String url = i.getDataString();
        // Only http and https data is loaded; anything else, including no data at all, closes the
        // activity before any layout is set.
        if (null == url || ! url.startsWith("http")) {
            finish();
            return;
        }

        // 从Intent中获得第三方平台的名称。
        Bundle b = i.getExtras();
        if (null != b && b.containsKey(KEY_PLATFORM))
            mPlatform = b.getString(KEY_PLATFORM);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ss_auth_activity);

        View back = findViewById(R.id.ss_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView title = (TextView) findViewById(R.id.ss_title);
        title.setText(R.string.ss_auth_title);

        mProgressBar = (ProgressBar) findViewById(R.id.ss_htmlprogessbar);

        // Accepting cookies lets session cookies set by the login page persist across its
        // redirects.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        mWebview = (WebView) findViewById(R.id.ss_webview);

        WebSettings setting = mWebview.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setSupportZoom(true);
        setting.setSupportMultipleWindows(false);
        setting.setBuiltInZoomControls(true);

        mWebview.setWebViewClient(new MyWebViewClient());
        mWebview.setWebChromeClient(new MyWebChromeClient());

        mWebview.loadUrl(url);

        Logger.d("Spipe_Auth", "url: " + url);
    }

    /**
     * Returning true stops the WebView from loading the callback URL; any other URL returns false
     * and loads normally. mPlatform is left out of the result when the intent carried none.
     */
    boolean onLoadUrl(String url) {
        if (url.startsWith("snssdk")) {
            Intent i = new Intent();
            i.putExtra(KEY_CALLBACK_URL, url);
            if (null != mPlatform)
                i.putExtra(KEY_PLATFORM, mPlatform);

            setResult(RESULT_OK, i);
            finish();
            return true;
        }

        return false;
    }

    /**
     * Any pending hide is cancelled first, so a load that starts right after a finished one keeps
     * the bar visible. The fade-in runs only when the bar was not already showing.
     */
    void updateProgress(int progress) {
        mProgressBar.setProgress(progress);
        mHandler.removeCallbacks(mHideCallback);
        if (mProgressBar.getVisibility() != View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            mProgressBar.startAnimation(anim);
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgressBar() {
        if (mProgressBar.getVisibility() == View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            mProgressBar.startAnimation(anim);
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Restarting the 500 ms timer means only the last completion or error within that window hides
     * the bar.
     */
    public void  hideDelayed() {
        mHandler.removeCallbacks(mHideCallback);
        mHandler.postDelayed(mHideCallback, 500);
    }

    class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            updateProgress(newProgress);
            if (newProgress >= 100) {
                hideDelayed();
            }
        }
    }

    /**
     * A load error only schedules hiding the bar; the activity stays open.
     */
    class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return onLoadUrl(url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            hideDelayed();
        }
    }
}
