/*
 * Writes SDK messages to logcat under one tag. d is gated by the package-visible logcat flag that
 * SdkContext.setLogcat sets, while e is always written.
 */
package com.q1.sdk.internal;

import android.util.Log;

/** The SDK's log: d prints only while logcat is on (Q1PlatformSDK.setLogcat). */
public class Logger {

    private static final String TAG = "Q1SDK";

    static boolean logcat = false;

    public static void d(String msg) {
        if (logcat) {
            Log.d(TAG, msg);
        }
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
