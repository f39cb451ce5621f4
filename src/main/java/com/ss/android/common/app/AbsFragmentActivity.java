/*
 * Base activity that keeps two flags, foreground and destroyed, and tells the hook held in
 * AppHooks about each resume and pause. The hook is read again on every callback, so a hook
 * registered or removed later takes effect at the next resume or pause.
 */
package com.ss.android.common.app;

import android.support.v4.app.FragmentActivity;

/**
 * Base activity: knows whether it is in the foreground and reports resume and pause to the hook
 * registered in {@link AppHooks}.
 */
public class AbsFragmentActivity extends FragmentActivity {

    private boolean mIsActive;
    private boolean mIsDestroyed;

    @Override
    protected void onResume() {
        super.onResume();
        // Set after super.onResume, so isActive is already true while the hook runs.
        mIsActive = true;
        AppHooks.ActivityLifeCycleHook hook = AppHooks.getActivityLifeCycleHook();
        if (hook != null) {
            hook.onActivityResumed(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared before the hook runs, so the hook sees the activity as inactive.
        mIsActive = false;
        AppHooks.ActivityLifeCycleHook hook = AppHooks.getActivityLifeCycleHook();
        if (hook != null) {
            hook.onActivityPaused(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy, so code that runs during the platform's destroy already sees
        // true.
        mIsDestroyed = true;
        super.onDestroy();
    }

    /** True between onResume and onPause. */
    public boolean isActive() {
        return mIsActive;
    }

    /** True once onDestroy has run (also on platforms older than API 17). */
    @Override
    public boolean isDestroyed() {
        return mIsDestroyed;
    }
}
