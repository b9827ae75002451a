/*
 * Formats the current time as a compact timestamp.
 */
package com.example.baselib.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FormatUtil {

    /**
     * 当前时间作为文件名，精确到毫秒，同一秒内的两次拍照不会互相覆盖
     */
    public static String formatCurTime() {
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe. The
        // result is 19 characters long, and two calls in the same millisecond return the same
        // string.
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }
}
