/*
 * A tour of the picture pager. openFirstPicture waits for the feed's first row, clicks its first
 * picture and builds ExhibitionActivity2 from the intent that click recorded. start() then waits
 * for the visible page's bitmap and captures the slide hint, the page, the zoom dialog and the
 * favorite state. It prints the download toast and follows the similar button into
 * TabedTagActivity. currentPage is how both the waits and the clicks find the visible page among
 * the pager's children.
 */
package com.ss.android.gallery.car;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ss.android.gallery.base.activity.ExhibitionActivity2;
import com.ss.android.gallery.base.activity.TabedTagActivity;
import com.ss.android.gallery.car.activity.MainActivity;
import com.ss.android.newmedia.AppTestSupport;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start tour of the picture pager (mvn -Pstart test): from the feed the user opens a picture, taps
 * it for the full-screen zoom, marks it favorite, downloads it and opens similar pictures.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppPager extends AppTestSupport {

    /** The page the pager shows now. */
    static View currentPage(ViewPager pager) {
        // A ViewPager also keeps neighbouring pages as children; the visible one is the child
        // whose left edge equals the pager's scroll offset. For example, with 720 px pages (360 dp
        // at xhdpi) and scrollX 720, the second page is the match.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        // Null before layout or while no child lines up with the scroll offset; the wait in
        // start() treats that as not ready yet.
        return null;
    }

    static ExhibitionActivity2 openFirstPicture(android.app.Activity list) throws Exception {
        final LinearLayout line0 = (LinearLayout) list.findViewById(R.id.line0);
        // Waits until the first row reports loaded pictures, so the click below lands on a picture
        // that has its data.
        waitFor(20, () -> LaunchTest.loadedPictures(line0) > 0);
        ((RelativeLayout) line0.getChildAt(0)).getChildAt(2).performClick();
        // The click only records the intent, so the pager activity is built from it and set up
        // here.
        return Robolectric.buildActivity(ExhibitionActivity2.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
    }

    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExhibitionActivity2 pager = openFirstPicture(main);
        final ViewPager pages = (ViewPager) pager.findViewById(R.id.pager);
        // Both parts must hold: a page lines up, and its image is a BitmapDrawable, so the capture
        // shows the picture itself.
        waitFor(20, () -> currentPage(pages) != null && ((ImageView) currentPage(pages)
                .findViewById(R.id.imageview)).getDrawable() instanceof BitmapDrawable);
        // Right after the pager opens, the latest dialog is the slide hint. It is captured before
        // the 9 s idle during which it closes.
        Dialog hint = ShadowDialog.getLatestDialog();
        StartApp.show(hint.getWindow().getDecorView(), "pager-1-slide-hint");
        // the hint goes away by itself
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        StartApp.show(pager.getWindow().getDecorView(), "pager-2-page");

        currentPage(pages).findViewById(R.id.imageview).performClick();
        Dialog zoom = ShadowDialog.getLatestDialog();
        // Lets the zoom dialog lay out and draw before it is captured.
        shadowOf(Looper.getMainLooper()).idle();
        StartApp.show(zoom.getWindow().getDecorView(), "pager-3-zoom");
        // Closed, as the user would, before the pager's own buttons are pressed.
        zoom.dismiss();

        pager.findViewById(R.id.favor).performClick();
        // The toast is read at once after the click; the idle that follows runs posted work so the
        // capture shows the favorite state.
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        StartApp.show(pager.getWindow().getDecorView(), "pager-4-favorite");

        pager.findViewById(R.id.download).performClick();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        pager.findViewById(R.id.btn_similar).performClick();
        // The same pattern as openFirstPicture: the click records the intent, and the similar
        // screen is built from it.
        TabedTagActivity similar = Robolectric.buildActivity(TabedTagActivity.class,
                shadowOf(pager).getNextStartedActivity()).setup().get();
        final LinearLayout line0 = (LinearLayout) similar.findViewById(R.id.line0);
        // Like the feed, the similar list is captured only once its first row has loaded pictures.
        waitFor(20, () -> LaunchTest.loadedPictures(line0) > 0);
        StartApp.show(similar.getWindow().getDecorView(), "pager-5-similar");
    }
}
