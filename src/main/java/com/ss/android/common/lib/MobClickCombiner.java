/*
 * Thin wrapper that passes the app name and events to MobclickAgent.
 */
package com.ss.android.common.lib;

import android.content.Context;

import com.mobclick.android.MobclickAgent;

/**
 * The one place where the library talks to the analytics SDK.
 */
public final class MobClickCombiner {

    private MobClickCombiner() {
    }

    /** Tells the analytics SDK which app and version the events come from. */
    public static void setAppName(String app, String version, Context context) {
        // Only app and version reach the SDK; the context is not passed on.
        MobclickAgent.setAppName(app, version);
    }

    /** Records the event with its label. */
    public static void onEvent(Context context, String event, String label) {
        // A null context or event returns before the SDK is called.
        if (context == null || event == null) {
            return;
        }
        MobclickAgent.onEvent(context, event, label);
    }
}
