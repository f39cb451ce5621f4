/*
 * Shows short toasts from string resource ids, doing nothing when there is no context.
 */
package com.ss.android.common.util;

import android.content.Context;
import android.widget.Toast;

public final class UIUtils {

    private UIUtils() {
    }

    /** Shows a short toast with the given string resource. */
    public static void displayToast(Context context, int resId) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
