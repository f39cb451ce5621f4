/*
 * parse reads one alert from its JSON object and leaves absent text fields null. isValid requires
 * a positive rule id, content and an action URL. showAlert builds a dialog with the title and
 * content; its positive button, labelled with the alert's text or a default, opens the action URL,
 * and the negative button only closes the dialog.
 */
package com.ss.android.newmedia.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.ss.android.common.util.StringUtils;
import com.ss.android.newmedia.R;

import org.json.JSONObject;

/**
 * An in-app alert from the alert list: shown once the app has been used for its latency in
 * seconds; its button opens the alert's action URL.
 */
public class Alert {
    private long mRuleId;
    private int mLatency;
    private String mTitle;
    private String mContent;
    private String mButton;
    private String mActionUrl;

    public static Alert parse(JSONObject obj) {
        Alert a = new Alert();
        a.mRuleId = obj.optLong("rule_id");
        // Delay in seconds of app use before the alert may be shown; 0 when absent.
        a.mLatency = obj.optInt("latency");
        a.mTitle = obj.optString("title", null);
        a.mContent = obj.optString("content", null);
        a.mButton = obj.optString("button_text", null);
        a.mActionUrl = obj.optString("action_url", null);
        return a;
    }

    public int getLatency() {
        return mLatency;
    }

    public long getRuleId() {
        return mRuleId;
    }

    public boolean isValid() {
        // Title and button text may be absent: the dialog then has no title, and the button falls
        // back to the default label.
        return mRuleId > 0 && !StringUtils.isEmpty(mContent) && !StringUtils.isEmpty(mActionUrl);
    }

    public void showAlert(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(mTitle);
        builder.setMessage(mContent);
        builder.setPositiveButton(StringUtils.isEmpty(mButton) ? activity.getString(R.string.confirm) : mButton,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Started from the given activity, so no new-task flag is needed.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mActionUrl)));
                    }
                });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }
}
