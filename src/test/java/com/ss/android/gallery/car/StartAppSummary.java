/*
 * A tour of the summary under the first picture. It opens the pager from the feed's first row and
 * waits for the first page's comments, their bitmap avatars and the picture. It then scrolls the
 * page to the summary and captures it, diggs, and captures the selected state. avatarsShown is the
 * readiness check that keeps the capture from showing empty avatars.
 */
package com.ss.android.gallery.car;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ss.android.gallery.base.activity.ExhibitionActivity2;
import com.ss.android.gallery.car.activity.MainActivity;
import com.ss.android.newmedia.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start tour of the summary under a picture (mvn -Pstart test): from the feed the user opens the
 * first picture, scrolls down to its digg, bury and comment counts and latest comments from the SDK
 * service stand-in, and diggs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppSummary extends AppTestSupport {

    @Test
    public void start() throws Exception {
        MainActivity main = StartApp.openMain();
        final LinearLayout line0 = (LinearLayout) main.findViewById(R.id.line0);

        // the first picture of the feed
        ((RelativeLayout) line0.getChildAt(0)).getChildAt(2).performClick();
        // The click only records the intent; the pager is built from it here.
        ExhibitionActivity2 pager = Robolectric.buildActivity(ExhibitionActivity2.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        final ViewGroup pages = (ViewGroup) pager.findViewById(R.id.pager);
        // The pager has no children until its adapter has filled it.
        waitFor(20, () -> pages.getChildCount() > 0);
        // Child 0 is taken as the first picture's page, since no swipe has happened.
        final View page = pages.getChildAt(0);
        final View summary = page.findViewById(R.id.sdk_view);
        final ViewGroup comments = (ViewGroup) summary.findViewById(R.id.ss_comment_container);
        // avatarsShown is true for an empty container, so the count is checked first; the
        // picture's drawable must be set as well.
        waitFor(20, () -> comments.getChildCount() > 0 && avatarsShown(comments)
                && ((ImageView) page.findViewById(R.id.imageview)).getDrawable() != null);

        // the user scrolls down to the summary under the picture
        page.scrollTo(0, summary.getTop());
        StartApp.show(pager, "summary-1-comments");

        final View digg = summary.findViewById(R.id.ss_digg);
        digg.performClick();
        // The digg button turns selected only after the background request returns, so the looper
        // is idled until it does.
        waitFor(20, () -> digg.isSelected());
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        StartApp.show(pager, "summary-2-digg");
    }

    /**
     * Returns true only if every row's avatar holds a BitmapDrawable; with zero rows it returns
     * true, which is why the wait also checks the count.
     */
    static boolean avatarsShown(ViewGroup comments) {
        for (int i = 0; i < comments.getChildCount(); i++) {
            ImageView avatar = (ImageView) comments.getChildAt(i).findViewById(R.id.ss_avatar);
            if (!(avatar.getDrawable() instanceof BitmapDrawable)) {
                return false;
            }
        }
        return true;
    }
}
