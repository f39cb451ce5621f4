/*
 * Queues analytics events on a single daemon thread, so callers never wait for the SDK and events
 * reach MobClickCombiner in the order they were submitted. Only the application context is
 * captured, so a queued task does not hold on to the calling activity.
 */
package com.ss.android.common.lib;

import android.content.Context;

import com.ss.android.common.util.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Records analytics events off the calling (usually main) thread, one at a time in call order.
 */
public final class AsyncMobClickTask {

    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "AsyncMobClickTask");
            // Daemon, so an idle queue thread never keeps the process alive.
            t.setDaemon(true);
            return t;
        }
    });

    private AsyncMobClickTask() {
    }

    public static void onEvent(Context context, final String event, final String label) {
        if (context == null || event == null) {
            return;
        }
        // Falls back to the given context when it has no application context.
        final Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Any throwable from the SDK is logged and swallowed, so one failing event does
                // not affect those queued after it.
                try {
                    MobClickCombiner.onEvent(appContext, event, label);
                } catch (Throwable t) {
                    Logger.w("AsyncMobClickTask", "event " + event + " failed: " + t);
                }
            }
        });
    }
}
