/*
 * Application base that acts as the AppContext, giving its name, version and channel to the
 * library, and sets up the app data at start. onCreate first configures the SDK app id and files
 * directory. It then creates the app data through getAppData, registers it as the single instance,
 * hooks it into activity life cycle callbacks, and starts its init with this application.
 */
package com.ss.android.gallery.base;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.ss.android.common.AppContext;
import com.ss.android.common.app.AppHooks;
import com.ss.android.sdk.SpipeCore;
import com.ss.android.sdk.app.SpipeData;

/**
 * The gallery application: the AppContext of the app, which creates and registers its app data.
 */
public abstract class BaseApplication extends Application implements AppContext {
    private final String mAppName;
    private final String mSdkAppId;
    private final String mFeedbackAppKey;

    public BaseApplication(String appName, String sdkAppId, String feedbackAppKey) {
        mAppName = appName;
        mSdkAppId = sdkAppId;
        mFeedbackAppKey = feedbackAppKey;
    }

    protected abstract AppData getAppData();

    @Override
    public void onCreate() {
        super.onCreate();
        SpipeCore.setAppId(mSdkAppId);
        SpipeData.setFilesDir(getFilesDir().getPath());
        AppData appData = getAppData();
        // Registered before the hook and tryInit, so AppData.inst() already returns it while init
        // runs.
        AppData.register(appData);
        AppHooks.setActivityLifeCycleHook(appData);
        appData.tryInit(this);
    }

    public String getFeedbackAppKey() {
        return mFeedbackAppKey;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public String getAppName() {
        return mAppName;
    }

    @Override
    public String getVersion() {
        try {
            // The manifest's versionName, or null if the package cannot be looked up.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public String getChannel() {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            // The channel is a string meta-data entry of the application in the manifest. It is
            // null when the application has no meta-data.
            return info.metaData == null ? null : info.metaData.getString("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
