/*
 * Shows one tag in a bar of tabs, taken in child order. Selecting a tab marks it and replaces the
 * content with a new FlowFragment built from the activity's extras. Tab 0 is the recent list and
 * uses "url_header". Tab i from 1 up is a hot list using "hot_url_header" and the hot type at
 * getHotTypes()[i - 1], so the bar can hold at most one tab more than that array has entries.
 * Subclasses change only the hot types and the GIF flag.
 */
package com.ss.android.gallery.base.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.ss.android.common.app.AbsFragmentActivity;
import com.ss.android.gallery.base.R;

/**
 * One tag's pictures (extras "title", "tag", "url_header", "hot_url_header") in four tabs: the
 * recent list (list type 1) and the hot lists of the week, the month and all time (list type 2).
 */
public class TabedTagActivity extends AbsFragmentActivity {
    private ViewGroup mTabBar;
    private Bundle mExtras;

    /** The hot types of the week, month and all-time tabs. */
    protected int[] getHotTypes() {
        // Indexed by tab minus one, e.g. the month tab (tab 2) reads index 1 and gets hot type 3.
        return new int[] { 2, 3, 1 };
    }

    protected boolean isGif() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tabed_tag_activity);
        // The extras are required; without them the title lookup on the next line fails.
        mExtras = getIntent().getExtras();
        ((TextView) findViewById(R.id.title)).setText(mExtras.getString("title"));
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTabBar = (ViewGroup) findViewById(R.id.tab_bar);
        for (int i = 0; i < mTabBar.getChildCount(); i++) {
            // A per-iteration copy so each listener keeps its own tab index.
            final int index = i;
            mTabBar.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(index);
                }
            });
        }
        // The recent tab is shown on start.
        selectTab(0);
    }

    void selectTab(int index) {
        for (int i = 0; i < mTabBar.getChildCount(); i++) {
            mTabBar.getChildAt(i).setSelected(i == index);
        }
        Bundle args = new Bundle();
        args.putString("title", mExtras.getString("title"));
        args.putString("tag", mExtras.getString("tag"));
        args.putBoolean("is_gif", isGif());
        if (index == 0) {
            args.putInt("list_type", 1);
            args.putString("url_header", mExtras.getString("url_header"));
        } else {
            args.putInt("list_type", 2);
            args.putInt("hot_type", getHotTypes()[index - 1]);
            args.putString("url_header", mExtras.getString("hot_url_header"));
        }
        Fragment fragment = new FlowFragment();
        fragment.setArguments(args);
        // replace drops the previous tab's list, and every tab click builds a fresh fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.realtabcontent, fragment).commit();
    }
}
