// Stand-in for the outside analytics SDK (com.mobclick.android.MobclickAgent), which is not
// available here. It only logs what the app hands to it.
package com.mobclick.android;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    public static boolean mUseLocationService = true;

    private static volatile String sAppName;
    private static volatile String sVersion;

    public static void setAppName(String app, String version) {
        sAppName = app;
        sVersion = version;
    }

    public static void updateOnlineConfig(Context context) {
        Log.d(TAG, "updateOnlineConfig");
    }

    public static void onEvent(Context context, String event, String label) {
        Log.i(TAG, "event " + event + " label " + label + " app " + sAppName + " " + sVersion);
    }
}
