/*
 * A notice carries its fields through intents. getServiceIntent packs them as extras on a service
 * intent whose data URI is the alarm or notify URI plus the rule id, and decode reads them back
 * when NotifyService is started by that intent. setAlarm is the first step, showNotification the
 * second and fireAction the last. The rule id is also the pending-intent request code and the
 * notification id, so notices with different ids do not replace each other.
 */
package com.ss.android.newmedia.data;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.ss.android.common.util.StringUtils;
import com.ss.android.newmedia.NotifyService;
import com.ss.android.newmedia.R;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

/**
 * A notice from the notice list: at its time an alarm brings it back to NotifyService
 * (snssdk://snssdk.com/alarm/), which shows it as a notification; a tap on that
 * (snssdk://snssdk.com/notify/) opens the notice's action URL.
 */
public class AppNotice {
    static final String ALARM_URI = "snssdk://snssdk.com/alarm/";
    static final String NOTIFY_URI = "snssdk://snssdk.com/notify/";
    static final String CHANNEL_ID = "app_notice";

    private long mRuleId;
    private String mTime;
    private String mTitle;
    private String mContent;
    private String mActionUrl;
    private String mPackage;

    public static AppNotice parse(JSONObject obj) {
        AppNotice n = new AppNotice();
        n.mRuleId = obj.optLong("rule_id");
        n.mTime = obj.optString("time", null);
        n.mTitle = obj.optString("title", null);
        n.mContent = obj.optString("content", null);
        n.mActionUrl = obj.optString("action_url", null);
        n.mPackage = obj.optString("package", null);
        return n;
    }

    /** Sets the alarm for a notice due later today or after; past notices are dropped. */
    public void setAlarm(Context context, AlarmManager mgr, long now, long todayMidnight, SimpleDateFormat fmt) {
        try {
            // mTime is parsed with the caller's format; a null or unreadable time throws and is
            // caught below.
            long when = fmt.parse(mTime).getTime();
            // The notice must fall on today or later, still lie ahead of now, and have content,
            // because decode rejects an alarm without content.
            if (when >= todayMidnight && when > now && !StringUtils.isEmpty(mContent)) {
                mgr.set(AlarmManager.RTC_WAKEUP, when, getServiceIntent(context, ALARM_URI));
            }
        } catch (Exception e) {
            // a notice without a readable time is not scheduled
        }
    }

    PendingIntent getServiceIntent(Context context, String uri) {
        Intent intent = new Intent(context, NotifyService.class);
        // Appending the rule id makes each notice's intent distinct by its data URI too; rule 42
        // gives the alarm URI followed by 42.
        intent.setData(Uri.parse(uri + mRuleId));
        intent.putExtra(NotifyService.EXTRA_RULE_ID, mRuleId);
        intent.putExtra(NotifyService.EXTRA_ACTION_URL, mActionUrl);
        intent.putExtra(NotifyService.EXTRA_PACKAGE, mPackage);
        intent.putExtra("title", mTitle);
        intent.putExtra("content", mContent);
        // The rule id cast to int is the request code, and FLAG_UPDATE_CURRENT refreshes the
        // extras of a pending intent already set for that notice.
        return PendingIntent.getService(context, (int) mRuleId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Reads the notice back from an alarm (alarm true) or a notification tap. */
    public boolean decode(Intent intent, boolean alarm) {
        mRuleId = intent.getLongExtra(NotifyService.EXTRA_RULE_ID, 0);
        mActionUrl = intent.getStringExtra(NotifyService.EXTRA_ACTION_URL);
        mPackage = intent.getStringExtra(NotifyService.EXTRA_PACKAGE);
        mTitle = intent.getStringExtra("title");
        mContent = intent.getStringExtra("content");
        // An alarm needs content to show, and a tap needs an action URL to open.
        return mRuleId > 0 && (alarm ? !StringUtils.isEmpty(mContent) : !StringUtils.isEmpty(mActionUrl));
    }

    public void showNotification(Context context, NotificationManager mgr) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // from Android 8 on, a notification without a channel is not shown
            mgr.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_notice_title), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // A tap goes back through NotifyService with the notify URI, and auto-cancel removes the
        // notification at that moment.
        Notification n = builder
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(StringUtils.isEmpty(mTitle) ? context.getString(R.string.app_notice_title) : mTitle)
                .setContentText(mContent)
                .setAutoCancel(true)
                .setContentIntent(getServiceIntent(context, NOTIFY_URI))
                .build();
        // A second notice with the same rule id replaces the first notice's notification.
        mgr.notify((int) mRuleId, n);
    }

    /** Starts the notice's package when it is installed, else opens its action URL. */
    public void fireAction(Context context) {
        // getLaunchIntentForPackage gives null when the package is not installed or has no
        // launcher activity, and the code then falls back to the action URL.
        Intent intent = StringUtils.isEmpty(mPackage) ? null
                : context.getPackageManager().getLaunchIntentForPackage(mPackage);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mActionUrl));
        }
        // Needed because context can be the service rather than an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
