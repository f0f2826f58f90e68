package com.taltanix.daijia.consumer.client365.utils;

public class StringUtils {
    /**
     * True for null, "" or only whitespace.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /**
     * The trimmed string, or "" for null.
     */
    public static String trimToEmpty(String s) {
        return s == null ? "" : s.trim();
    }
}
