/*
 * Holds one feedback message as parsed by FeedbackThread; pubdate is epoch seconds as a string,
 * and type 0 puts the bubble on the right.
 */
package com.ss.android.newmedia.feedback;

import android.os.Parcel;
import android.os.Parcelable;

public class FeedbackItem implements Parcelable {

    public String id = null;
    
    public String appkey = null;
    
    public String uuid = null;
    
    public String content = null;
    
    public String pubdate = null;
    
    public int type = 0;
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    }
}
