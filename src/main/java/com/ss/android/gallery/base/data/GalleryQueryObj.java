/*
 * Carries one list request's parameters, fixed at construction, plus fields the query thread fills
 * in: total, returned pictures and error code. mQueryType tells GalleryListFragment whether to
 * replace or append.
 */
package com.ss.android.gallery.base.data;

import java.util.List;

/**
 * One list request and, once GalleryQueryThread has run it, its answer.
 */
public class GalleryQueryObj {
    /** 0 appends a further page, 1 replaces the list with the newest page. */
    public static final int QUERY_MORE = 0;
    public static final int QUERY_REFRESH = 1;

    public final int mQueryType;
    public final String mUrlHeader;
    public final String mTag;
    public final String mLanguage;
    public final long mMinRank;
    public final long mMaxRank;
    public final int mOffset;
    public final int mCount;
    public final int mListType;
    public final int mHotType;
    public final int mGif;

    /**
     * Filled after construction; the list screen reads mData on success and mError on failure.
     */
    public int mTotal;
    public List<Picture> mData;
    public int mError;

    public GalleryQueryObj(int queryType, String urlHeader, String tag, String language, long minRank,
            long maxRank, int offset, int count, int listType, int hotType, int gif) {
        mQueryType = queryType;
        mUrlHeader = urlHeader;
        mTag = tag;
        mLanguage = language;
        mMinRank = minRank;
        mMaxRank = maxRank;
        mOffset = offset;
        mCount = count;
        mListType = listType;
        mHotType = hotType;
        mGif = gif;
    }
}
