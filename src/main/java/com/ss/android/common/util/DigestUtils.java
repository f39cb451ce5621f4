/*
 * Hashes a string's UTF-8 bytes with MD5 and renders the 16-byte digest as 32 lowercase hex
 * characters, two per byte, high half first.
 */
package com.ss.android.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private DigestUtils() {
    }

    /**
     * MD5 of the UTF-8 bytes of the string as 32 lowercase hex digits, or null for null.
     */
    public static String md5Hex(String s) {
        if (s == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(s.getBytes(StandardCharsets.UTF_8));
            char[] out = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                // The mask after the shift drops the sign extension. For example, byte -85 (0xab)
                // shifts to -6, and -6 & 0x0f is 10, giving 'a'. Then 0xab & 0x0f is 11, giving
                // 'b'.
                out[i * 2] = HEX[(digest[i] >> 4) & 0x0f];
                out[i * 2 + 1] = HEX[digest[i] & 0x0f];
            }
            return new String(out);
        } catch (NoSuchAlgorithmException e) {
            Logger.w("DigestUtils", "no md5: " + e);
            return null;
        }
    }
}
