package com.taltanix.daijia.consumer.client365.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatUtils {
    /**
     * Formats epoch milliseconds with a SimpleDateFormat pattern, such as "yyyy-MM-dd HH:mm".
     */
    public static String format(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }
}
