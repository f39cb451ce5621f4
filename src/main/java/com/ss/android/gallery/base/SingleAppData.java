/*
 * Supplies AppData with a category fixed at construction, returned unchanged by getCategory, for a
 * gallery with a single category.
 */
package com.ss.android.gallery.base;

import com.ss.android.common.AppContext;

/**
 * App data of a gallery with one category, such as "car".
 */
public class SingleAppData extends AppData {
    private final String mCategory;

    public SingleAppData(AppContext ctx, String downloadDir, String category) {
        super(ctx, downloadDir);
        mCategory = category;
    }

    @Override
    public String getCategory() {
        return mCategory;
    }
}
