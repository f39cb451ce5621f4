/*
 * Holds one image entry from the gallery API and serves it to the sharing SDK through ISpipeItem.
 * composeContent builds share text from the description, a localized prefix and mShareUrl, and
 * keeps it within a given length. getDefaultComment builds this once with a " // " lead and a
 * 96-character cap, then caches it in mDefaultComment. getQuickShareContent rebuilds the text on
 * every call with a 140-character cap.
 */
package com.ss.android.gallery.base.data;

import android.content.Context;

import com.ss.android.common.util.StringUtils;
import com.ss.android.gallery.base.R;
import com.ss.android.sdk.ISpipeItem;
import com.ss.android.sdk.SpipeCore;

import java.lang.ref.WeakReference;

public class Picture implements ISpipeItem {
    public long mId;
    public int mWidth;
    public int mHeight;
    public int mImageWidth;
    public int mImageHeight;
    public String mUrl;
    public String mMiddle;
    public String mThumbnail;
    public String mDesc;
    public String mTag;
    public String mShareUrl;
    public long mRank;
    public long mTimeStamp;
    public int mDiggCount;
    public boolean mFlagDigg;
    public int mBuryCount;
    public boolean mFlagBury;
    public int mFavoriteCount;
    public int mCommentCount;
    public boolean mIsFavored;
    public long mFavorTimeStamp;
    public boolean mGifMark;
    public String mDefaultComment;
    /**
     * Held weakly, so the key can be cleared by garbage collection, and getKey then returns null
     * just as when no reference was set.
     */
    public WeakReference<String> mRefKey;
    
    /** 消息的key */
    public String getKey(){
        return (mRefKey == null) ?  null : mRefKey.get();
    }
    
    public String getThumbnail() {
        // The tag match ignores case, and a null mTag falls through to the middle image.
        if ("gif".equalsIgnoreCase(mTag)) {
            return mThumbnail; // giflist列表，使用thumbnail
        } else {
            return mMiddle; // 其他图集列表，都使用middle
        }
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public String getTag() {
        return mTag;
    }

    @Override
    public String getDataUrl() {
        return mUrl;
    }

    @Override
    public String getDataTitle() {
        return mDesc;
    }

    @Override
    public SpipeCore.ItemType getItemType() {
        return SpipeCore.ItemType.IMAGE;
    }

    @Override
    public String getDefaultComment(Context context) {
        String comment = mDefaultComment;
        // An empty cached comment counts as missing and is rebuilt. The " // " lead is not counted
        // in the 96 limit, so the result can reach 100 characters.
        if (comment == null || comment.length() <= 0) {
            // 生成分享内容
            StringBuilder content = new StringBuilder(" // ");
            composeContent(context, content, 96);
            comment = content.toString();
            mDefaultComment = comment;
        }
        return comment;
    }

    @Override
    public String getQuickShareContent(Context context) {
        // 生成分享内容
        StringBuilder content = new StringBuilder();
        composeContent(context, content, 140);
        return content.toString();
    }
    /**
     * 生成分享内容：标题加结尾部分（前缀和分享链接），总长度不超过len
     */
    private void composeContent(Context context, StringBuilder stringBuilder, int len) {
        String title = mDesc;
        if (title == null) {
            title = "";
        }
        String extra = context.getString(R.string.default_comment_prefix);
        StringBuilder appended = new StringBuilder();
        if (!StringUtils.isEmpty(extra)) {
            appended.append(" ").append(extra);
        }
        if (!StringUtils.isEmpty(mShareUrl)) {
            appended.append(" ").append(mShareUrl);
        }
        String end = appended.toString();
        int totalLength = title.length() + end.length();
        if (totalLength <= len) {
            stringBuilder.append(title).append(end);
            return;
        }
        // 标题可用的长度
        int titleLength = len - end.length();

        // 完全没法拼标题，也要拼结尾部分
        if (titleLength <= 0) {
            // Here the prefix and URL alone exceed len, so they are cut to exactly len characters,
            // which can truncate the share URL.
            stringBuilder.append(end.substring(0, len));
            return;
        }

        // 标题剩余少于三个字或没有标题，直接拼结尾部分
        if (titleLength < 3 || title.length() == 0) {
            stringBuilder.append(end);
            return;
        }

        // Reserves one character for the "…" appended after a cut title.
        titleLength--;
        if (titleLength < title.length()) {
            stringBuilder.append(title.substring(0, titleLength)).append("…");
        } else {
            stringBuilder.append(title);
        }
        stringBuilder.append(end);
    }
}
