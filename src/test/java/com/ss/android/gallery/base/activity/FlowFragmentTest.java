/*
 * Robolectric tests drive the picture feed fragment through MainActivity and TabedTagActivity
 * against the stub server, and check paging, failure messages, pull-to-refresh, the stored list
 * after a restart and the tag tabs. The static helpers read the fragment's own fields (the two
 * columns mLL0 and mLL1, mData, mIsLoading, the load-more button and the notify view), so tests
 * poll those with waitFor instead of sleeping. StartApp reuses feed, notifying and scrollToTheEnd.
 * Tests that turn the server off through the StubServer.DOWN system property rely on it being
 * cleared before the server is needed again.
 */
package com.ss.android.gallery.base.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.data.PictureRef;
import com.ss.android.gallery.base.thread.GalleryQueryThread;
import com.ss.android.gallery.car.activity.MainActivity;
import com.ss.android.newmedia.AppTestSupport;
import com.ss.stub.StubServer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Extends AppTestSupport for waitFor, restartApp and whatever per-test reset it performs; each
 * test builds its own activity.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowFragmentTest extends AppTestSupport {

    /**
     * Finds the feed by the tag MainTabActivity uses, so it only works for activities that add the
     * fragment under MainTabActivity.FRAGMENT_TAG; it returns null if the fragment is not attached
     * yet.
     */
    public static FlowFragment feed(MainActivity main) {
        return (FlowFragment) main.getSupportFragmentManager().findFragmentByTag(MainTabActivity.FRAGMENT_TAG);
    }

    /**
     * Tab activities place the fragment in the R.id.realtabcontent container, so it is looked up
     * by id; a tab switch replaces it, which is why callers call this again after each click.
     */
    static FlowFragment tab(FragmentActivity activity) {
        return (FlowFragment) activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /**
     * Pictures are laid out in two columns, so the number shown is the sum of both; for example, a
     * first page of 20 appears as 20 however it is split between the columns.
     */
    static int laidOut(FlowFragment f) {
        return f.mLL0.getChildCount() + f.mLL1.getChildCount();
    }

    /**
     * True while the notify view is visible; the failure tests use its text for the error message.
     */
    public static boolean notifying(FlowFragment f) {
        return f.mNotifyView.getVisibility() == View.VISIBLE;
    }

    /** Scrolls to the bottom until the list has no more; answers the ids of its pictures. */
    public static List<Long> scrollToTheEnd(final FlowFragment f) throws Exception {
        // Keeps going while a page is still in flight even if the button has already gone, so the
        // last response is not missed.
        while (f.mLoadMoreButton.getVisibility() == View.VISIBLE || f.mIsLoading) {
            // Scrolling to the full height of the scroll view's only child reaches the bottom,
            // which is what asks for the next page.
            f.mScrollView.scrollTo(0, f.mScrollView.getChildAt(0).getHeight());
            waitFor(20, () -> !f.mIsLoading);
        }
        return ids(f.mData);
    }

    /**
     * Keeps the order of data, so callers can compare two lists position by position.
     */
    static List<Long> ids(List<PictureRef> data) {
        List<Long> ids = new ArrayList<Long>();
        for (PictureRef r : data) {
            ids.add(r.mItem.mId);
        }
        return ids;
    }

    /**
     * Each cell is a ViewGroup whose second child is the picture; a BitmapDrawable means the
     * picture was decoded, anything else means it is still a placeholder or was released.
     */
    static boolean hasBitmap(LinearLayout column, int index) {
        ImageView image = (ImageView) ((ViewGroup) column.getChildAt(index)).getChildAt(1);
        return image.getDrawable() instanceof BitmapDrawable;
    }

    /**
     * Builds an event at x = 100 with zero down and event times, so only the action and y vary
     * between the steps of a drag.
     */
    static void drag(View view, int action, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, y, 0));
    }

    /** On a landscape screen the jump to the bottom passes over pictures that were never on screen. */
    @Test
    @Config(qualifiers = "land")
    public void feedPagesThroughEveryPictureOnce() throws Exception {
        // setup() runs the activity through create, start and resume, so the fragment exists by
        // the time feed looks it up.
        final FlowFragment f = feed(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Waits for the first page of 20 and for the top picture of column 0 to be decoded, so the
        // later bitmap checks start from a loaded screen.
        waitFor(20, () -> laidOut(f) == 20 && hasBitmap(f.mLL0, 0));

        // the load-more button brings the next page, after the rank of the last picture
        f.mLoadMoreButton.performClick();
        // 20 from the first page plus 11 from the second gives the stub's 31.
        waitFor(20, () -> laidOut(f) == 31);
        // the stub holds 31 still pictures for the feed: each is there once
        assertEquals(31, new HashSet<Long>(ids(f.mData)).size());
        // Together with the set size above this proves 31 distinct ids and no repeats; the set
        // alone would not catch a duplicate.
        assertEquals(31, f.mData.size());
        // each picture carries the server's comment count: 40 on picture 101 (stubs/data/pictures.tsv)
        assertEquals(40, f.mData.get(ids(f.mData).indexOf(101L)).mItem.mCommentCount);

        // at the bottom the list asks again; the server has no more, so the button goes away
        f.mScrollView.scrollTo(0, f.mScrollView.getChildAt(0).getHeight());
        // Both conditions are needed: the button may only be hidden once the final request has
        // returned.
        waitFor(20, () -> !f.mIsLoading && f.mLoadMoreButton.getVisibility() == View.GONE);
        // The empty last page adds nothing, so the count stays at 31.
        assertEquals(31, laidOut(f));
        // scrolled down, the bottom pictures are loaded and none above them holds a bitmap
        waitFor(20, () -> hasBitmap(f.mLL0, f.mLL0.getChildCount() - 1));
        // mVisibleIndice0[0] is used as the first row of column 0 still counted by the fragment;
        // every row before it must have let its bitmap go.
        for (int i = 0; i < f.mVisibleIndice0[0]; i++) {
            assertFalse(hasBitmap(f.mLL0, i));
        }
    }

    @Test
    public void failuresAreShownAndPullToRefreshRecovers() throws Exception {
        // The active network is saved first so it can be put back after the offline part.
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // Both the stub server and the device network go down, and the fragment reports the
        // missing network first.
        System.setProperty(StubServer.DOWN, "true");
        shadowOf(cm).setActiveNetworkInfo(null);
        final FlowFragment f = feed(Robolectric.buildActivity(MainActivity.class).setup().get());
        waitFor(20, () -> f.mNotifyView.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.network_unavailable), f.mNotifyView.getText().toString());

        // pulled down past the header and released, the list asks again: the server fails
        shadowOf(cm).setActiveNetworkInfo(network);
        // The label inside the pull-to-refresh header shows which state the gesture has reached.
        TextView label = (TextView) f.mPullToRefresh.findViewById(R.id.pull_to_refresh_text);
        drag(f.mPullToRefresh, MotionEvent.ACTION_DOWN, 10);
        // A small move first, then a long one: the move from 40 to 400 passes the header height
        // and flips the label to the release text.
        drag(f.mPullToRefresh, MotionEvent.ACTION_MOVE, 40);
        drag(f.mPullToRefresh, MotionEvent.ACTION_MOVE, 400);
        assertEquals(app.getString(R.string.pull_to_refresh_release_label), label.getText().toString());
        drag(f.mPullToRefresh, MotionEvent.ACTION_UP, 400);
        assertEquals(app.getString(R.string.pull_to_refresh_refreshing_label), label.getText().toString());
        // The view is still visible from the offline error; hiding it lets the wait below see the
        // new failure instead of returning at once.
        f.mNotifyView.setVisibility(View.GONE);
        waitFor(20, () -> f.mNotifyView.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.network_error), f.mNotifyView.getText().toString());
        // After the failure the header goes back to its idle pull label.
        assertEquals(app.getString(R.string.pull_to_refresh_pull_label), label.getText().toString());

        // with the server back, the next pull shows the list
        System.clearProperty(StubServer.DOWN);
        drag(f.mPullToRefresh, MotionEvent.ACTION_DOWN, 10);
        drag(f.mPullToRefresh, MotionEvent.ACTION_MOVE, 40);
        drag(f.mPullToRefresh, MotionEvent.ACTION_MOVE, 400);
        drag(f.mPullToRefresh, MotionEvent.ACTION_UP, 400);
        // The successful refresh lays out a fresh first page of 20 and clears the error view.
        waitFor(20, () -> laidOut(f) == 20);
        assertEquals(View.GONE, f.mNotifyView.getVisibility());
        assertEquals(app.getString(R.string.pull_to_refresh_pull_label), label.getText().toString());
    }

    @Test
    public void aRestartShowsTheStoredListFirst() throws Exception {
        // The first run saves its first page; only files survive restartApp.
        final FlowFragment first = feed(Robolectric.buildActivity(MainActivity.class).setup().get());
        waitFor(20, () -> laidOut(first) == 20);
        List<Long> shown = ids(first.mData);

        // a new process keeps the files only; its server does not answer
        restartApp();
        System.setProperty(StubServer.DOWN, "true");
        final FlowFragment f = feed(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Waiting for the error shows that the refresh has failed, so any list shown now must be
        // the stored one.
        waitFor(20, () -> f.mNotifyView.getVisibility() == View.VISIBLE);
        assertEquals(20, laidOut(f));
        // Same ids in the same order, which proves the stored list is shown as it was saved.
        assertEquals(shown, ids(f.mData));
    }

    @Test
    public void tagListsPageByTimeAndByOffset() throws Exception {
        // The extras give the tab activity its title, tag, and the base URLs for the recent and
        // hot lists, built by GalleryQueryThread for the tag "car".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TabedTagActivity.class);
        intent.putExtra("title", "car");
        intent.putExtra("tag", "car");
        intent.putExtra("url_header", GalleryQueryThread.getRecentUrl("car"));
        intent.putExtra("hot_url_header", GalleryQueryThread.getHotUrl("car"));
        final TabedTagActivity activity = Robolectric.buildActivity(TabedTagActivity.class, intent).setup().get();
        // Children of the tab bar are the tabs; the test clicks index 1 for the week and index 3
        // for all time.
        final ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.tab_bar);

        // The recent tab may not have attached its fragment yet, so tab is checked for null before
        // counting.
        waitFor(20, () -> tab(activity) != null && laidOut(tab(activity)) == 20);
        List<PictureRef> recent = tab(activity).mData;
        for (int i = 1; i < recent.size(); i++) {
            // Strictly newer first: two pictures with the same time stamp would fail this test.
            assertTrue(recent.get(i - 1).mItem.mTimeStamp > recent.get(i).mItem.mTimeStamp);
        }

        // the week's hot list: pictures of the last seven days, most digged first
        tabs.getChildAt(1).performClick();
        // mListType 2 marks the hot list; the stub has 6 pictures in the last seven days.
        waitFor(20, () -> tab(activity).mListType == 2 && laidOut(tab(activity)) == 6);
        List<PictureRef> week = tab(activity).mData;
        for (int i = 1; i < week.size(); i++) {
            // Greater than or equal, because equal digg counts are allowed between neighbours.
            assertTrue(week.get(i - 1).mItem.mDiggCount >= week.get(i).mItem.mDiggCount);
        }
        assertTrue(tabs.getChildAt(1).isSelected());

        // all time: the next page starts at offset 20, where the server has no more
        tabs.getChildAt(3).performClick();
        // mHotType 1 together with a full page of 20 marks the all-time list.
        waitFor(20, () -> tab(activity).mHotType == 1 && laidOut(tab(activity)) == 20);
        final FlowFragment all = tab(activity);
        all.mLoadMoreButton.performClick();
        // The fragment is captured once, so the wait follows the same instance that got the click.
        waitFor(20, () -> !all.mIsLoading);
        assertEquals(View.GONE, all.mLoadMoreButton.getVisibility());
        // The empty page at offset 20 leaves the list unchanged at 20.
        assertEquals(20, all.mData.size());
    }
}
