/*
 * Tours a GIF in the picture pager: opens the gif tag's list, then its first picture in
 * ExhibitionActivity2, and proves playback by comparing two screenshots taken at different frames.
 * Flipping to the next page and comparing two screenshots of the page left behind, one second
 * apart, proves that page stopped. StartAppPager supplies openFirstPicture and currentPage, and
 * StartApp.show both saves each screen and returns the bitmap that is compared.
 */
package com.ss.android.gallery.car;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ss.android.gallery.base.activity.ExhibitionActivity2;
import com.ss.android.gallery.base.activity.TabedTagGifListActivity;
import com.ss.android.gallery.base.thread.GalleryQueryThread;
import com.ss.android.gallery.base.view.gif.FileOnlyGifView;
import com.ss.android.newmedia.AppTestSupport;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start tour of a GIF in the picture pager (mvn -Pstart test): the user opens the gif tag's list and
 * its first picture, which plays; flipping to the next one pauses it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppGif extends AppTestSupport {

    @Test
    public void start() throws Exception {
        // The same extras as the tag tests, built for the "gif" tag.
        Intent intent = new Intent().putExtra("title", "gif").putExtra("tag", "gif")
                .putExtra("url_header", GalleryQueryThread.getRecentUrl("gif"))
                .putExtra("hot_url_header", GalleryQueryThread.getHotUrl("gif"));
        TabedTagGifListActivity list = Robolectric.buildActivity(TabedTagGifListActivity.class, intent).setup().get();
        ExhibitionActivity2 pager = StartAppPager.openFirstPicture(list);
        final ViewPager pages = (ViewPager) pager.findViewById(R.id.pager);
        // A page is ready once its progress container is gone; currentPage may still be null while
        // the pager fills.
        waitFor(20, () -> StartAppPager.currentPage(pages) != null && StartAppPager.currentPage(pages)
                .findViewById(R.id.progress_bar_container).getVisibility() == View.GONE);
        // the slide hint goes away by itself
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        View first = StartAppPager.currentPage(pages);

        Bitmap a = StartApp.show(pager.getWindow().getDecorView(), "gif-1-frame");
        FileOnlyGifView gif = (FileOnlyGifView) first.findViewById(R.id.gifview);
        int frame = gif.getCurrentFrame();
        // Advances 50 ms at a time, at most 20 steps or one second, until the frame changes; if it
        // never does, the screenshots below come out the same and the assert fails.
        for (int i = 0; i < 20 && gif.getCurrentFrame() == frame; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        Bitmap b = StartApp.show(pager.getWindow().getDecorView(), "gif-2-later-frame");
        assertFalse(a.sameAs(b));
        System.out.println("the two frames differ: the gif plays");

        // false jumps to page 1 at once, without a smooth scroll that would need more looper time.
        pages.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        StartApp.show(pager.getWindow().getDecorView(), "gif-3-next");
        // The first page's view is drawn by itself, so its frame can be compared even when it is
        // off screen.
        Bitmap c = StartApp.show(first, "gif-4-left-paused");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Bitmap d = StartApp.show(first, "gif-5-left-paused-later");
        // The same pixels after a second of looper time show the page left behind is no longer
        // playing.
        assertTrue(c.sameAs(d));
        System.out.println("the page left behind keeps its frame: paused");
    }
}
