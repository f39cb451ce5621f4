/*
 * Robolectric tours that print and capture what the user sees of the app's alerts and scheduled
 * notices. alert() moves the looper clock past the fetch interval, opens the main screen, idles
 * the main looper until the alert is due, captures it and follows its positive button. notice()
 * plays the alarm chain by hand. The daily alarm's saved intent starts NotifyService, which
 * schedules a notice alarm. That alarm's intent starts the service again to post a notification,
 * and the notification's content intent starts it a third time to open the notice's page. Each
 * step reads its intent from the previous step's PendingIntent, so the order is fixed.
 */
package com.ss.android.gallery.car;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ss.android.gallery.car.activity.MainActivity;
import com.ss.android.newmedia.AppTestSupport;
import com.ss.android.newmedia.NoticeTest;
import com.ss.android.newmedia.NotifyService;

import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start tour of the in-app alert and the scheduled notices (mvn -Pstart test): the stand-in's alert
 * shows on the main screen once the app has been used for its latency; the daily alarm fetches the
 * notices, a notice's alarm posts its notification, and a tap on it opens the notice's page. The
 * looper clock stands in for the time that passes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppNotices extends AppTestSupport {

    /**
     * With BaseAppData instrumented, idleFor moves both the looper's posted checks and the app's
     * own sense of elapsed time.
     */
    @Test
    @Config(instrumentedPackages = "com.ss.android.newmedia.BaseAppData")
    public void alert() throws Exception {
        // as in NoticeTest: the looper clock starts near 0, and alerts are fetched 15 minutes after the last fetch
        ShadowSystemClock.advanceBy(Duration.ofMinutes(16));
        MainActivity main = StartApp.openMain();
        // After 20 s the first alert is not yet due, since NoticeTest expects its check 30 s after
        // the resume, so this print shows whether one came early.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        System.out.println("alert after 20 s of use: " + ShadowAlertDialog.getLatestAlertDialog());
        // 15 more seconds bring the total to 35 s of use, past the 30 s latency, so the alert is
        // expected to be the latest dialog now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("alert after 35 s of use: " + shadowOf(alert).getTitle() + " / " + shadowOf(alert).getMessage());
        StartApp.show(alert.getWindow().getDecorView(), "notices-1-alert");
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs any work the click posted before the started activity is read from the main screen.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("its button opens " + shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void notice() throws Exception {
        // Opening the main screen runs the app's start, which schedules the daily alarm read
        // below.
        StartApp.openMain();

        Context app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Taken to be the daily alarm, the one whose intent carries no data Uri, unlike the notice
        // alarms picked out by noticeAlarms.
        ScheduledAlarm daily = shadowOf(alarms).getNextScheduledAlarm();
        System.out.println("daily alarm at " + new Date(daily.triggerAtTime));
        // Building the service from the alarm's saved intent plays the alarm firing; start ids 1,
        // 2 and 3 keep the three starts apart.
        Robolectric.buildService(NotifyService.class, shadowOf(daily.operation).getSavedIntent()).create()
                .startCommand(0, 1);
        // The fetch finishes in the background, so the looper is idled until a notice alarm
        // appears, failing after 10 s.
        waitFor(10, () -> !NoticeTest.noticeAlarms(alarms).isEmpty());
        ScheduledAlarm noticeAlarm = NoticeTest.noticeAlarms(alarms).get(0);
        Intent fired = shadowOf(noticeAlarm.operation).getSavedIntent();
        System.out.println("notice alarm at " + new Date(noticeAlarm.triggerAtTime) + ": " + fired.getDataString());

        Robolectric.buildService(NotifyService.class, fired).create().startCommand(0, 2);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is read right after the second start with no wait, and the first one
        // posted is taken.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        // The content intent targets NotifyService, so the tap is played by starting the service
        // with it; the page it opens is then read from the application's started activities.
        Robolectric.buildService(NotifyService.class, shadowOf(n.contentIntent).getSavedIntent()).create()
                .startCommand(0, 3);
        System.out.println("its tap opens " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }
}
