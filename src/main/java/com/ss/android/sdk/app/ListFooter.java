/*
 * Controls a list footer view made of a loading indicator, a text line and a retry button.
 * showLoading shows the indicator and hides retry. Each error method sets its message and then
 * calls showRetry, which hides the indicator and shows the button. A retry click is passed to the
 * subclass's onRetryClick.
 */
package com.ss.android.sdk.app;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ss.android.newmedia.R;

public abstract class ListFooter {
    private View mView;
    private View mLoadingView;
    private TextView mText;
    private Button mRetry;

    /**
     * The view must contain ss_loading, ss_text and ss_retry; a missing retry button fails at
     * setOnClickListener.
     */
    public ListFooter(View view) {
        mView = view;
        
        mLoadingView = mView.findViewById(R.id.ss_loading);
        mText = (TextView) mView.findViewById(R.id.ss_text);
        mRetry = (Button) mView.findViewById(R.id.ss_retry);
        mRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRetryClick();
            }
        });
    }
    
    public void hide() {
        mView.setVisibility(View.GONE);
    }
    
    /**
     * Also makes the footer visible again after hide().
     */
    public void showLoading() {
        mView.setVisibility(View.VISIBLE);
        
        mLoadingView.setVisibility(View.VISIBLE);
        mRetry.setVisibility(View.GONE);
        mText.setText(R.string.ss_loading);
    }

    public void showNoConnection() {
        mText.setText(R.string.ss_error_no_connections);
        showRetry();
    }

    public void showNetworkError() {
        mText.setText(R.string.ss_error_network_error);
        showRetry();
    }

    public void showNetworkTimeout() {
        mText.setText(R.string.ss_error_network_timeout);
        showRetry();
    }

    public void showError() {
        mText.setText(R.string.ss_error_unknown);
        showRetry();
    }

    /**
     * Makes the whole footer visible, so an error shows even if the footer was hidden.
     */
    private void showRetry() {
        mView.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.GONE);
        mRetry.setVisibility(View.VISIBLE);
    }

    protected abstract void onRetryClick();

}
