/*
 * Configures the car gallery app. The constructor passes the app name, SDK id and feedback key to
 * BaseApplication. getAppData supplies a SingleAppData built with "car" and a download directory
 * taken from the app name.
 */
package com.ss.android.gallery.car;

import com.ss.android.gallery.base.BaseApplication;
import com.ss.android.gallery.base.SingleAppData;

public class GalleryApplication extends BaseApplication {
    public static final String APP_NAME = "car_gallery";
    public static final String SDK_APP_ID = "YOUR_SDK_APP_ID";
    public static final String FEEDBACK_APPKEY = "YOUR_FEEDBACK_APPKEY";
    public static final String BANNER_DEFAULT_NAME = "funny";
    public static final String BANNER_DEFAULT_PACKAGE = "com.ss.android.gallery.funny";
    public static final String BANNER_DEFAULT_URL = "http://downloads.example/funny.apk";
    
    /**
     * Evaluates to "/car_gallery".
     */
    static final String DOWNLOAD_DIR = "/" + APP_NAME;

    public GalleryApplication() {
        super(APP_NAME, SDK_APP_ID, FEEDBACK_APPKEY);
    }

    @Override
    protected SingleAppData getAppData() {
        return new SingleAppData(this, DOWNLOAD_DIR, "car");
    }
}
