/*
 * Drives the SDK accounts screen against the StubServer service: binding a platform through the
 * login page, unbinding with a confirm dialog, a failed unbind, a login whose session comes back
 * expired, and the login screen's handling of URLs. bind() is the shared path: it taps a row,
 * replays the login intent in AuthActivity, fetches the real page from the server, feeds that
 * page's redirect to the WebViewClient and delivers AuthActivity's result back between stop and
 * restart. Rows are read through shown(). The StubServer.DOWN system property makes requests fail
 * between setting and clearing it. SpipeData holds the session and each platform's mLogin flag,
 * and the tests read it after the UI has changed.
 */
package com.ss.android.sdk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.ss.android.gallery.car.activity.MainActivity;
import com.ss.android.newmedia.AppTestSupport;
import com.ss.android.newmedia.R;
import com.ss.android.sdk.activity.AccountActivity;
import com.ss.android.sdk.activity.AuthActivity;
import com.ss.android.sdk.app.SpipeData;
import com.ss.stub.StubServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Binding and unbinding the sharing platforms on the accounts screen, against the SDK service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestSupport {

    /**
     * Children of ss_accounts_container are in platform order: 0 Weibo, 1 Tencent Weibo, 2 Renren,
     * 3 Kaixin, as the first test asserts. SpipeData.getPlatforms() uses the same indexes.
     */
    public static View row(AccountActivity a, int index) {
        return ((ViewGroup) a.findViewById(R.id.ss_accounts_container)).getChildAt(index);
    }

    /** What the row shows: the platform's name, then its nickname or the hint. */
    public static String shown(AccountActivity a, int index) {
        // visibleTexts ends each text with a line break, so a row showing "Weibo" and "Tap to
        // bind" becomes "Weibo\nTap to bind\n"; trim drops the last break and the replace gives
        // "Weibo|Tap to bind", the form the assertions compare.
        return visibleTexts(row(a, index)).trim().replace('\n', '|');
    }

    /**
     * Taps the unbound row and plays the login page's part: the test fetches the page AuthActivity
     * loads and hands its redirect to AuthActivity's WebViewClient; the result goes back to the
     * accounts screen as Android delivers it (stopped, result, resumed). Returns the login intent.
     */
    public static Intent bind(ActivityController<AccountActivity> c, int index) throws Exception {
        AccountActivity a = c.get();
        row(a, index).performClick();
        Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
        c.pause().stop();
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, login).setup().get();
        WebView web = (WebView) auth.findViewById(R.id.ss_webview);
        String page = shadowOf(web).getLastLoadedUrl();
        // The WebView loads exactly the URL in the login intent's data, so the page fetched below
        // is the one the login screen would show.
        assertEquals(login.getDataString(), page);
        String html;
        // The page is fetched over a real connection because the shadow WebView only records the
        // URL and renders nothing; try-with-resources closes the stream.
        try (InputStream in = new URL(page).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Captures the target of an immediate meta refresh: for content="0;url=X" group 1 is X,
        // stopping at the next double quote.
        Matcher m = Pattern.compile("http-equiv=\"refresh\" content=\"0;url=([^\"]+)\"").matcher(html);
        assertTrue(html, m.find());
        // Returning true means the client handled the redirect itself instead of letting the
        // WebView load it; handling it must also finish AuthActivity, which is checked next.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, m.group(1)));
        assertTrue(auth.isFinishing());
        // The result AuthActivity set before finishing is paired with the original login intent,
        // so the accounts screen sees the answer to its own request.
        shadowOf(a).receiveResult(login, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        c.restart().resume();
        return login;
    }

    /** Confirms the unbind dialog of the row and runs the main looper until the click has reached the app. */
    static void confirmUnbind(AccountActivity a, int index) {
        row(a, index).performClick();
        // The row click must have opened a dialog for the latest one to be this unbind dialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs at most ten main-looper tasks and stops as soon as the row shows "Unbinding...".
        // The caller therefore gets control while the unbind request is still running. If the text
        // never appears, the loop simply ends and the caller's assertions fail.
        for (int i = 0; i < 10 && !shown(a, index).endsWith("|Unbinding..."); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    @Test
    public void theSettingButtonListsThePlatformsAndBindsOneThroughTheLoginPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.setting).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        final ActivityController<AccountActivity> c = Robolectric.buildActivity(AccountActivity.class, open).setup();
        final AccountActivity a = c.get();
        assertEquals(4, ((ViewGroup) a.findViewById(R.id.ss_accounts_container)).getChildCount());
        assertEquals("Weibo|Tap to bind", shown(a, 0));
        assertEquals("Tencent Weibo|Tap to bind", shown(a, 1));
        assertEquals("Renren|Tap to bind", shown(a, 2));
        assertEquals("Kaixin|Tap to bind", shown(a, 3));
        ImageView icon = (ImageView) row(a, 1).findViewById(R.id.ss_icon);
        // getCreatedFromResId tells which drawable resource the icon was loaded from.
        assertEquals(R.drawable.ss_platform_tencent, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // No session exists before the first bind, so the login URL carries no session_key.
        assertNull(bind(c, 1).getData().getQueryParameter("session_key"));
        // The row changes only after the result is processed in the background, so the test waits
        // for it.
        waitFor(20, () -> shown(a, 1).equals("Tencent Weibo|qq_weibo_user"));
        assertEquals("Weibo|Tap to bind", shown(a, 0));

        // a second platform joins the same session, and a new process finds both in the stored session
        String session = SpipeData.instance().getSession();
        Uri login = bind(c, 0).getData();
        // The second login URL carries the stored session, which is how both platforms end up on
        // one session.
        assertEquals(session, login.getQueryParameter("session_key"));
        assertEquals("https", login.getScheme());
        waitFor(20, () -> shown(a, 0).equals("Weibo|sina_weibo_user"));
        // the session is kept in the app's private files, not on shared storage
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "spipe_session.dat").isFile());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Android/data/com.ss.spipe/cache/spipe_session.dat").exists());
        restartApp();
        // Built without an intent, this screen can only fill its rows from the stored session,
        // which is what the restart checks.
        final AccountActivity again = Robolectric.buildActivity(AccountActivity.class).setup().get();
        waitFor(20, () -> shown(again, 0).equals("Weibo|sina_weibo_user")
                && shown(again, 1).equals("Tencent Weibo|qq_weibo_user"));
        assertEquals(session, SpipeData.instance().getSession());
    }

    @Test
    public void unbindAsksFirstAndShowsTheBindHint() throws Exception {
        final ActivityController<AccountActivity> c = Robolectric.buildActivity(AccountActivity.class).setup();
        final AccountActivity a = c.get();
        bind(c, 2);
        waitFor(20, () -> shown(a, 2).equals("Renren|renren_sns_user"));

        row(a, 2).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Unbind your Renren account?", shadowOf(dialog).getMessage().toString());
        // The negative button only closes the dialog; idle() runs the queued dismissal before the
        // checks.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("Renren|renren_sns_user", shown(a, 2));

        confirmUnbind(a, 2);
        // confirmUnbind returns as soon as this text shows, so the request is still running here.
        assertEquals("Renren|Unbinding...", shown(a, 2));
        // a tap while the request runs asks nothing
        row(a, 2).performClick();
        // No new dialog opens: the latest dialog is still the one just confirmed, which is now
        // closed.
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
        waitFor(20, () -> shown(a, 2).equals("Renren|Tap to bind"));
        // Index 2 of the platform list is Renren, matching the row index.
        assertFalse(SpipeData.instance().getPlatforms().get(2).mLogin);

        // the service dropped it: the states fetched after the next bind list Kaixin alone
        bind(c, 3);
        waitFor(20, () -> shown(a, 3).equals("Kaixin|kaixin_sns_user"));
        assertEquals("Renren|Tap to bind", shown(a, 2));
    }

    @Test
    public void aFailedUnbindToastsAndRestoresTheRow() throws Exception {
        final ActivityController<AccountActivity> c = Robolectric.buildActivity(AccountActivity.class).setup();
        final AccountActivity a = c.get();
        bind(c, 0);
        waitFor(20, () -> shown(a, 0).equals("Weibo|sina_weibo_user"));

        // The server goes down only after the bind, so only the unbind request fails.
        System.setProperty(StubServer.DOWN, "true");
        confirmUnbind(a, 0);
        waitFor(20, () -> ShadowToast.shownToastCount() > 0);
        assertEquals("Unbinding failed: network error", ShadowToast.getTextOfLatestToast());
        assertEquals("Weibo|sina_weibo_user", shown(a, 0));
        // A failed unbind leaves SpipeData's login flag set as well as the row text.
        assertTrue(SpipeData.instance().getPlatforms().get(0).mLogin);

        // the row takes taps again
        System.clearProperty(StubServer.DOWN);
        // After the server is back, the same confirm path completes, which shows the failure left
        // the row usable.
        confirmUnbind(a, 0);
        waitFor(20, () -> shown(a, 0).equals("Weibo|Tap to bind"));
    }

    @Test
    public void aLoginWhoseSessionTheServiceReportsExpiredLogsEveryPlatformOut() throws Exception {
        final ActivityController<AccountActivity> c = Robolectric.buildActivity(AccountActivity.class).setup();
        final AccountActivity a = c.get();
        bind(c, 0);
        waitFor(20, () -> shown(a, 0).equals("Weibo|sina_weibo_user"));

        // the next login hands back a session that the service already reports expired
        row(a, 1).performClick();
        // The login page is skipped here: the result is built by hand. Its "callback" extra is a
        // URL in the app's own scheme, "snssdk" followed by the app id, carrying
        // session_key=expired_session.
        Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent result = new Intent().putExtra("callback",
                "snssdk" + SpipeCore.getAppId() + "://auth/?session_key=expired_session");
        // The result arrives while the screen is stopped and is followed by restart and resume,
        // the same order bind() uses.
        c.pause().stop();
        shadowOf(a).receiveResult(login, android.app.Activity.RESULT_OK, result);
        c.restart().resume();
        waitFor(20, () -> ShadowToast.shownToastCount() > 0);
        assertEquals("Your login has expired, please log in again", ShadowToast.getTextOfLatestToast());
        // Weibo, bound earlier on the old session, is logged out too, not only the platform being
        // logged in.
        assertEquals("Weibo|Tap to bind", shown(a, 0));
        assertEquals("Tencent Weibo|Tap to bind", shown(a, 1));
        // The expired session value itself stays stored even though every platform is logged out.
        assertEquals("expired_session", SpipeData.instance().getSession());
    }

    @Test
    public void theLoginScreenFollowsHttpPagesAndClosesOnOtherUrls() throws Exception {
        Intent page = new Intent(RuntimeEnvironment.getApplication(), AuthActivity.class)
                .setData(Uri.parse(SpipeData.getLoginUrl(SpipeCore.getAppId(), "renren_sns", null)));
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, page).setup().get();
        WebView web = (WebView) auth.findViewById(R.id.ss_webview);
        // An http(s) page is left to the WebView to load, so the client returns false and the
        // activity stays open.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://api.sdk.example/next"));
        assertFalse(auth.isFinishing());

        Intent other = new Intent(RuntimeEnvironment.getApplication(), AuthActivity.class)
                .setData(Uri.parse("file:///sdcard/login.html"));
        AuthActivity closed = Robolectric.buildActivity(AuthActivity.class, other).setup().get();
        // A file: URL closes the login screen during setup, with no tap, and reports
        // RESULT_CANCELED.
        assertTrue(closed.isFinishing());
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(closed).getResultCode());
    }
}
