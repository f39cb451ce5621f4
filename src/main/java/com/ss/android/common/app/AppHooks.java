/*
 * Static holder for a single activity lifecycle hook that AbsFragmentActivity reads on resume and
 * pause.
 */
package com.ss.android.common.app;

import android.app.Activity;

/**
 * The place where the application registers the hook that every {@link AbsFragmentActivity}
 * reports to.
 */
public final class AppHooks {

    public interface ActivityLifeCycleHook {
        void onActivityResumed(Activity activity);

        void onActivityPaused(Activity activity);
    }

    /**
     * Volatile, so a hook set from any thread is seen by the main thread's next read.
     */
    private static volatile ActivityLifeCycleHook sActivityLifeCycleHook;

    private AppHooks() {
    }

    /** Registers the hook (null removes it); a later call replaces the earlier hook. */
    public static void setActivityLifeCycleHook(ActivityLifeCycleHook hook) {
        sActivityLifeCycleHook = hook;
    }

    public static ActivityLifeCycleHook getActivityLifeCycleHook() {
        return sActivityLifeCycleHook;
    }
}
