/*
 * Drives the recommend screen from the main screen's recommend button and checks what its list
 * shows from the server: the banner row, the listed apps, a row icon, and the intents started when
 * rows are tapped. openRecommend is the shared entry: it clicks the button, replays the intent
 * that MainActivity started through Robolectric, and returns once the list has an adapter.
 * iconLoaded tells a loaded server icon from the placeholder by bitmap width. The last test checks
 * that the main screen's "new" mark hides once the list is opened and stays hidden after a
 * restart.
 */
package com.ss.android.newmedia.recommend;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.activity.RecommendActivity;
import com.ss.android.gallery.car.GalleryApplication;
import com.ss.android.gallery.car.activity.MainActivity;
import com.ss.android.newmedia.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecommendTest extends AppTestSupport {

    /**
     * Robolectric does not start the activity that the click asks for, so the intent recorded by
     * the shadow is built here by hand. Any "app_name" extra added first reaches RecommendActivity
     * as if the main screen had set it. A null appName leaves the intent as MainActivity built it.
     */
    public static RecommendActivity openRecommend(MainActivity main, String appName) throws Exception {
        main.findViewById(R.id.recommend).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        if (appName != null) {
            intent.putExtra("app_name", appName);
        }
        final RecommendActivity recommend = Robolectric.buildActivity(RecommendActivity.class, intent).setup().get();
        // The adapter can be attached after setup returns, so callers wait here rather than read
        // an empty list.
        waitFor(10, () -> ((ListView) recommend.findViewById(R.id.normal_item_list)).getAdapter() != null);
        return recommend;
    }

    /** Whether the row shows its app's icon from the server: the stand-in's 64-pixel picture, not the 48-pixel placeholder. */
    public static boolean iconLoaded(ListView list, int row) {
        ImageView icon = (ImageView) list.getChildAt(row).findViewById(R.id.icon);
        // Both the placeholder and the loaded icon are expected to be BitmapDrawables, so width
        // alone tells them apart; any other drawable type throws on the cast instead of returning
        // false.
        return ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 64;
    }

    @Test
    public void listsTheServersAppsUnderItsBannerAndOpensTheTappedDownload() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecommendActivity recommend = openRecommend(main, null);
        ListView list = (ListView) recommend.findViewById(R.id.normal_item_list);

        // The banner is row 0, so in this run Funny gallery is row 1 and Bike gallery is row 2.
        String shown = visibleTexts(list);
        // the server's banner instead of the default one, then the apps for this app and for every app
        assertTrue(shown, shown.startsWith("Truck gallery\n"));
        assertTrue(shown, shown.contains("Funny gallery\nFunny pictures every day\n"));
        assertTrue(shown, shown.contains("Bike gallery\nMotorbikes from all over the world\n"));
        assertFalse(shown, shown.contains("Car gallery"));
        // Row 2 is the Bike gallery row; the tap below is made only after its server icon has
        // replaced the placeholder.
        waitFor(10, () -> iconLoaded(list, 2));

        // Position and id are both 2, the Bike gallery row, so the started intent must view that
        // app's download link.
        list.performItemClick(list.getChildAt(2), 2, 2);
        Intent opened = shadowOf(recommend).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://downloads.example/bike.apk", opened.getDataString());
    }

    @Test
    public void withoutTheServersBannerTheDefaultOneShowsAndOpensItsUrl() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the stand-in has no banner for this app
        RecommendActivity recommend = openRecommend(main, "funny_gallery");
        ListView list = (ListView) recommend.findViewById(R.id.normal_item_list);
        String shown = visibleTexts(list);
        assertTrue(shown, shown.startsWith(GalleryApplication.BANNER_DEFAULT_NAME + "\nFunny gallery\n"));
        assertTrue(shown, shown.contains("Car gallery\n"));

        // Row 0 is the default banner here, and tapping it opens the default banner URL.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(GalleryApplication.BANNER_DEFAULT_URL, shadowOf(recommend).getNextStartedActivity().getDataString());
    }

    @Test
    public void aNewListMarksTheMainScreenUntilItIsSeen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View mark = main.findViewById(R.id.recommend_new);
        // The mark does not show straight after setup, so the test waits for it before opening the
        // list.
        waitFor(10, () -> mark.getVisibility() == View.VISIBLE);

        openRecommend(main, null);
        // Opening the list hides the mark at once; no wait is needed before this check.
        assertEquals(View.GONE, mark.getVisibility());

        // the same list again on the next start is not new
        restartApp();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Any work started by setup gets a second to post its result, and idle() then runs
        // everything queued on the main looper, so a mark shown late would still be caught.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, again.findViewById(R.id.recommend_new).getVisibility());
    }
}
