/*
 * Static string checks that accept null, so callers need no separate null test.
 */
package com.ss.android.common.util;

public final class StringUtils {

    private StringUtils() {
    }

    /** True for null and for the empty string. */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
