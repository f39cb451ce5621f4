/*
 * init stores the app name, channel and notify slots in private preferences. scheduleAlarm turns
 * the slots into the nearest future time and sets one wake-up alarm that starts this service. A
 * start without a data URI fetches the notice list on a worker thread, hands the result to the app
 * data on the main thread, sets the next alarm and stops. A start with a data URI is handed
 * straight to the app data.
 */
package com.ss.android.newmedia;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.newmedia.data.AppNotice;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the app's notices once a day at the notify time (a half-hour slot, 0..47) and hands them
 * to the app data, which sets their alarms; the alarms and the notification taps come back here
 * with a snssdk:// data URI.
 */
public class NotifyService extends Service {
    /**
     * Keys shared with the app data, so notice intents and the code that reads them use the same
     * extras.
     */
    public static final String EXTRA_ACTION_URL = BaseAppData.BUNDLE_ACTION_URL;
    public static final String EXTRA_RULE_ID = BaseAppData.BUNDLE_RULE_ID;
    public static final String EXTRA_PACKAGE = BaseAppData.BUNDLE_PACKAGE;

    static final String NOTICE_URL = "https://api.example/notice/1/notices/";
    static final String SP_NOTIFY = "notify_service";

    /**
     * Created on the service's main thread, so runnables posted from the fetch thread run there.
     */
    private final Handler mHandler = new Handler();

    public static void init(Context context, String app, String channel, int[] notifyTimes) {
        // Slots are stored as one comma-separated string; {16, 41} becomes "16,41".
        StringBuilder times = new StringBuilder();
        for (int t : notifyTimes) {
            times.append(times.length() > 0 ? "," : "").append(t);
        }
        context.getSharedPreferences(SP_NOTIFY, Context.MODE_PRIVATE).edit()
                .putString("app", app).putString("channel", channel)
                .putString("times", times.toString()).commit();
    }

    /** Sets the alarm for the next notify time. */
    public static void scheduleAlarm(Context context) {
        // Before init the value is "", which splits into one empty string that is skipped, so no
        // alarm is set.
        String times = context.getSharedPreferences(SP_NOTIFY, Context.MODE_PRIVATE).getString("times", "");
        long now = System.currentTimeMillis();
        long next = Long.MAX_VALUE;
        for (String t : times.split(",")) {
            if (t.length() == 0) {
                continue;
            }
            int slot = Integer.parseInt(t);
            Calendar c = Calendar.getInstance();
            // Slot 41 is 20:30: hour 41 / 2 = 20 and minute 41 % 2 * 30 = 30.
            c.set(Calendar.HOUR_OF_DAY, slot / 2);
            c.set(Calendar.MINUTE, slot % 2 * 30);
            c.set(Calendar.SECOND, 0);
            // A slot already past today moves to tomorrow, so every slot gives its next future
            // time and the earliest one is kept.
            if (c.getTimeInMillis() <= now) {
                c.add(Calendar.DAY_OF_MONTH, 1);
            }
            next = Math.min(next, c.getTimeInMillis());
        }
        if (next != Long.MAX_VALUE) {
            // The same request code and intent are used every time, so FLAG_UPDATE_CURRENT and
            // AlarmManager.set replace any earlier alarm instead of adding another.
            PendingIntent pi = PendingIntent.getService(context, 0, new Intent(context, NotifyService.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, next, pi);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Alarm and notification intents carry a data URI, while the daily start from
        // scheduleAlarm does not.
        if (intent != null && intent.getData() != null) {
            BaseAppData.inst().onAppNoticeIntentReceived(this, intent);
            // Stopping by startId keeps the service alive if a later start is still being handled.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        SharedPreferences sp = getSharedPreferences(SP_NOTIFY, MODE_PRIVATE);
        final String url = NOTICE_URL + "?app_name=" + sp.getString("app", "") + "&channel=" + sp.getString("channel", "");
        new Thread() {
            @Override
            public void run() {
                final List<AppNotice> notices = fetchNotices(url);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed fetch passes false and null; the next alarm is set either way,
                        // so the fetch is tried again at the next slot.
                        BaseAppData.inst().onAppNoticeReceived(notices != null, notices);
                        scheduleAlarm(NotifyService.this);
                        stopSelf(startId);
                    }
                });
            }
        }.start();
        return START_NOT_STICKY;
    }

    static List<AppNotice> fetchNotices(String url) {
        try {
            // Any network error, non-JSON answer or missing field lands in the catch and gives
            // null.
            JSONObject json = new JSONObject(NetworkUtils.executeGet(-1, url));
            // Only an answer whose message is "success" counts.
            if (!"success".equals(json.getString("message"))) {
                return null;
            }
            JSONArray array = json.getJSONArray("data");
            List<AppNotice> notices = new ArrayList<AppNotice>();
            for (int i = 0; i < array.length(); i++) {
                notices.add(AppNotice.parse(array.getJSONObject(i)));
            }
            return notices;
        } catch (Exception e) {
            Logger.d("NotifyService", "get notices exception: " + e);
            return null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
