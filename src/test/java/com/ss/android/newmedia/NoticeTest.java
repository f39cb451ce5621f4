/*
 * Unit tests of the alert and notice flow against StubServer. The alert test drives the looper
 * clock past the fetch interval and the alert's latency, then follows its button. The notice test
 * starts NotifyService three times, each from the intent the previous step left. The last test
 * reads the daily alarm's time as the notify slot changes and across a restart. noticeAlarms and
 * dailyAlarm split the scheduled alarms by whether their saved intent has a data Uri: notice
 * alarms carry one, and the daily alarm does not.
 */
package com.ss.android.newmedia;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.ss.android.gallery.car.activity.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest extends AppTestSupport {

    // Instrumenting BaseAppData lets its System.currentTimeMillis follow the looper clock that idleFor advances.
    @Test
    @Config(instrumentedPackages = "com.ss.android.newmedia.BaseAppData")
    public void alertShowsAfterItsLatencyAndOpensItsAction() throws Exception {
        // the stand-in's alerts with latency 10 and 20 lack a text or an action: they are dropped
        // that clock starts near 0, and alerts are fetched once 15 minutes have passed since the last fetch (0)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(16));
        // Built directly, so the resume runs the alert fetch at 16 minutes on the looper clock.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the resume fetched the alerts; their check is then scheduled 30 s (the first one's latency) ahead
        waitFor(10, () -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis()
                > SystemClock.uptimeMillis() + 20000);
        // 25 s is short of the 30 s latency, so no dialog is expected yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // 10 more seconds make 35 s, past the latency, so the alert shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New cars every day", shadowOf(dialog).getTitle().toString());
        assertEquals("Pull the list down to see the newest pictures.", shadowOf(dialog).getMessage().toString());
        assertEquals("Show me", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so the started activity is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://downloads.example/car_gallery/news.html", opened.getDataString());
    }

    /**
     * Keeps the alarms whose saved intent has a data Uri, in the order the shadow lists them; the
     * daily alarm, without one, is left out.
     */
    public static List<ScheduledAlarm> noticeAlarms(AlarmManager alarms) {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(a.operation).getSavedIntent();
            if (intent.getData() != null) {
                found.add(a);
            }
        }
        return found;
    }

    @Test
    public void noticeAlarmPostsANotificationWhoseTapOpensTheNotice() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // the app's start stored its name and channel for the service, as the daily alarm would start it
        Robolectric.buildService(NotifyService.class).create().startCommand(0, 1);
        // The fetch runs in the background, so the looper is idled until a notice alarm is
        // scheduled.
        waitFor(10, () -> !noticeAlarms(alarms).isEmpty());
        // only the coming notice of this app: not the past one, nor another app's
        assertEquals(1, noticeAlarms(alarms).size());
        ScheduledAlarm alarm = noticeAlarms(alarms).get(0);
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        Intent alarmIntent = shadowOf(alarm.operation).getSavedIntent();
        // The number at the end of this Uri is the same one used as the notification id below.
        assertEquals("snssdk://snssdk.com/alarm/21", alarmIntent.getDataString());

        Robolectric.buildService(NotifyService.class, alarmIntent).create().startCommand(0, 2);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 21 by the second start.
        Notification n = shadowOf(nm).getNotification(21);
        assertEquals("Weekend special", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Fifty new sports cars were added today.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's channel is the first channel registered with the manager.
        assertEquals(n.getChannelId(), shadowOf(nm).getNotificationChannels().get(0).getId());

        Robolectric.buildService(NotifyService.class, shadowOf(n.contentIntent).getSavedIntent()).create()
                .startCommand(0, 3);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("http://downloads.example/car_gallery/weekend.html", opened.getDataString());
    }

    /** The time of the daily alarm that starts the service to fetch the notices. */
    static Calendar dailyAlarm(AlarmManager alarms) {
        Calendar at = null;
        for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            // The daily alarm is the only one whose intent has no data Uri; the assertNull makes a
            // second such alarm fail.
            if (shadowOf(a.operation).getSavedIntent().getData() == null) {
                assertNull("one daily alarm", at);
                at = Calendar.getInstance();
                at.setTimeInMillis(a.triggerAtTime);
            }
        }
        // The result must lie within the next 24 hours; for example, at 21:00 a 20:00 slot means
        // tomorrow at 20:00.
        assertTrue(at.getTimeInMillis() > System.currentTimeMillis());
        assertTrue(at.getTimeInMillis() <= System.currentTimeMillis() + 24 * 3600 * 1000L);
        return at;
    }

    @Test
    public void aNewNotifyTimeMovesTheDailyAlarmWhileNotificationsAreOn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // the start scheduled the default slot 40, 20:00
        assertEquals(20, dailyAlarm(alarms).get(Calendar.HOUR_OF_DAY));
        assertEquals(0, dailyAlarm(alarms).get(Calendar.MINUTE));

        // Saving slot 13 reschedules at once, and the alarm moves to 06:30.
        BaseAppData.inst().saveNotityTime(app, 13);
        assertEquals(6, dailyAlarm(alarms).get(Calendar.HOUR_OF_DAY));
        assertEquals(30, dailyAlarm(alarms).get(Calendar.MINUTE));

        BaseAppData.inst().setNotifyEnabled(false);
        // With notifications off, saving slot 20 leaves the alarm where it was, at
        // 06:00-something.
        BaseAppData.inst().saveNotityTime(app, 20);
        assertEquals(6, dailyAlarm(alarms).get(Calendar.HOUR_OF_DAY));
        // kept for the next start all the same
        restartApp();
        assertEquals(20, BaseAppData.inst().getNotifyTime());
    }
}
