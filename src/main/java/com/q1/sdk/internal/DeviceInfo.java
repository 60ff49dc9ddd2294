/*
 * Supplies device identifiers: a random UUID that is created on first use and kept in private
 * preferences, the telephony device id with every failure turned into an empty string, and a
 * lowercase hex MD5 helper. Both identifier methods get their Context from SdkContext, so
 * SdkContext.init must have run first.
 */
package com.q1.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;
import java.util.UUID;

public class DeviceInfo {

    /** A random UUID, made once and kept in the "device_info" preferences. */
    public static String getUuid() {
        SharedPreferences prefs = SdkContext.getInstance().getContext().getSharedPreferences("device_info", Context.MODE_PRIVATE);
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // commit writes synchronously, so the value is stored before it is returned, and later
            // calls, even after a restart, read the same UUID.
            prefs.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }

    /** The device id, or "" when the system refuses it. */
    public static String getImei() {
        try {
            TelephonyManager tm = (TelephonyManager) SdkContext.getInstance().getContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            // Any exception, such as a refused phone-state permission, becomes an empty string
            // rather than reaching the caller.
            return "";
        }
    }

    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                // %02x on a Byte prints it unsigned in two digits, so -1 becomes ff and the 16
                // digest bytes give 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
