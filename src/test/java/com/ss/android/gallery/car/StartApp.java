/*
 * Runs the app's start-up like a user and records each step: show prints a screen's visible texts
 * and draws the view into an ARGB bitmap saved as a PNG. openMain idles the splash until it starts
 * MainActivity, builds that activity from the recorded intent and waits for decoded pictures, and
 * the other tours use it as their way in. The test then scrolls the feed to its end and restarts
 * the app with the stub server down to capture the stored list.
 */
package com.ss.android.gallery.car;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;

import com.ss.android.gallery.base.activity.FlowFragment;
import com.ss.android.gallery.base.activity.FlowFragmentTest;
import com.ss.android.gallery.car.activity.MainActivity;
import com.ss.android.gallery.car.activity.SplashActivity;
import com.ss.android.newmedia.AppTestSupport;
import com.ss.stub.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way its host does (README: mvn -Pstart test): the launcher SplashActivity,
 * then MainActivity with the feed from the stand-in server. Prints each screen's texts and saves
 * a screenshot of it under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestSupport {

    /**
     * Prints the activity's class name as a heading, then shows the view that root returns for it.
     */
    static void show(Activity activity, String name) throws Exception {
        System.out.println("[" + activity.getClass().getSimpleName() + "]");
        show(root(activity), name);
    }

    /** Prints the texts under the view and saves a screenshot of it. */
    static Bitmap show(View root, String name) throws Exception {
        System.out.println("=== " + name + " ===");
        System.out.print(visibleTexts(root));
        // The bitmap takes the view's current size, so the view must already be laid out; a zero
        // width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        save(bitmap, name);
        return bitmap;
    }

    static void save(Bitmap bitmap, String name) throws Exception {
        // The shots.dir system property picks the folder, otherwise target/screens relative to the
        // working directory.
        File dir = new File(System.getProperty("shots.dir", "target/screens"));
        // mkdirs result is not checked; a missing folder shows up as a failure to open the file.
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }

    /** The launcher's way to the main screen: the splash, then MainActivity once its feed shows. */
    static MainActivity openMain(SplashActivity splash) throws Exception {
        // The splash starts MainActivity only after a delay, so two seconds of looper time are run
        // first.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        // More than one decoded picture in column 0 means the first screen is worth a screenshot.
        waitFor(20, () -> LaunchTest.loadedPictures((LinearLayout) main.findViewById(R.id.line0)) > 1);
        return main;
    }

    static MainActivity openMain() throws Exception {
        return openMain(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    @Test
    public void start() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(splash, "1-splash");
        MainActivity main = openMain(splash);
        final FlowFragment feed = FlowFragmentTest.feed(main);
        show(main, "2-main");

        // the user scrolls down until the feed has no more pictures
        List<Long> ids = FlowFragmentTest.scrollToTheEnd(feed);
        // Prints both the total and the distinct count, so a repeated picture shows as a gap
        // between the two numbers.
        System.out.println(ids.size() + " pictures in the feed, " + new HashSet<Long>(ids).size() + " different");
        show(main, "3-main-bottom");

        // the app starts again while the server is down: the stored list shows
        restartApp();
        // The server goes down only after restartApp, so the new process has its stored files but
        // no fresh answers.
        System.setProperty(StubServer.DOWN, "true");
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        final FlowFragment stored = FlowFragmentTest.feed(again);
        // The error notice shows that the refresh failed before the screenshot is taken.
        waitFor(20, () -> FlowFragmentTest.notifying(stored));
        // The stored pictures must still be decoded before the screen is saved.
        waitFor(20, () -> LaunchTest.loadedPictures((LinearLayout) again.findViewById(R.id.line0)) > 1);
        show(again, "4-restart-server-down");
    }
}
