/*
 * A tour of sharing from the pager. The share panel dialog comes first, then a login played by
 * answering the activity started for result with ShareTest.login's data, then a send that ends in
 * a toast. After that, the panel's last button opens ShareActivity, where a comment is typed and
 * posted. show composes dialog screenshots by hand, and settle gives background loads real time
 * while the looper runs. Each step reads the dialog or intent the previous click created, so the
 * order matters.
 */
package com.ss.android.gallery.car;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.android.gallery.base.activity.ExhibitionActivity2;
import com.ss.android.newmedia.AppTestSupport;
import com.ss.android.sdk.ShareTest;
import com.ss.android.sdk.activity.ShareActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start tour of sharing (mvn -Pstart test): from the feed the user opens a picture, taps share for
 * the quick share panel, logs Weibo in through the SDK service stand-in's login page and sends; then
 * "more" opens the share screen with the picture's comments, where the user posts one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppShare extends AppTestSupport {

    /**
     * Prints the dialog's texts and saves a screenshot of the screen under the dialog, drawn where
     * its window gravity puts it (Robolectric lays dialog windows out at the top left).
     */
    static void show(Activity activity, Dialog dialog, String name) throws Exception {
        // The activity's decor view is drawn first as the background, then dimmed, then the
        // dialog's decor view is drawn over it.
        View root = root(activity);
        View panel = dialog.getWindow().getDecorView();
        System.out.println("=== " + name + " (" + dialog.getClass().getSimpleName() + ") ===");
        System.out.print(visibleTexts(panel));
        // Sized to the activity's root, for example 720 x 1280 px for the 360 x 640 dp screen at
        // xhdpi.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // A translucent black over the drawn screen stands for the dim behind a dialog.
        canvas.drawColor(0x99000000);
        // Only the vertical bits of the window gravity count, so BOTTOM combined with
        // CENTER_HORIZONTAL is drawn at the bottom, while TOP or CENTER is drawn centred.
        boolean bottom = (dialog.getWindow().getAttributes().gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM;
        // The panel is always centred horizontally, with integer division. For example, with a 720
        // px root and a 600 px panel it is offset by 60; at the bottom its top sits at the root
        // height minus the panel height.
        canvas.translate((root.getWidth() - panel.getWidth()) / 2,
                bottom ? root.getHeight() - panel.getHeight() : (root.getHeight() - panel.getHeight()) / 2);
        panel.draw(canvas);
        StartApp.save(bitmap, name);
    }

    /** Lets the screen settle: background loads end and the main looper runs for the given time. */
    static void settle(int millis) throws Exception {
        // The end is in wall-clock time; waitFor gets millis / 1000 + 1 seconds, so it never times
        // out first. For example, 2000 ms gives a 3 s limit and 2500 ms also gives 3 s.
        final long end = System.currentTimeMillis() + millis;
        waitFor(millis / 1000 + 1, () -> System.currentTimeMillis() >= end);
    }

    @Test
    public void start() throws Exception {
        ExhibitionActivity2 pager = StartAppPager.openFirstPicture(StartApp.openMain());
        // The latest dialog right after opening is the slide hint; it is closed before the swipe.
        ShadowDialog.getLatestDialog().dismiss();
        // the user swipes on to the third picture
        ((ViewPager) pager.findViewById(R.id.pager)).setCurrentItem(2);
        // Gives the third picture time to load before sharing it.
        settle(2000);

        pager.findViewById(R.id.share).performClick();
        // The share panel is the dialog the click just created.
        Dialog panel = ShadowDialog.getLatestDialog();
        settle(2000);
        show(pager, panel, "share-1-panel");

        // Weibo is not logged in: its login page (played as the WebView would), then back to the panel
        ViewGroup firstRow = (ViewGroup) ((ViewGroup) panel.findViewById(R.id.share_buttons)).getChildAt(0);
        // The first button of the first row is the service that is not logged in yet; its click
        // starts the login page for a result.
        firstRow.getChildAt(0).performClick();
        ShadowActivity.IntentForResult auth = shadowOf(pager).getNextStartedActivityForResult();
        // Delivers RESULT_OK with ShareTest.login's data to the pager's onActivityResult, as the
        // login page would on success.
        shadowOf(pager).receiveResult(auth.intent, Activity.RESULT_OK, ShareTest.login(auth.intent));
        final View check = firstRow.getChildAt(0).findViewById(R.id.ss_indicator);
        // The check mark on that button shows once the login has been processed in the background.
        waitFor(20, () -> check.getVisibility() == View.VISIBLE);
        show(pager, panel, "share-2-panel-logged-in");
        panel.findViewById(R.id.send).performClick();
        // The toast is only set when the send finishes, so the looper is idled until one exists.
        waitFor(20, () -> ShadowToast.getTextOfLatestToast() != null);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        // "more": the share screen with the picture's comments
        pager.findViewById(R.id.share).performClick();
        // The second share click creates a new panel, so the latest dialog is read again.
        panel = ShadowDialog.getLatestDialog();
        ViewGroup table = (ViewGroup) panel.findViewById(R.id.share_buttons);
        ((ViewGroup) table.getChildAt(table.getChildCount() - 1)).getChildAt(0).performClick();
        // Set before ShareActivity is built, so its views start in touch mode.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class,
                shadowOf(pager).getNextStartedActivityForResult().intent).setup().get();
        final View footer = share.findViewById(R.id.ss_footer_content);
        // Waits until the footer is hidden, then settles 3 s more before the capture.
        waitFor(20, () -> footer.getVisibility() == View.GONE);
        settle(3000);
        StartApp.show(share, "share-3-comments");

        share.findViewById(R.id.ss_top_bar).performClick();
        // Clicking the top bar opens the input dialog, the latest dialog from then on.
        final Dialog input = ShadowDialog.getLatestDialog();
        settle(2000);
        show(share, input, "share-4-input");
        ((EditText) input.findViewById(R.id.ss_share_text)).setText("Took this road last week, it is even better in person.");
        input.findViewById(R.id.ss_share_btn).performClick();
        // The input dialog closes once the post is accepted, which is the signal to go on.
        waitFor(20, () -> !input.isShowing());
        final ListView list = (ListView) share.findViewById(R.id.ss_list);
        settle(3000);
        // The newest comment is expected in row 0; it is printed, not asserted.
        System.out.println("top comment: " + ((TextView) list.getChildAt(0).findViewById(R.id.ss_content)).getText());
        StartApp.show(share, "share-5-posted");
    }
}
