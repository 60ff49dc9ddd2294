/*
 * Formats the current time as yyyy-MM-dd HH:mm:ss SSS, with milliseconds, locking the class around
 * the shared formatter.
 */
package com.q1.sdk.analytics.thinking;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ThinkingTimeFormatter {

    public static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");

    public static synchronized String formatNow() {
        return formatter.format(new Date());
    }
}
