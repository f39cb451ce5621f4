/*
 * Mutable holder. Its identity and resource ids are fixed at construction, while the selection and
 * login fields are changed freely afterwards.
 */
package com.ss.android.sdk.data;

/**
 * One share platform: its name as the service knows it, icon and display name resources, and the
 * user's selection and login state for it.
 */
public class PlatformItem {
    public final String mName;
    public final int mResource;
    public final int mVerbose;

    public boolean mSelected;
    public boolean mLogin;
    public long mExpire;
    public String mNickname;
    public String mAvatar;

    /**
     * Only the three final fields are set. mSelected and mLogin start false, mExpire starts at 0,
     * and the strings start null.
     */
    public PlatformItem(String name, int iconRes, int verboseRes) {
        mName = name;
        mResource = iconRes;
        mVerbose = verboseRes;
    }
}
