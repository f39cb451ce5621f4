/*
 * Public mutable fields describing an action result; nothing here computes them.
 */
package com.ss.android.sdk.data;

public class ActionData {
    public String mKey;

    public int mNewCount;

    public boolean mSuccess;

    public String mExistAction;

    public String mAction;
}
