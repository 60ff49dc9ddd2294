/*
 * Keeps the current game role for the Sensors tracker in the private sensors_role_info
 * preferences, read and written through static methods. SensorsTracker updates it on login, role
 * creation, level, VIP and name changes. It reads the stored keys back through getAll() to build
 * event properties. Every write uses commit(), so the value is on disk when the setter returns.
 * Missing levels read as -1, is_first reads as 1 and the name reads as an empty string.
 */
package com.q1.sdk.analytics.sensors;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.q1.sdk.internal.SdkContext;

import java.util.Map;

/**
 * Role state persisted in the "sensors_role_info" preferences. SensorsTracker copies
 * every key stored here into its common properties.
 */
public class SensorsRoleCache {

    /**
     * Loaded lazily by getPrefs() on first use, so SdkContext must already hold a Context before
     * any method here runs.
     */
    private static SharedPreferences prefs;

    public static int getVipLevel() {
        return getPrefs().getInt("role_vip_level", -1);
    }

    public static void setLevel(int level) {
        SharedPreferences.Editor ed = getPrefs().edit();
        ed.putInt("role_level", level);
        ed.commit();
    }

    /**
     * Writes all six role keys in one commit, or nothing at all when roleName is null or empty,
     * leaving earlier values in place.
     */
    public static void saveRole(int gameUserId, int roleId, String roleName, int level, int vipLevel, int serverId) {
        SharedPreferences.Editor ed = getPrefs().edit();
        if (!TextUtils.isEmpty(roleName)) {
            ed.putInt("role_id", roleId);
            ed.putString("role_name", roleName);
            ed.putInt("role_level", level);
            ed.putInt("game_user_id", gameUserId);
            ed.putInt("role_vip_level", vipLevel);
            ed.putInt("server_id", serverId);
            ed.commit();
        }
    }

    public static void setRoleName(String newRoleName) {
        SharedPreferences.Editor ed = getPrefs().edit();
        ed.putString("role_name", newRoleName);
        ed.commit();
    }

    public static String getRoleName() {
        return getPrefs().getString("role_name", "");
    }

    public static void setVipLevel(int currentVipLevel) {
        SharedPreferences.Editor ed = getPrefs().edit();
        ed.putInt("role_vip_level", currentVipLevel);
        ed.commit();
    }

    public static int getLevel() {
        return getPrefs().getInt("role_level", -1);
    }

    public static void setIsFirst(int type) {
        SharedPreferences.Editor ed = getPrefs().edit();
        ed.putInt("is_first", type);
        ed.commit();
    }

    public static Map<String, ?> getAll() {
        return getPrefs().getAll();
    }

    public static int getIsFirst() {
        return getPrefs().getInt("is_first", 1);
    }


    private static SharedPreferences getPrefs() {
        if (prefs == null) {
            synchronized (SensorsRoleCache.class) {
                prefs = SdkContext.getInstance().getContext().getSharedPreferences("sensors_role_info", Context.MODE_PRIVATE);
            }
        }
        return prefs;
    }

}
