/*
 * Plain holder of one item's counters, the current user's flags and the item's comments.
 */
package com.ss.android.sdk.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts, the user's own actions and the latest comments of one item, as item_summary answers.
 */
public class ItemSummary {
    public int mCommentCount;
    public int mDiggCount;
    public int mBuryCount;
    public int mFavoriteCount;

    public boolean mFlagDigg;
    public boolean mFlagBury;
    public boolean mFlagFavorite;

    /**
     * Final and created empty, so it is never null; readers of the response fill it in place.
     */
    public final List<CommentItem> mComments = new ArrayList<CommentItem>();
}
