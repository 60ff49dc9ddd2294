/*
 * Static helpers that read this app's process name, label and meta-data from a given Context. The
 * meta-data readers share getMetaData, which reads the manifest again on every call and falls back
 * to an empty Bundle. Missing keys therefore give false, 0 or null rather than an exception.
 */
package com.ralvazo.lwsy.rel;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;

/**
 * Reads what BCSDKApplication needs from the system and from the manifest's meta-data.
 */
public class Utils {

    /**
     * Looks for the running process entry whose pid matches this process, and returns null when
     * none does.
     */
    public static String getProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.pid == Process.myPid()) {
                return info.processName;
            }
        }
        return null;
    }

    public static boolean getTeaEnabled(Context context) {
        return getMetaData(context).getBoolean("Q1_TeaEnable");
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * type 1 reads an int entry, 0 a string entry; null when the entry is absent.
     */
    public static String getMetaValue(Context context, String key, int type) {
        Bundle meta = getMetaData(context);
        if (!meta.containsKey(key)) {
            return null;
        }
        // Type 1 turns an int entry into text, so 5 gives "5". Any other type uses getString,
        // which yields null when the entry is not a string.
        return type == 1 ? String.valueOf(meta.getInt(key)) : meta.getString(key);
    }

    public static int getAppID(Context context) {
        // 0 when Q1_TeaAppId is missing or is not an int.
        return getMetaData(context).getInt("Q1_TeaAppId");
    }

    private static Bundle getMetaData(Context context) {
        try {
            Bundle meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return meta == null ? new Bundle() : meta;
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }
}
