/*
 * Formats the current time as yyyy-MM-dd HH:mm:ss, locking the class because SimpleDateFormat
 * keeps mutable state.
 */
package com.q1.sdk.analytics.sensors;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SensorsTimeFormatter {

    public static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static synchronized String formatNow() {
        return formatter.format(new Date());
    }
}
