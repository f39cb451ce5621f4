package com.ss.android.newmedia.recommend;

import android.content.Intent;
import android.widget.ListView;

import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.activity.RecommendActivity;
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

    @Test
    public void listsTheServersAppsUnderItsBannerAndOpensTheTappedDownload() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.recommend).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        final RecommendActivity recommend = Robolectric.buildActivity(RecommendActivity.class, intent).setup().get();
        final ListView list = (ListView) recommend.findViewById(R.id.normal_item_list);
        waitFor(10, () -> list.getAdapter() != null);

        String shown = visibleTexts(list);
        // the server's banner instead of the default one, then the apps for this app and for every app
        assertTrue(shown, shown.startsWith("Truck gallery\n"));
        assertTrue(shown, shown.contains("Funny gallery\nFunny pictures every day\n"));
        assertTrue(shown, shown.contains("Bike gallery\nMotorbikes from all over the world\n"));
        assertFalse(shown, shown.contains("Car gallery"));

        list.performItemClick(list.getChildAt(2), 2, 2);
        Intent opened = shadowOf(recommend).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://downloads.example/bike.apk", opened.getDataString());
    }
}
