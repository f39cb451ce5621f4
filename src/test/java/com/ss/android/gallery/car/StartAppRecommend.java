/*
 * A tour of the main screen's other entries, each captured with StartApp.show. It captures the
 * recommend mark, the recommend list once two icons have loaded, the mark after returning, and the
 * about screen, then prints the intent the settings button starts. Clicks only record their
 * intents, so each captured screen is built from getNextStartedActivity. The tapped app and the
 * accounts screen are never built; their intents are only printed.
 */
package com.ss.android.gallery.car;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.ss.android.gallery.base.activity.RecommendActivity;
import com.ss.android.gallery.car.activity.MainActivity;
import com.ss.android.newmedia.AppTestSupport;
import com.ss.android.newmedia.recommend.RecommendTest;
import com.ss.android.sdk.activity.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start tour of the main screen's other entries (mvn -Pstart test): the recommended apps, marked new
 * until seen, with a tap on one; about; accounts (toured in StartAppAccounts).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppRecommend extends AppTestSupport {

    @Test
    public void start() throws Exception {
        MainActivity main = StartApp.openMain();
        final View mark = main.findViewById(R.id.recommend_new);
        // The mark appears after a background check, so the looper is idled for up to 10 s until
        // it is visible.
        waitFor(10, () -> mark.getVisibility() == View.VISIBLE);
        StartApp.show(main, "more-1-recommend-new");

        RecommendActivity recommend = RecommendTest.openRecommend(main, null);
        final ListView list = (ListView) recommend.findViewById(R.id.normal_item_list);
        // Waits for the icons of the rows at positions 1 and 2, the row tapped below included, so
        // the capture shows them.
        waitFor(10, () -> RecommendTest.iconLoaded(list, 1) && RecommendTest.iconLoaded(list, 2));
        StartApp.show(recommend, "more-2-recommend");
        // Position 1 and id 1; the target of the tap is read from the recommend screen's started
        // activities.
        list.performItemClick(list.getChildAt(1), 1, 1);
        System.out.println("tapped: opens " + shadowOf(recommend).getNextStartedActivity().getDataString());
        // Back returns to the main screen, which is captured again to show the mark once the list
        // has been seen.
        recommend.findViewById(R.id.back).performClick();
        StartApp.show(main, "more-3-recommend-seen");

        main.findViewById(R.id.more).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        StartApp.show(about, "more-4-about");
        about.findViewById(R.id.ss_back).performClick();
        // Prints whether the back button finished the about screen.
        System.out.println("about finishing: " + about.isFinishing());

        main.findViewById(R.id.setting).performClick();
        // The accounts screen is not built; only the class its intent names is printed.
        Intent accounts = shadowOf(main).getNextStartedActivity();
        System.out.println("accounts opens " + accounts.getComponent().getClassName());
    }
}
