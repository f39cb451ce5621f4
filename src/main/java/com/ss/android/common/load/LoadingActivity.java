/*
 * Activity that forwards onResume, onPause, onStop and onDestroy to its registered monitors, after
 * its own superclass has handled each one. onDestroy empties the list before notifying, so each
 * monitor hears about the destroy once and is released with it.
 */
package com.ss.android.common.load;

import com.ss.android.common.app.AbsFragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity that passes its lifecycle on to the loaders' owners registered with
 * {@link #addLifeCycleMonitor}, so they can pause, resume and stop their loading with it.
 */
public class LoadingActivity extends AbsFragmentActivity {

    public interface LifeCycleMoniter {
        void onResume();

        void onPause();

        void onStop();

        void onDestroy();
    }

    /**
     * Kept in registration order, which is the order monitors are called in.
     */
    private final List<LifeCycleMoniter> mMonitors = new ArrayList<LifeCycleMoniter>();

    public void addLifeCycleMonitor(LifeCycleMoniter monitor) {
        // Null or already registered monitors are ignored, so each one is called once per event.
        if (monitor != null && !mMonitors.contains(monitor)) {
            mMonitors.add(monitor);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Iterates over a copy, so a monitor may register another one during the callback without
        // disturbing the loop.
        for (LifeCycleMoniter m : new ArrayList<LifeCycleMoniter>(mMonitors)) {
            m.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (LifeCycleMoniter m : new ArrayList<LifeCycleMoniter>(mMonitors)) {
            m.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (LifeCycleMoniter m : new ArrayList<LifeCycleMoniter>(mMonitors)) {
            m.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        List<LifeCycleMoniter> monitors = new ArrayList<LifeCycleMoniter>(mMonitors);
        // Cleared before the callbacks, so a monitor registered during onDestroy is never called.
        mMonitors.clear();
        for (LifeCycleMoniter m : monitors) {
            m.onDestroy();
        }
    }
}
