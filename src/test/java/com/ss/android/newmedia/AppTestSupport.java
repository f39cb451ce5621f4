/*
 * The base lifecycle for the app tests. The @Before method starts StubServer and mounts external
 * storage. The @After method clears the DOWN property and nulls the three singletons, one directly
 * and two by reflection. restartApp reuses that cleanup and then calls the application's onCreate.
 * waitFor is the shared polling loop that advances the main looper and real time together, while
 * visibleTexts and root feed the screenshot helpers.
 */
package com.ss.android.newmedia;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ss.stub.StubServer;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app tests: the stand-in servers run, external storage is mounted, and the app's
 * process-wide singletons are dropped after each test, as a new process would start without them.
 */
public abstract class AppTestSupport {
    @Before
    public void startDevice() {
        StubServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void endProcess() throws Exception {
        // Clearing the property keeps a test that set it from leaving the server down for the next
        // test.
        System.clearProperty(StubServer.DOWN);
        BaseAppData.mInstance = null;
        // Reached by class name and reflection rather than a direct assignment like the line
        // above.
        clearStatic(Class.forName("com.ss.android.gallery.base.db.PictureDBManager"), "mInstance");
        clearStatic(Class.forName("com.ss.android.sdk.app.SpipeData"), "mInstance");
    }

    /** Starts the app again, as a new process would: without the singletons, through the application's onCreate. */
    public void restartApp() throws Exception {
        endProcess();
        // The same application object runs onCreate again; the singletons are rebuilt on their
        // next use.
        RuntimeEnvironment.getApplication().onCreate();
    }

    static void clearStatic(Class<?> cls, String name) throws Exception {
        // Throws NoSuchFieldException if the field is absent; set(null, ...) works only because
        // the field is static.
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    public static void waitFor(int seconds, Callable<Boolean> condition) throws Exception {
        // The timeout is in wall time; for example, 10 s allows at most about 100 rounds of 50 ms
        // idle plus 50 ms sleep.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition is checked first, so one that already holds returns at once without
        // idling.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            // The sleep gives background threads real time; the idle runs what they posted to the
            // main looper.
            Thread.sleep(50);
        }
    }

    /** The texts of the visible text views under the view, one per line. */
    public static String visibleTexts(View view) {
        StringBuilder sb = new StringBuilder();
        // A view that is not VISIBLE is skipped with its whole subtree, so texts under a hidden
        // parent never appear.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Empty texts are left out; the rest follow depth-first in child order, one per line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    public static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }
}
