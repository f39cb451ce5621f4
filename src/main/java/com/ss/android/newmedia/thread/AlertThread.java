/*
 * Background thread that requests the alert list once and parses the response's data array into
 * Alert objects. Whatever happens, it posts exactly one message to the given handler. AlertHandler
 * turns that message into BaseAppData.onAppAlertReceived(success, list).
 */
package com.ss.android.newmedia.thread;

import android.content.Context;
import android.os.Handler;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.ToolUtils;
import com.ss.android.newmedia.AbsConstants;
import com.ss.android.newmedia.BaseAppData;
import com.ss.android.newmedia.data.Alert;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the app's alert list; replies MSG_OK with the alerts, or MSG_ERROR.
 */
public class AlertThread extends Thread {
    static final String ALERT_URL = "https://api.example/notice/1/alerts/?";

    private final Handler mHandler;

    public AlertThread(Context context, Handler handler) {
        mHandler = handler;
    }

    @Override
    public void run() {
        // Null stands for failure; the final send picks MSG_ERROR from it.
        List<Alert> alerts = null;
        try {
            String url = ALERT_URL + ToolUtils.getCommonApiParams(BaseAppData.inst().getAppContext());
            JSONObject json = new JSONObject(NetworkUtils.executeGet(-1, url));
            // A message other than "success" leaves the list null. A missing message field throws,
            // is caught below, and also leaves it null.
            if ("success".equals(json.getString("message"))) {
                JSONArray array = json.getJSONArray("data");
                // The list is created before the loop, so an exception while reading an element
                // still ends in MSG_OK with the alerts parsed so far.
                alerts = new ArrayList<Alert>();
                for (int i = 0; i < array.length(); i++) {
                    alerts.add(Alert.parse(array.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            Logger.d("AlertThread", "get alerts exception: " + e);
        }
        // Sent outside the try, so one reply goes out even after an exception; obj is null
        // whenever what is MSG_ERROR.
        mHandler.sendMessage(mHandler.obtainMessage(alerts != null ? AbsConstants.MSG_OK : AbsConstants.MSG_ERROR, alerts));
    }
}
