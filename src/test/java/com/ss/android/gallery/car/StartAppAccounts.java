/*
 * Tours the accounts screen with screenshots: from the main screen's setting button it opens
 * AccountActivity, binds the first account through AccountTest.bind and then unbinds it through
 * the confirmation dialog. Each step waits on the text AccountTest.shown reads from row 0, so the
 * screenshot comes after the row has changed. The ActivityController is kept because bind needs
 * it.
 */
package com.ss.android.gallery.car;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.ss.android.gallery.car.activity.MainActivity;
import com.ss.android.newmedia.AppTestSupport;
import com.ss.android.sdk.AccountTest;
import com.ss.android.sdk.activity.AccountActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start tour of the accounts screen (mvn -Pstart test): from the main screen's "setting" button the
 * user opens the accounts, binds Weibo through the SDK service stand-in's login page, and unbinds it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppAccounts extends AppTestSupport {

    @Test
    public void start() throws Exception {
        // StartApp.openMain runs the splash and waits for the feed, so this tour starts from a
        // loaded main screen.
        MainActivity main = StartApp.openMain();

        main.findViewById(R.id.setting).performClick();
        // The next started intent is the one the setting button sent; the activity is built from
        // it and kept as a controller.
        final ActivityController<AccountActivity> c = Robolectric.buildActivity(AccountActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        final AccountActivity accounts = c.get();
        StartApp.show(accounts, "accounts-1-list");

        // the test plays the login page's part: it fetches the page and hands its redirect to the login screen
        AccountTest.bind(c, 0);
        // The row's shown text ends with the bound user name once the bind has finished.
        waitFor(20, () -> AccountTest.shown(accounts, 0).endsWith("|sina_weibo_user"));
        StartApp.show(accounts, "accounts-2-bound");

        AccountTest.row(accounts, 0).performClick();
        // Clicking a bound row opens a dialog, and the latest dialog is taken as that one.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        View panel = dialog.getWindow().getDecorView();
        System.out.print(visibleTexts(panel));
        // The positive button confirms the unbind; the row then goes back to the bind prompt.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(20, () -> AccountTest.shown(accounts, 0).endsWith("|Tap to bind"));
        StartApp.show(accounts, "accounts-3-unbound");
    }
}
