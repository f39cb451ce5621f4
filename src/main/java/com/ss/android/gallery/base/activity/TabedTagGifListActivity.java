/*
 * Reuses the tabbed tag screen for GIF lists, setting the GIF flag and using its own hot types.
 */
package com.ss.android.gallery.base.activity;

/**
 * The tabs of a GIF tag: the GIF hot lists use hot types 5 (week), 6 (month) and 4 (all).
 */
public class TabedTagGifListActivity extends TabedTagActivity {
    @Override
    protected int[] getHotTypes() {
        return new int[] { 5, 6, 4 };
    }

    @Override
    protected boolean isGif() {
        return true;
    }
}
