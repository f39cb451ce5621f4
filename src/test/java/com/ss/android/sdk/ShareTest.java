/*
 * Tests the one-click share panel opened from the picture pager, and the share screen with its
 * comment list, comment dialog and platform choice, against the StubServer service. openPanel
 * reuses SpipeViewTest.openSummary to reach the pager. openShare continues from the panel's "more"
 * button to ShareActivity. login() plays the web login for any AuthActivity intent and returns the
 * result intent, which the tests hand back with receiveResult. A logged-out platform icon carries
 * a color filter, and ss_indicator shows whether a platform is selected. SpipeData holds login
 * flags and the session. StubServer.DOWN makes requests fail between setting and clearing it.
 */
package com.ss.android.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.newmedia.AppTestSupport;
import com.ss.android.sdk.activity.AccountActivity;
import com.ss.android.sdk.activity.AuthActivity;
import com.ss.android.sdk.activity.ShareActivity;
import com.ss.android.sdk.app.SpipeData;
import com.ss.android.sdk.data.PlatformItem;
import com.ss.stub.StubServer;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Quick share panel of the pager and the share screen with comments, against the SDK service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest extends AppTestSupport {

    /** Opens the pager on the picture as SpipeViewTest does and taps its share button. */
    static OneClickShareDialog openPanel(Picture p) throws Exception {
        // The summary view's context is the pager activity that owns the share button.
        Activity pager = (Activity) SpipeViewTest.openSummary(p).getContext();
        pager.findViewById(R.id.share).performClick();
        // The latest dialog must be the panel; any other dialog type fails the cast.
        OneClickShareDialog panel = (OneClickShareDialog) ShadowDialog.getLatestDialog();
        assertTrue(panel.isShowing());
        return panel;
    }

    /** The panel's "more": the panel closes and the share screen opens for the picture. */
    static ShareActivity openShare(Picture p) throws Exception {
        OneClickShareDialog panel = openPanel(p);
        ViewGroup table = (ViewGroup) panel.findViewById(R.id.share_buttons);
        ((ViewGroup) table.getChildAt(table.getChildCount() - 1)).getChildAt(0).performClick();
        assertFalse(panel.isShowing());
        // The panel's owner activity, the pager, starts the share screen for a result.
        Intent intent = shadowOf(panel.getOwnerActivity()).getNextStartedActivityForResult().intent;
        // a phone's screen is in touch mode, so the list keeps no selection on the footer
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        final View footer = share.findViewById(R.id.ss_footer_content);
        // The footer content hides once a page of comments has loaded, so callers get the share
        // screen with its first page in place.
        waitFor(20, () -> footer.getVisibility() == View.GONE);
        return share;
    }

    /**
     * Plays the login web page, which the WebView does not load here: fetches the page AuthActivity
     * would load and hands its redirect to the activity's WebViewClient. Returns the result.
     */
    public static Intent login(Intent auth) throws Exception {
        AuthActivity a = Robolectric.buildActivity(AuthActivity.class, auth).setup().get();
        // The whole page body is read into a string because the shadow WebView fetches nothing
        // itself.
        String page = new String(new URL(auth.getDataString()).openStream().readAllBytes(), StandardCharsets.UTF_8);
        // Takes everything after "url=" up to the next double quote, which is the redirect target.
        Matcher redirect = Pattern.compile("url=([^\"]+)\"").matcher(page);
        assertTrue(redirect.find());
        WebView web = (WebView) a.findViewById(R.id.ss_webview);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect.group(1)));
        // Handling the redirect sets RESULT_OK, and the intent returned is what the caller passes
        // to receiveResult.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void thePanelLogsAPlatformInAndSendsToIt() throws Exception {
        Picture p = SpipeViewTest.picture(107);
        int comments = SpipeCore.getCommentsCount(p);
        OneClickShareDialog panel = openPanel(p);
        Activity pager = panel.getOwnerActivity();
        View root = panel.getWindow().getDecorView();
        // The panel's visible texts in order: title bar, send, then the four platforms and "More".
        assertEquals("Cancel\nShare\nSend\nWeibo\nTencent Weibo\nRenren\nKaixin\nMore\n", visibleTexts(root));
        ViewGroup firstRow = (ViewGroup) ((ViewGroup) panel.findViewById(R.id.share_buttons)).getChildAt(0);
        assertEquals(4, firstRow.getChildCount());

        // nobody is logged in: the panel stays open
        panel.findViewById(R.id.send).performClick();
        assertEquals("Please select a platform that you are logged in to", toast());
        assertTrue(panel.isShowing());

        // a logged-out platform opens the login page; its result comes back to the pager
        OneClickShareView weibo = (OneClickShareView) firstRow.getChildAt(0);
        final ImageView icon = (ImageView) weibo.findViewById(R.id.ss_icon);
        // A set color filter is how a logged-out icon is greyed; after login it is removed, as
        // checked below.
        assertNotNull(icon.getDrawable().getColorFilter());
        weibo.performClick();
        ShadowActivity.IntentForResult auth = shadowOf(pager).getNextStartedActivityForResult();
        // The login is started for a result with the panel's REQ_CODE_AUTH, and the result below
        // goes back to the pager with that request.
        assertEquals(OneClickShareDialog.REQ_CODE_AUTH, auth.requestCode);
        shadowOf(pager).receiveResult(auth.intent, Activity.RESULT_OK, login(auth.intent));
        final View check = weibo.findViewById(R.id.ss_indicator);
        waitFor(20, () -> check.getVisibility() == View.VISIBLE);
        assertNull(icon.getDrawable().getColorFilter());
        // Only the platform just logged in is selected; Tencent Weibo's indicator stays GONE.
        assertEquals(View.GONE, firstRow.getChildAt(1).findViewById(R.id.ss_indicator).getVisibility());

        panel.findViewById(R.id.send).performClick();
        // The panel closes as soon as send is tapped; the "Sent" toast arrives later, once the
        // request has answered.
        assertFalse(panel.isShowing());
        waitFor(20, () -> "Sent".equals(toast()));
        // a share from the panel is no comment on the picture
        assertEquals(comments, SpipeCore.getCommentsCount(p));
    }

    @Test
    public void commentsPageInByTenAndAFailedPageOffersRetry() throws Exception {
        // the stand-in holds twelve comments on this picture (stubs/data/sdk_comments.tsv)
        ShareActivity share = openShare(SpipeViewTest.picture(102));
        final ListView list = (ListView) share.findViewById(R.id.ss_list);
        // Ten comments of the first page plus one footer row.
        assertEquals(10 + 1, list.getAdapter().getCount());
        assertEquals("Mountain roads and a sedan, classic weekend.",
                ((TextView) list.getChildAt(0).findViewById(R.id.ss_content)).getText().toString());

        // the next page fails while the server is down
        System.setProperty(StubServer.DOWN, "true");
        // Position 10 is the footer row after the ten comments; bringing it into view asks for the
        // next page, which fails while the server is down.
        list.setSelection(10);
        final View retry = share.findViewById(R.id.ss_retry);
        waitFor(20, () -> retry.getVisibility() == View.VISIBLE);
        TextView footerText = (TextView) share.findViewById(R.id.ss_text);
        assertEquals("Network error", footerText.getText().toString());

        System.clearProperty(StubServer.DOWN);
        retry.performClick();
        // Tapping retry puts the footer back into loading at once, before the request answers.
        assertEquals("Loading...", footerText.getText().toString());
        assertEquals(View.GONE, retry.getVisibility());
        // All twelve comments plus the footer.
        waitFor(20, () -> list.getAdapter().getCount() == 12 + 1);
        waitFor(20, () -> share.findViewById(R.id.ss_footer_content).getVisibility() == View.GONE);
    }

    @Test
    public void aCommentPostedFromTheShareScreenGoesOnTop() throws Exception {
        Picture p = SpipeViewTest.picture(108);
        ShareActivity share = openShare(p);
        final ListView list = (ListView) share.findViewById(R.id.ss_list);
        // The count includes the footer row, so one new comment makes it before + 1.
        final int before = list.getAdapter().getCount();
        share.findViewById(R.id.ss_top_bar).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        EditText text = (EditText) input.findViewById(R.id.ss_share_text);
        TextView left = (TextView) input.findViewById(R.id.ss_limit_text);
        View send = input.findViewById(R.id.ss_share_btn);
        assertEquals(p.getDefaultComment(share), text.getText().toString());
        // The counter shows how many characters are left out of 140.
        assertEquals(String.valueOf(140 - text.length()), left.getText().toString());
        // Sets 150 'x' characters; the field keeps 140 and the counter drops to 0.
        text.setText(new String(new char[150]).replace('\0', 'x'));
        assertEquals(140, text.length());
        assertEquals("0", left.getText().toString());

        // every platform is grey; Renren logs in from the dialog
        ViewGroup platforms = (ViewGroup) input.findViewById(R.id.ss_platform_list);
        View renren = platforms.getChildAt(2);
        assertNotNull(((ImageView) renren.findViewById(R.id.ss_icon)).getDrawable().getColorFilter());
        // With no platform logged in, sending is disabled.
        assertFalse(send.isEnabled());
        renren.performClick();
        ShadowActivity.IntentForResult auth = shadowOf(share).getNextStartedActivityForResult();
        shadowOf(share).receiveResult(auth.intent, Activity.RESULT_OK, login(auth.intent));
        final View check = renren.findViewById(R.id.ss_indicator);
        waitFor(20, () -> check.getVisibility() == View.VISIBLE);
        assertTrue(send.isEnabled());

        text.setText("   ");
        send.performClick();
        // Text made only of spaces is refused with a toast and the field is emptied.
        assertEquals("Please write something first", toast());
        assertEquals(0, text.length());

        text.setText("Great road for a test drive");
        send.performClick();
        // The dialog closes once the post has gone through and the list has grown by one.
        waitFor(20, () -> list.getAdapter().getCount() == before + 1);
        assertFalse(input.isShowing());
        View top = list.getChildAt(0);
        assertEquals("renren_sns_user", ((TextView) top.findViewById(R.id.ss_user)).getText().toString());
        assertEquals("Great road for a test drive", ((TextView) top.findViewById(R.id.ss_content)).getText().toString());
        // The new comment is the top row and names the platform it was posted to.
        assertEquals("from Renren", ((TextView) top.findViewById(R.id.ss_from)).getText().toString());

        // Weibo logs in too and Renren is deselected: the next start keeps that choice
        share.findViewById(R.id.ss_top_bar).performClick();
        final View weibo = platforms.getChildAt(0);
        weibo.performClick();
        auth = shadowOf(share).getNextStartedActivityForResult();
        shadowOf(share).receiveResult(auth.intent, Activity.RESULT_OK, login(auth.intent));
        waitFor(20, () -> weibo.findViewById(R.id.ss_indicator).getVisibility() == View.VISIBLE);
        renren.performClick();
        // Deselection in this dialog makes the indicator INVISIBLE, whereas the panel uses GONE
        // for an unselected platform.
        assertEquals(View.INVISIBLE, check.getVisibility());

        share.findViewById(R.id.ss_more).performClick();
        // ss_more opens the accounts screen.
        assertEquals(AccountActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
        share.findViewById(R.id.ss_back).performClick();
        assertTrue(share.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        // One comment was posted; the refused blank attempt is not counted.
        assertEquals(1, shadowOf(share).getResultIntent().getIntExtra(SpipeCore.KEY_POST_COUNT, 0));
        // The pause step is run by hand before restartApp, so anything the screen does on pause
        // has happened before the new process reads it.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(share);

        restartApp();
        ViewGroup row = (ViewGroup) ((ViewGroup) openPanel(p).findViewById(R.id.share_buttons)).getChildAt(0);
        // After the restart the panel shows the last choice: Weibo selected and Renren not.
        waitFor(20, () -> row.getChildAt(0).findViewById(R.id.ss_indicator).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row.getChildAt(2).findViewById(R.id.ss_indicator).getVisibility());
    }

    @Test
    public void anExpiredSessionLogsEveryPlatformOut() throws Exception {
        // the app last saw two platforms logged in; the service has expired the session since
        SpipeData spipe = SpipeData.instance();
        // The state is set directly: a session value the server treats as expired and two
        // platforms flagged as logged in.
        spipe.saveSession("expired_session");
        spipe.getPlatforms().get(0).mLogin = true;
        spipe.getPlatforms().get(1).mLogin = true;
        ShareActivity share = openShare(SpipeViewTest.picture(109));
        share.findViewById(R.id.ss_top_bar).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        final View send = input.findViewById(R.id.ss_share_btn);
        ViewGroup platforms = (ViewGroup) input.findViewById(R.id.ss_platform_list);
        // The dialog trusts the stored flags, so Weibo shows as selected before any request.
        assertEquals(View.VISIBLE, platforms.getChildAt(0).findViewById(R.id.ss_indicator).getVisibility());

        send.performClick();
        // Once the failed send logs every platform out, nothing is selected and send is disabled
        // again.
        waitFor(20, () -> !send.isEnabled());
        assertEquals("Sending failed: your login has expired", toast());
        for (PlatformItem pi : spipe.getPlatforms()) {
            assertFalse(pi.mLogin);
        }
        // Weibo's icon is greyed again.
        assertNotNull(((ImageView) platforms.getChildAt(0).findViewById(R.id.ss_icon)).getDrawable().getColorFilter());
    }
}
