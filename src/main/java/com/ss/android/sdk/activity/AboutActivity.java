/*
 * Shows an about screen with a fixed title and a back control that closes it.
 */
package com.ss.android.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ss.android.newmedia.R;

public class AboutActivity extends Activity {

    /**
     * String resource ids for the two options offered on this screen.
     */
    static final int[] OPTION_LIST_TEXT = {
        R.string.ss_option_use_sdk,
        R.string.ss_option_share,
    };

    static final int INDEX_USE_SDK = 0;
    static final int INDEX_FEEDBACK = 1;

    int mAppPageCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ss_about_activity);

        View back = findViewById(R.id.ss_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView tv = (TextView) findViewById(R.id.ss_title);
        tv.setText(R.string.ss_about_title);
    }
}
