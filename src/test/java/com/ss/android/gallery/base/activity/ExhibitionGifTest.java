/*
 * Drives ExhibitionActivity2 in GIF mode, reached from TabedTagGifListActivity through the Intent
 * that list's click starts. The helper returns an ActivityController that is not yet set up, so a
 * test can seed the image cache before the pager is created. Playback is detected by sampling
 * FileOnlyGifView's current frame while the main looper advances. The tests check that only the
 * shown page plays, that the lifecycle pauses, resumes and resets playback, and that a cached file
 * which is not a GIF leads to the retry view.
 */
package com.ss.android.gallery.base.activity;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ss.android.common.util.DigestUtils;
import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.thread.GalleryQueryThread;
import com.ss.android.gallery.base.view.gif.FileOnlyGifView;
import com.ss.android.newmedia.AppTestSupport;
import com.ss.android.newmedia.BaseImageManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The picture pager in GIF mode, opened from the gif tag's list. */
@RunWith(RobolectricTestRunner.class)
public class ExhibitionGifTest extends AppTestSupport {

    /** Opens the gif tag's list and taps its first picture; the pager is started, not yet created. */
    static ActivityController<ExhibitionActivity2> openGifPager() throws Exception {
        // Extras for the list screen: title and tag, plus the recent and hot query URLs that
        // GalleryQueryThread builds for that tag.
        Intent intent = new Intent().putExtra("title", "gif").putExtra("tag", "gif")
                .putExtra("url_header", GalleryQueryThread.getRecentUrl("gif"))
                .putExtra("hot_url_header", GalleryQueryThread.getHotUrl("gif"));
        TabedTagGifListActivity list = Robolectric.buildActivity(TabedTagGifListActivity.class, intent).setup().get();
        final LinearLayout line0 = (LinearLayout) list.findViewById(R.id.line0);
        // the newest gif has no thumbnail field: its thumbnail comes from the middle picture's URL
        waitFor(20, () -> line0.getChildCount() > 0 && FlowFragmentTest.hasBitmap(line0, 0));
        ((ViewGroup) line0.getChildAt(0)).getChildAt(2).performClick();
        // Built but not set up: none of the pager's lifecycle methods has run yet.
        return Robolectric.buildActivity(ExhibitionActivity2.class, shadowOf(list).getNextStartedActivity());
    }

    static FileOnlyGifView gif(ExhibitionActivity2 a, int position) {
        View page = ExhibitionActivityTest.page(a, position);
        // Null when the pager has not attached a page for the position.
        return page == null ? null : (FileOnlyGifView) page.findViewById(R.id.gifview);
    }

    /** Whether the view moves to another frame while the main looper runs for a second. */
    static boolean plays(FileOnlyGifView v) {
        int frame = v.getCurrentFrame();
        // Twenty 50 ms steps make one second. The loop returns at the first frame change, so a
        // playing view usually answers early.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (v.getCurrentFrame() != frame) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void currentPagePlaysAndThePageLeftPauses() throws Exception {
        ActivityController<ExhibitionActivity2> c = openGifPager().setup();
        final ExhibitionActivity2 a = c.get();
        // mIsGif follows from the intent the gif list sent.
        assertTrue(a.mIsGif);
        final FileOnlyGifView first = gif(a, 0);
        View page = ExhibitionActivityTest.page(a, 0);
        assertEquals(View.VISIBLE, first.getVisibility());
        // In GIF mode the still image view is hidden and the gif view shows instead.
        assertEquals(View.GONE, page.findViewById(R.id.imageview).getVisibility());
        waitFor(20, () -> page.findViewById(R.id.progress_bar_container).getVisibility() == View.GONE
                && plays(first));
        assertEquals(View.VISIBLE, page.findViewById(R.id.imageview_container).getVisibility());

        ExhibitionActivityTest.flip(a, 1);
        final FileOnlyGifView second = gif(a, 1);
        waitFor(20, () -> plays(second));
        // The page left must stop advancing once another page is current.
        assertFalse(plays(first));

        // Pausing and stopping halt playback; restarting resumes only the current page.
        c.pause().stop();
        assertFalse(plays(second));
        c.start().resume();
        assertTrue(plays(second));
        assertFalse(plays(first));
        c.pause().stop().destroy();
        // Destroying both stops playback and resets the frame to 0.
        assertEquals(0, second.getCurrentFrame());
        assertFalse(plays(second));
    }

    @Test
    public void aFileThatIsNoGifEndsInTheRetryView() throws Exception {
        ActivityController<ExhibitionActivity2> c = openGifPager();
        // the cache holds something else under the first picture's key
        Intent intent = c.getIntent();
        Picture p = AppData.inst().getListData("gif", 1, intent.getIntExtra("hot_type", -1))
                .get(intent.getIntExtra("index", 0)).mItem;
        // A separate BaseImageManager is used only to compute the directory and file path for the
        // key.
        BaseImageManager images = new BaseImageManager(c.get());
        String key = DigestUtils.md5Hex(p.mUrl);
        // mkdirs comes first because Files.write does not create parent directories.
        new File(images.getImageDir(key)).mkdirs();
        Files.write(new File(images.getImagePath(key)).toPath(), "not a picture".getBytes());

        // Setup runs only now, so the pager's first load finds the written bytes in the cache.
        final ExhibitionActivity2 a = c.setup().get();
        final View retry = ExhibitionActivityTest.page(a, a.mIndex).findViewById(R.id.retry_container);
        // A file that does not decode ends in the retry view with the progress bar hidden, rather
        // than in a lasting spinner.
        waitFor(20, () -> retry.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, ExhibitionActivityTest.page(a, a.mIndex).findViewById(R.id.progress_bar_container).getVisibility());
    }
}
