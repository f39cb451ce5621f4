/*
 * Checks the app's start-up path against the stub server: the splash screen opens MainActivity,
 * whose two picture columns fill with the first page and decode their pictures, and the main
 * screen's more button opens the SDK's AboutActivity, whose back button finishes it.
 * loadedPictures is shared with the StartApp tours, which wait on it before taking screenshots.
 */
package com.ss.android.gallery.car;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ss.android.gallery.base.R;
import com.ss.android.gallery.car.activity.MainActivity;
import com.ss.android.gallery.car.activity.SplashActivity;
import com.ss.android.newmedia.AppTestSupport;
import com.ss.android.sdk.activity.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTestSupport {

    /**
     * Counts the cells of a column whose picture is decoded; it expects every cell to be a
     * RelativeLayout with the image as its second child and throws ClassCastException otherwise.
     */
    public static int loadedPictures(LinearLayout column) {
        int n = 0;
        for (int i = 0; i < column.getChildCount(); i++) {
            ImageView image = (ImageView) ((RelativeLayout) column.getChildAt(i)).getChildAt(1);
            if (image.getDrawable() instanceof BitmapDrawable) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void splashLeadsToTheFeedFromTheServer() throws Exception {
        // Confirms the test runs with the app's own GalleryApplication, which the splash depends
        // on.
        assertTrue(RuntimeEnvironment.getApplication() instanceof GalleryApplication);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Two seconds of looper time let the splash post its start of MainActivity.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // MainActivity is built from the intent the splash sent, so any extras it carries reach it
        // too.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        final LinearLayout line0 = (LinearLayout) main.findViewById(R.id.line0);
        final LinearLayout line1 = (LinearLayout) main.findViewById(R.id.line1);
        // Both columns must have at least one decoded picture before the count is checked.
        waitFor(20, () -> loadedPictures(line0) > 0 && loadedPictures(line1) > 0);
        // the stub's feed holds the 31 still pictures; its first page is 20 of them
        assertEquals(20, line0.getChildCount() + line1.getChildCount());
    }

    @Test
    public void mainScreensMoreOpensAboutWhoseBackCloses() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.more).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        // The About screen is built from the recorded intent, because Robolectric does not start
        // it by itself.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals(about.getString(R.string.ss_about_title), ((TextView) about.findViewById(R.id.ss_title)).getText().toString());
        about.findViewById(R.id.ss_back).performClick();
        // isFinishing shows that back called finish on it.
        assertTrue(about.isFinishing());
    }
}
