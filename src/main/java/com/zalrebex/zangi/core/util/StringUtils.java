/*
 * Helpers for empty checks, number parsing that falls back to a default, and random alphanumeric
 * strings drawn from SecureRandom.
 */
package com.zalrebex.zangi.core.util;

import android.text.TextUtils;

import java.security.SecureRandom;

public class StringUtils {
    private static final String logTag = StringUtils.class.getSimpleName();

    public static String emptyString() {
        return "";
    }

    public static boolean isEmptyString(String str) {
        return TextUtils.isEmpty(str);
    }

    /**
     * Null or empty input returns defaultValue. One leading "+" is dropped before parsing, so
     * "+12345" gives 12345, while "abc" gives defaultValue.
     */
    public static long parseLongOr(String str, long defaultValue) {
        try {
            if (!isEmptyString(str)) {
                if (str.startsWith("+")) {
                    str = str.substring(1);
                }
                defaultValue = Long.parseLong(str);
            }
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
        return defaultValue;
    }

    /**
     * Same fallback rules as parseLongOr, but the plus sign is not removed first, and values
     * outside the int range give defaultValue.
     */
    public static int parseIntOr(String str, int defaultValue) {
        try {
            if (!isEmptyString(str)) {
                return Integer.parseInt(str);
            }
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
        return defaultValue;
    }

    /**
     * Shared SecureRandom that randomChar draws from.
     */
    static SecureRandom random = new SecureRandom();

    /**
     * Each of the count characters is picked uniformly from 62 digits and ASCII letters. A count
     * of 0 gives an empty string, and a negative count makes the StringBuilder constructor throw.
     */
    public static String randomAlphanumeric(int count) {
        StringBuilder builder = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            builder.append(randomChar());
        }
        return builder.toString();
    }

    private static char randomChar() {
        String str = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        int r = random.nextInt(str.length());
        return str.charAt(r);
    }
}
