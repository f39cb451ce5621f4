/*
 * Builds the query string of app name, version and channel that API requests carry, read from the
 * given AppContext.
 */
package com.ss.android.common.util;

import android.net.Uri;

import com.ss.android.common.AppContext;

public final class ToolUtils {

    private ToolUtils() {
    }

    /**
     * The parameters every API request carries, as a query string without leading '&amp;':
     * {@code app_name=..&version_code=..&channel=..}, values URL-encoded (null becomes empty).
     * Returns null when there is no app context.
     */
    public static String getCommonApiParams(AppContext context) {
        if (context == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Each value goes through encode, so null gives an empty value and a space becomes %20.
        // For example, app name "my app" with no channel yields
        // "app_name=my%20app&version_code=..&channel=".
        sb.append("app_name=").append(encode(context.getAppName()));
        sb.append("&version_code=").append(encode(context.getVersion()));
        sb.append("&channel=").append(encode(context.getChannel()));
        return sb.toString();
    }

    private static String encode(String s) {
        return s == null ? "" : Uri.encode(s);
    }
}
