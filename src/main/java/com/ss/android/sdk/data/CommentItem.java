/*
 * Public-field record of one comment: ids, platform, content, time, author name, avatar.
 */
package com.ss.android.sdk.data;

public class CommentItem {
    public long mId;

    public String mPlatform;

    public long mOriginId;

    public String mContent;

    public long mPushlishTime;

    public String mUserName;

    public String mAvatar;
}
