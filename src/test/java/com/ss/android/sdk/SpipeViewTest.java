/*
 * Tests the comment summary under a picture in the pager (ExhibitionActivity2): counts, the newest
 * comments, avatar caching, the share screen intents, digg handling, and retry after failures.
 * picture() builds a Picture from an id, and the id selects which comments the StubServer service
 * holds. openSummary puts the picture into AppData's "car" list if it is empty, starts the pager
 * and waits until the first page's summary has left its loading state. ShareTest reuses both
 * helpers. StubServer.DOWN makes requests fail between setting and clearing it.
 */
package com.ss.android.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.activity.ExhibitionActivity2;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.data.PictureRef;
import com.ss.android.newmedia.AppTestSupport;
import com.ss.android.sdk.activity.ShareActivity;
import com.ss.android.sdk.app.SpipeData;
import com.ss.stub.StubServer;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The summary under each picture of the pager, against the SDK service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SpipeViewTest extends AppTestSupport {

    /**
     * Every field except the id is fixed. mUrl embeds the id, so pictures with different ids also
     * have different URLs, for example 120 gives ".../image/120/large.jpg".
     */
    static Picture picture(long id) {
        Picture p = new Picture();
        p.mId = id;
        p.mTag = "car";
        p.mUrl = "https://api.gallery.example/image/" + id + "/large.jpg";
        p.mWidth = 480;
        p.mHeight = 320;
        p.mDesc = "picture " + id;
        return p;
    }

    /** Opens the pager on the picture as the list screen does, through the list AppData holds. */
    static View openSummary(Picture p) throws Exception {
        // Uses the same tag and the same two values that go into list_type and hot_type below, so
        // the pager reads this list.
        List<PictureRef> list = AppData.inst().getListData("car", 2, 2);
        // The picture is added only to an empty list. When openSummary is called twice in one
        // test, as in the digg test, the second call finds the list filled and opens the same
        // picture again at index 0.
        if (list.isEmpty()) {
            list.add(new PictureRef(p));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExhibitionActivity2.class);
        intent.putExtra("tag", "car");
        intent.putExtra("index", 0);
        intent.putExtra("list_type", 2);
        intent.putExtra("hot_type", 2);
        ExhibitionActivity2 a = Robolectric.buildActivity(ExhibitionActivity2.class, intent).setup().get();
        final ViewGroup pager = (ViewGroup) a.findViewById(R.id.pager);
        // Pager pages are added after setup, so the test waits for the first one.
        waitFor(20, () -> pager.getChildCount() > 0);
        final View summary = pager.getChildAt(0).findViewById(R.id.sdk_view);
        // The progress view leaves once the summary has loaded or failed;
        // aFailedSummaryOffersRetry relies on the failed case ending the wait too.
        waitFor(20, () -> summary.findViewById(R.id.ss_progress).getVisibility() != View.VISIBLE);
        return summary;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void summaryShowsCountsAndTheLatestFiveComments() throws Exception {
        Picture p = picture(120);
        View summary = openSummary(p);
        assertEquals(View.VISIBLE, summary.findViewById(R.id.ss_summary).getVisibility());
        // the stand-in holds six comments on this picture (stubs/data/sdk_comments.tsv), the newest first
        assertEquals("6 comments", text(summary, R.id.ss_comment_count));
        assertEquals(6, SpipeCore.getCommentsCount(p));
        assertEquals("0", text(summary, R.id.ss_digg));
        ViewGroup rows = (ViewGroup) summary.findViewById(R.id.ss_comment_container);
        // Only five of the six comments are shown in the summary.
        assertEquals(5, rows.getChildCount());
        View newest = rows.getChildAt(0);
        assertEquals("Tom", text(newest, R.id.ss_user));
        assertEquals("Time to get the scraper out.", text(newest, R.id.ss_content));
        assertEquals("from Tencent Weibo", text(newest, R.id.ss_from));
        // The time must have the form "MM-dd HH:mm", two digits in each part.
        assertTrue(text(newest, R.id.ss_time).matches("\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        final ImageView avatar = (ImageView) newest.findViewById(R.id.ss_avatar);
        // The avatar arrives later as a bitmap, and loading it must leave a file in the avatar
        // cache on external storage.
        waitFor(20, () -> avatar.getDrawable() instanceof BitmapDrawable);
        File avatars = new File(Environment.getExternalStorageDirectory(), "Android/data/com.ss.spipe/cache/avatar");
        assertTrue(avatars.list().length > 0);

        // "more" and the comment count open the share screen for this picture
        ShadowActivity activity = shadowOf((android.app.Activity) summary.getContext());
        summary.findViewById(R.id.ss_more_view).performClick();
        ShadowActivity.IntentForResult more = activity.getNextStartedActivityForResult();
        assertEquals(ShareActivity.class.getName(), more.intent.getComponent().getClassName());
        // Both the "more" view and the count open ShareActivity; the KEY_USER_LABEL extra tells
        // them apart, LABEL_MORE here and LABEL_BUTTON below.
        assertEquals(SpipeCore.REQ_SOCIAL_SDK, more.requestCode);
        assertEquals(p.mUrl, more.intent.getStringExtra("data_url"));
        assertEquals(120L, more.intent.getLongExtra("item_id", 0));
        assertEquals(SpipeCore.LABEL_MORE, more.intent.getStringExtra(SpipeCore.KEY_USER_LABEL));
        summary.findViewById(R.id.ss_comment_count).performClick();
        Intent comments = activity.getNextStartedActivityForResult().intent;
        assertEquals(SpipeCore.LABEL_BUTTON, comments.getStringExtra(SpipeCore.KEY_USER_LABEL));
    }

    @Test
    public void diggCountsOnceAndARepeatGetsTheHint() throws Exception {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // A fixed device id is set because the service's repeat-digg answer below depends on the
        // device.
        shadowOf(tm).setDeviceId("digg-device");
        Picture p = picture(103);
        // two screens show the picture before either diggs
        View first = openSummary(p);
        View second = openSummary(p);
        int before = Integer.parseInt(text(first, R.id.ss_digg));

        // a second tap while the first is on its way is dropped
        final View digg = first.findViewById(R.id.ss_digg);
        digg.performClick();
        digg.performClick();
        // The first tap selects the view; the second tap, made before the answer, changes nothing,
        // so only one toast shows and the count rises by one.
        waitFor(20, () -> digg.isSelected());
        assertEquals(String.valueOf(before + 1), text(first, R.id.ss_digg));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Liked", ShadowToast.getTextOfLatestToast());
        // SpipeData's summary for the same url, id and tag shows the same single increase.
        assertEquals(before + 1, SpipeData.instance().getItemSummary(p.mUrl, p.mId, p.mTag, null, 1, 5).mDiggCount);

        // the other screen still offers digg; the service answers that this device already dugg
        final View digg2 = second.findViewById(R.id.ss_digg);
        digg2.performClick();
        waitFor(20, () -> digg2.isSelected());
        assertEquals("You already liked this", ShadowToast.getTextOfLatestToast());
        // The second screen's count now matches the first, although its own tap was not counted.
        assertEquals(String.valueOf(before + 1), text(second, R.id.ss_digg));
        assertEquals(before + 1, SpipeData.instance().getItemSummary(p.mUrl, p.mId, p.mTag, null, 1, 5).mDiggCount);
    }

    @Test
    public void aFailedSummaryOffersRetry() throws Exception {
        Picture p = picture(104);
        System.setProperty(StubServer.DOWN, "true");
        View summary = openSummary(p);
        assertEquals(View.VISIBLE, summary.findViewById(R.id.ss_error).getVisibility());
        assertEquals(View.GONE, summary.findViewById(R.id.ss_summary).getVisibility());
        // -1 reports that no summary has been loaded for the picture.
        assertEquals(-1, SpipeCore.getCommentsCount(p));

        System.clearProperty(StubServer.DOWN);
        final View retry = summary.findViewById(R.id.ss_retry);
        retry.performClick();
        waitFor(20, () -> retry.getVisibility() != View.VISIBLE);
        waitFor(20, () -> summary.findViewById(R.id.ss_summary).getVisibility() == View.VISIBLE);
        // Picture 104 has no comments on the server.
        assertEquals("0 comments", text(summary, R.id.ss_comment_count));

        // a digg that fails can be tried again
        System.setProperty(StubServer.DOWN, "true");
        final View digg = summary.findViewById(R.id.ss_digg);
        digg.performClick();
        // The failed digg shows exactly one toast and leaves the view unselected, so it can be
        // tapped again.
        waitFor(20, () -> ShadowToast.shownToastCount() == 1);
        assertEquals("Network error", ShadowToast.getTextOfLatestToast());
        System.clearProperty(StubServer.DOWN);
        digg.performClick();
        waitFor(20, () -> digg.isSelected());
        // Only the second, successful digg counted: 0 becomes 1.
        assertEquals("1", text(summary, R.id.ss_digg));
    }
}
