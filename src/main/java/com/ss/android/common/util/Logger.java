/*
 * Static wrappers that forward each log level's call to android.util.Log with the same tag,
 * message and throwable.
 */
package com.ss.android.common.util;

import android.util.Log;

/**
 * Thin front of android.util.Log, so the library logs through one place.
 */
public final class Logger {

    private Logger() {
    }

    public static void v(String tag, String msg) {
        // String.valueOf turns a null message into the text "null", so a null msg is still logged.
        // The same holds for every method here.
        Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg, Throwable t) {
        Log.w(tag, String.valueOf(msg), t);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }
}
