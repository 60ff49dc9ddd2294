/*
 * Keeps the current game role for the Thinking tracker in the private role_info preferences
 * through static methods. ThinkingTracker writes it on login, role creation, level, VIP and name
 * changes, reads it through getAll() to build event properties, and empties it on logout. Every
 * write uses commit(), so the change is on disk when the call returns. Missing levels read as -1,
 * the role id as 0 and the name as an empty string.
 */
package com.q1.sdk.analytics.thinking;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.q1.sdk.internal.SdkContext;

import java.util.Map;

/**
 * Role state kept in the "role_info" preferences. Every key except `role_name` is copied
 * into ThinkingTracker common properties. Unlike the sensors cache, it stores no `game_user_id`.
 */
public class ThinkingRoleCache {

    /**
     * Loaded on first use by getPrefs(), so SdkContext must hold a Context before any call here.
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
     * All five keys are written in one commit, or none when roleName is null or empty.
     */
    public static void saveRole(int roleId, String roleName, int level, int vipLevel, int serverId) {
        SharedPreferences.Editor ed = getPrefs().edit();
        if (!TextUtils.isEmpty(roleName)) {
            ed.putInt("role_id", roleId);
            ed.putString("role_name", roleName);
            ed.putInt("role_level", level);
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

    public static int getRoleId() {
        return getPrefs().getInt("role_id", 0);
    }

    /**
     * Removes every key, so getAll() then returns an empty map and the getters return their
     * defaults.
     */
    public static void clearAll() {
        getPrefs().edit().clear().commit();
    }

    public static Map<String, ?> getAll() {
        return getPrefs().getAll();
    }

    private static SharedPreferences getPrefs() {
        if (prefs == null) {
            synchronized (ThinkingRoleCache.class) {
                prefs = SdkContext.getInstance().getContext().getSharedPreferences("role_info", Context.MODE_PRIVATE);
            }
        }
        return prefs;
    }

}
