/*
 * Drives ExhibitionActivity2 through Robolectric the way a user reaches it. The test waits until
 * MainActivity's first column has cells, clicks one, and builds the pager from the Intent that
 * click started. Helpers find a position's page by the MD5 key of its picture URL, flip pages
 * while idling the main looper, and read ShadowLog, dialogs and toasts. The tests check image
 * loading and retry, paging through the feed, the zoom dialog, the one-time slide hint, the
 * mobile-network question, favorites, downloads, and the similar-tag path.
 */
package com.ss.android.gallery.base.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ss.android.common.imagezoom.ImageViewTouch;
import com.ss.android.common.util.DigestUtils;
import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.data.PictureRef;
import com.ss.android.gallery.base.db.PictureDBManager;
import com.ss.android.gallery.car.activity.MainActivity;
import com.ss.android.newmedia.AppTestSupport;
import com.ss.android.newmedia.BaseImageManager;
import com.ss.stub.StubServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The picture pager, opened as the feed opens it, against the gallery stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ExhibitionActivityTest extends AppTestSupport {

    /** Starts the main screen and waits until its first column holds the given number of pictures. */
    static MainActivity feed(int cells) throws Exception {
        // setup() runs the activity through create, start and resume, so the feed starts loading
        // before the wait.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final LinearLayout line0 = (LinearLayout) main.findViewById(R.id.line0);
        // The check is at-least, not exact: the column may hold more cells than requested once
        // loading ends.
        waitFor(20, () -> line0.getChildCount() >= cells);
        return main;
    }

    static ViewGroup cell(MainActivity main, int cell) {
        // No bounds check; getChildAt gives null for an index past the column's current size.
        return (ViewGroup) ((ViewGroup) main.findViewById(R.id.line0)).getChildAt(cell);
    }

    /** Taps the picture at the cell of the feed's first column. */
    static ExhibitionActivity2 openFromFeed(int cell) throws Exception {
        // Waiting for cell + 1 children guarantees the requested index exists, so openFromFeed(0)
        // waits for one cell.
        MainActivity main = feed(cell + 1);
        return tap(main, cell(main, cell));
    }

    /** Taps a picture of a list screen (FlowFragment lays a clickable border over each). */
    static ExhibitionActivity2 tap(android.app.Activity list, ViewGroup cell) {
        // Robolectric records the Intent the click starts instead of launching it;
        // getNextStartedActivity then takes it off that record.
        cell.getChildAt(2).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        // Building from the recorded Intent means the pager sees exactly the extras the list
        // screen wrote.
        return Robolectric.buildActivity(ExhibitionActivity2.class, intent).setup().get();
    }

    static Picture current(ExhibitionActivity2 a) {
        // mIndex indexes mData, the PictureRef list the pager pages through; mItem is the Picture
        // inside it.
        return a.mData.get(a.mIndex).mItem;
    }

    static String key(Picture p) {
        // The MD5 hex of the URL is the key that the image cache names files by and that the
        // adapter tags image views with; page() and the cache-file lookups below rely on it.
        return DigestUtils.md5Hex(p.mUrl);
    }

    /** The page the pager shows for the position, found by the key the adapter tags it with. */
    static View page(ExhibitionActivity2 a, int position) {
        String key = key(a.mData.get(position).mItem);
        ViewGroup pager = (ViewGroup) a.findViewById(R.id.pager);
        // Only pages the ViewPager has attached are searched, so a position outside its kept
        // neighbours returns null.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View p = pager.getChildAt(i);
            if (key.equals(p.findViewById(R.id.imageview).getTag())) {
                return p;
            }
        }
        return null;
    }

    static boolean showsImage(ExhibitionActivity2 a, int position) {
        View p = page(a, position);
        // A placeholder or missing drawable fails the BitmapDrawable check, so true means a
        // decoded picture is actually set.
        return p != null && p.findViewById(R.id.imageview_container).getVisibility() == View.VISIBLE
                && ((ImageView) p.findViewById(R.id.imageview)).getDrawable() instanceof BitmapDrawable;
    }

    static void flip(ExhibitionActivity2 a, int position) {
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(position, false);
        // Without smooth scrolling the switch happens at once. Idling then runs the work the page
        // change posts, such as loading, before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean logged(String tag, String text) {
        // The match is a substring match, so the text can be a fragment, such as a query string
        // inside a longer log message.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void tapInTheFeedOpensThatPictureWithProgressAndFetchesTheNextTwo() throws Exception {
        MainActivity main = feed(2);
        ViewGroup cell = cell(main, 1);
        // pictureRef is a private field of the cell's tag object. Reading it by reflection lets
        // the test check identity rather than equality.
        Field f = cell.getTag().getClass().getDeclaredField("pictureRef");
        f.setAccessible(true);
        PictureRef tapped = (PictureRef) f.get(cell.getTag());

        ExhibitionActivity2 a = tap(main, cell);
        // assertSame: the pager holds the very PictureRef object the feed cell showed.
        assertSame(tapped, a.mData.get(a.mIndex));
        assertEquals(a.mIndex, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
        waitFor(20, () -> showsImage(a, a.mIndex));
        View page = page(a, a.mIndex);
        assertEquals(View.GONE, page.findViewById(R.id.progress_bar_container).getVisibility());
        // After the image shows, the progress bar is hidden but left at 100.
        assertEquals(100, ((ProgressBar) page.findViewById(R.id.progress_bar)).getProgress());
        assertEquals(tapped.mItem.mDesc, ((TextView) page.findViewById(R.id.desc)).getText().toString());
        // the pager holds the neighbours only; the one after them is fetched ahead
        final Picture ahead = a.mData.get(a.mIndex + 2).mItem;
        // No page exists for mIndex + 2, yet the next wait requires its file in the cache.
        assertNull(page(a, a.mIndex + 2));
        waitFor(10, () -> a.mImageManager.isImageDownloaded(key(ahead)));
    }

    @Test
    public void failedDownloadShowsRetryAndATapLoadsAgain() throws Exception {
        MainActivity main = feed(1);
        final ExhibitionActivity2 a;
        final View retry;
        // While this property is set, downloads must fail for the retry view to appear. Clearing
        // it in finally keeps later steps and tests unaffected even if an assertion throws.
        System.setProperty(StubServer.DOWN, "true");
        try {
            a = tap(main, cell(main, 0));
            retry = page(a, a.mIndex).findViewById(R.id.retry_container);
            waitFor(20, () -> retry.getVisibility() == View.VISIBLE);
            assertFalse(showsImage(a, a.mIndex));
        } finally {
            System.clearProperty(StubServer.DOWN);
        }
        // The property is cleared before this tap, so the second load succeeds and the retry view
        // hides.
        retry.performClick();
        waitFor(20, () -> showsImage(a, a.mIndex));
        assertEquals(View.GONE, retry.getVisibility());
    }

    @Test
    public void flippingNearTheEndOfTheFeedLoadsItsNextPage() throws Exception {
        final ExhibitionActivity2 a = openFromFeed(0);
        final ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        // The feed's first page gives the adapter 20 pictures.
        assertEquals(20, pager.getAdapter().getCount());
        // Position 15 is five short of the end of those 20; reaching it must start the next query,
        // which the count check then waits for.
        flip(a, 15);
        // the stand-in's feed holds 31 still pictures
        waitFor(20, () -> pager.getAdapter().getCount() == 31);
        // 30 is the last index of 31, so this proves the appended pictures load too.
        flip(a, 30);
        waitFor(20, () -> showsImage(a, 30));
    }

    @Test
    public void tapOnTheImageOpensTheZoomDialog() throws Exception {
        final ExhibitionActivity2 a = openFromFeed(0);
        waitFor(20, () -> showsImage(a, a.mIndex));
        page(a, a.mIndex).findViewById(R.id.imageview).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        ImageViewTouch image = (ImageViewTouch) d.findViewById(R.id.full_image);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);

        // Two taps about 100 ms apart fall within the platform's double-tap timeout, so
        // ImageViewTouch zooms to 2.5.
        tap(image, 100, 100);
        tap(image, 100, 100);
        assertEquals(2.5f, image.getScale(), 0.01f);
        // A full second passes and the dialog stays open, so the double tap was not also taken as
        // a single tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(d.isShowing());
        tap(image, 100, 100);
        // One tap plus a second of idle lets the single-tap confirmation fire, and that closes the
        // dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(d.isShowing());

        // without the cached file there is nothing to show in full
        new File(a.mImageManager.getImagePath(key(current(a)))).delete();
        page(a, a.mIndex).findViewById(R.id.imageview).performClick();
        // assertSame shows no new dialog was created; a toast reports the failure instead.
        assertSame(d, ShadowDialog.getLatestDialog());
        assertEquals(string(R.string.failed_to_show_full_image), ShadowToast.getTextOfLatestToast());
    }

    static void tap(View v, float x, float y) {
        // Both events share one down time and one point, 50 ms apart, forming a tap. Idling 100 ms
        // lets the gesture handling run before the next call.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void slideHintShowsOncePerInstall() throws Exception {
        ExhibitionActivity2 a = openFromFeed(0);
        // The hint dialog is already showing after the first pager start, before any flip.
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        assertTrue(visibleTexts(hint.getWindow().getDecorView()).contains(string(R.string.slide_hint)));
        // Showing the hint writes slide_hint_showed into app_setting, and that flag is what keeps
        // a second pager from showing it.
        assertTrue(a.getSharedPreferences("app_setting", Context.MODE_PRIVATE).getBoolean("slide_hint_showed", false));
        // Nine seconds of looper time are enough for the hint to dismiss itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(hint.isShowing());

        a.finish();
        openFromFeed(1);
        // The latest dialog is unchanged after a second open, so no new hint was built.
        assertSame(hint, ShadowDialog.getLatestDialog());
    }

    @Test
    public void fifthFlipOnAMobileNetworkAsksAndNeverIsKept() throws Exception {
        ExhibitionActivity2 a = openFromFeed(0);
        // The active network here is not Wi-Fi (compare noQuestionOnWifi); flips one to four must
        // not ask.
        for (int i = 1; i <= 4; i++) {
            flip(a, i);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The fifth flip is the first to raise the alert_under_gprs question.
        flip(a, 5);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(string(R.string.alert_under_gprs), shadowOf(alert).getMessage().toString());
        // Choosing the negative button is kept: seven more flips bring no new dialog, and
        // counter_under_gprs then reads -1.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 6; i <= 12; i++) {
            flip(a, i);
        }
        assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(-1, a.getSharedPreferences("app_setting", Context.MODE_PRIVATE).getInt("counter_under_gprs", 0));
    }

    @Test
    public void noQuestionOnWifi() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network as the active network is the only difference from the mobile
        // test; six flips pass the point where that test asked.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ExhibitionActivity2 a = openFromFeed(0);
        for (int i = 1; i <= 6; i++) {
            flip(a, i);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void favoriteIsShownStoredSentAndKeptForTheNextFeed() throws Exception {
        ExhibitionActivity2 a = openFromFeed(0);
        ImageView favor = (ImageView) a.findViewById(R.id.favor);
        // getCreatedFromResId identifies the drawable by its resource, so the icon state is
        // checked without comparing bitmaps.
        assertEquals(R.drawable.icon_collect, shadowOf(favor.getDrawable()).getCreatedFromResId());
        final Picture p = current(a);
        favor.performClick();
        assertEquals(R.drawable.icon_collect_pressed, shadowOf(favor.getDrawable()).getCreatedFromResId());
        assertEquals(string(R.string.toast_favored), ShadowToast.getTextOfLatestToast());
        // The favorite is written to the picture database immediately, not only shown on the view.
        assertTrue(PictureDBManager.getInstance(a).isFavorite(p.mId));
        // The server request is asynchronous, so the test waits for its query string to appear
        // under the snssdk log tag.
        waitFor(10, () -> logged("snssdk", "action=favorite&item_type=1&id=" + p.mId));
        a.finish();

        // a new start of the main screen replaces the feed with the server's pictures
        MainActivity main = feed(1);
        // Waits until the cached feed's first entry is a new Picture object. The favorite state
        // checked below must then come from the database, not from the Picture tapped before.
        waitFor(20, () -> AppData.inst().getListData("car", 4, 0).get(0).mItem != p);
        ExhibitionActivity2 b = tap(main, cell(main, 0));
        // The server's first picture carries the same id as before.
        assertEquals(p.mId, current(b).mId);
        favor = (ImageView) b.findViewById(R.id.favor);
        assertEquals(R.drawable.icon_collect_pressed, shadowOf(favor.getDrawable()).getCreatedFromResId());
        favor.performClick();
        assertEquals(R.drawable.icon_collect, shadowOf(favor.getDrawable()).getCreatedFromResId());
        // Tapping again removes the picture from the database.
        assertFalse(PictureDBManager.getInstance(a).isFavorite(p.mId));
    }

    @Test
    public void downloadSavesTheCachedPictureOrSaysWhyNot() throws Exception {
        final ExhibitionActivity2 a = openFromFeed(0);
        final Picture p = current(a);
        // The picture must be displayed, and so cached, before download has anything to copy.
        waitFor(20, () -> showsImage(a, a.mIndex));
        View download = a.findViewById(R.id.download);
        download.performClick();
        assertEquals(string(R.string.toast_download_successful), ShadowToast.getTextOfLatestToast());
        File saved = new File(BaseImageManager.getDownloadDir(), p.mId + ".jpg");
        File cached = new File(a.mImageManager.getImagePath(key(p)));
        // The saved bytes equal the cached bytes, so the download copies the file rather than
        // re-encoding it.
        assertArrayEquals(Files.readAllBytes(cached.toPath()), Files.readAllBytes(saved.toPath()));
        waitFor(10, () -> logged("snssdk", "action=download&item_type=1&id=" + p.mId));

        // With external storage removed, the cached file still exists, yet saving is refused with
        // the SD-card toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        download.performClick();
        assertEquals(string(R.string.toast_download_sdcard_unavail), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Restoring storage and deleting the cache isolates the not-cached message.
        cached.delete();
        download.performClick();
        assertEquals(string(R.string.toast_download_not_cached), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void similarOpensTheTagWhosePagerStopsAtItsList() throws Exception {
        ExhibitionActivity2 a = openFromFeed(0);
        Picture p = current(a);
        // Similar starts the tag screen for the current picture's tag.
        a.findViewById(R.id.btn_similar).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(TabedTagActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(p.mTag, intent.getStringExtra("tag"));

        // the tag's all-time hot list: its pager shows no similar button and pages no further
        TabedTagActivity tag = Robolectric.buildActivity(TabedTagActivity.class, intent).setup().get();
        ((ViewGroup) tag.findViewById(R.id.tab_bar)).getChildAt(3).performClick();
        // Idle so the click on the tab bar's fourth child takes effect before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        final LinearLayout line0 = (LinearLayout) tag.findViewById(R.id.line0);
        // Held by reference and re-read both by the wait and after the flip.
        final java.util.List<PictureRef> hot = AppData.inst().getListData(p.mTag, 2, 1);
        waitFor(20, () -> hot.size() > 0 && line0.getChildCount() > 0);
        int size = hot.size();
        ExhibitionActivity2 b = tap(tag, (ViewGroup) line0.getChildAt(0));
        // list_type 2 arrives in the pager's intent, and with it the similar button is hidden.
        assertEquals(2, b.getIntent().getIntExtra("list_type", 0));
        assertEquals(View.GONE, b.findViewById(R.id.btn_similar).getVisibility());
        // The number of GalleryQueryThread log entries serves as a count of queries made.
        int queries = ShadowLog.getLogsForTag("GalleryQueryThread").size();
        // The last picture of this list is shown, and after two seconds neither the list size nor
        // the query count may have grown.
        flip(b, size - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(size, hot.size());
        assertEquals(queries, ShadowLog.getLogsForTag("GalleryQueryThread").size());
    }
}
