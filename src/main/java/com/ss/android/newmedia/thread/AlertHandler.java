/*
 * Single handler callback that forwards an alert result from AlertThread to the BaseAppData
 * singleton, on whatever thread this handler's looper runs.
 */
package com.ss.android.newmedia.thread;

import android.os.Handler;
import android.os.Message;

import com.ss.android.newmedia.AbsConstants;
import com.ss.android.newmedia.BaseAppData;
import com.ss.android.newmedia.data.Alert;

import java.util.List;

/**
 * Passes AlertThread's answer to the app data on this handler's thread.
 */
public class AlertHandler extends Handler {
    @SuppressWarnings("unchecked")
    @Override
    public void handleMessage(Message msg) {
        // A what equal to MSG_OK becomes the success flag. On MSG_ERROR, AlertThread sends a null
        // list, so the receiver gets false and null.
        BaseAppData.inst().onAppAlertReceived(msg.what == AbsConstants.MSG_OK, (List<Alert>) msg.obj);
    }
}
