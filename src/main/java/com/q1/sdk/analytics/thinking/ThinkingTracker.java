/*
 * Reports game role events and user properties to the Thinking Analytics SDK through static
 * methods. init() or initSdk() must run first, since every call reaches the SDK through
 * sharedInstance on the SdkContext Context, and most methods return early when it is null. Role
 * methods keep ThinkingRoleCache in step and merge its stored keys into each event through
 * buildCommonProperties(). lastLoginTime, set by login() and loginUser(), lets logout(true) report
 * the session length. Property helpers forward a single value or a JSON string to user_set,
 * user_setOnce or user_add, and most methods catch and print exceptions, so a failed report is
 * dropped rather than thrown.
 */
package com.q1.sdk.analytics.thinking;

import com.q1.sdk.Q1PlatformSDK;
import com.q1.sdk.internal.DeviceInfo;
import com.q1.sdk.internal.GameInfo;
import com.q1.sdk.internal.Logger;
import com.q1.sdk.internal.SdkContext;
import com.thinking.analyselibrary.ThinkingAnalyticsSDK;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ThinkingTracker {

    /**
     * Login time in whole seconds since the epoch, 0 when none is recorded; static, so it is
     * shared across calls and reset only by logout(true) once its reports succeed.
     */
    private static long lastLoginTime = 0;


    /**
     * Takes the app id and server URL from GameInfo; initSdk does the same with the values passed
     * in.
     */
    public static void init() {
        //初始化 SDK
        ThinkingAnalyticsSDK.sharedInstance(SdkContext.getInstance().getContext(), GameInfo.getThinkingAppId(), GameInfo.getThinkingServerUrl());
        Logger.d("init ThinkingAnalyticsSDK ");
    }


    /** 初始化第三方 sdk */
    public static void initSdk(String appId, String serverUrl) {
        //初始化 SDK
        ThinkingAnalyticsSDK.sharedInstance(SdkContext.getInstance().getContext(), appId, serverUrl);
        Logger.d("init ThinkingAnalyticsSDK ");
    }

    /** 数数上报：累加付费金额 */
    public static void updateTotalRevenue(int amount) {
        if (isNotInitialized()) {
            Logger.d("please init or login....");
            return;
        }
        try {
            getSdk().user_add("total_pay", amount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Logged even when user_add threw.
        Logger.d("updateTotalRevenue " + amount);
    }

    /** 数数上报：用户登录，上报所有 */
    public static void login(int roleId, String roleName, int level, int vipLevel, int serverId) {
        // Saves the role, sets the account id, sends login, updates the latest_* user properties,
        // adds 1 to total_login and records the login time, in that order; an exception skips the
        // later steps, including the time.
        if (getSdk() == null) {
            Logger.d("init first ...");
            return;
        }

        try {
            ThinkingRoleCache.saveRole(roleId, roleName, level, vipLevel, serverId);
            //TALogin
            String openId = GameInfo.getGameId() + "_100_" + roleId;
            ThinkingAnalyticsSDK sdk = getSdk();
            sdk.login(openId);

            //TATrack 多个事件属性
            Map<String, Object> obj = buildCommonProperties();
            JSONObject properties = new JSONObject(obj);
            // Set from the arguments, so the event holds this role even when an empty roleName
            // kept saveRole from writing; role_name is needed because the common properties drop
            // it.
            properties.put("role_id", roleId);
            properties.put("role_name", roleName);
            properties.put("role_level", level);
            properties.put("role_vip_level", vipLevel);

            properties.put("uuid", Q1PlatformSDK.uuid());
            properties.put("imei_idfa",Q1PlatformSDK.imeiMD5());
            properties.put("radid",Q1PlatformSDK.radid());
            properties.put("rsid",Q1PlatformSDK.rsid());

            sdk.track("login", properties);
            JSONObject properties2 = new JSONObject();
            properties2.put("latest_role_name", roleName);
            properties2.put("latest_level", level);
            properties2.put("latest_vip_level", vipLevel);
            properties2.put("latest_login_time", ThinkingTimeFormatter.formatNow());
            properties2.put("latest_uuid", DeviceInfo.getUuid());
            properties2.put("latest_imei_idfa", DeviceInfo.md5(DeviceInfo.getImei()));

            // TAUser
            sdk.user_set(properties2);
            //累加 total_login 登录累加成功 total_login+1
            sdk.user_add("total_login", 1);

            // Stored in seconds to match the now-minus-lastLoginTime subtraction in logout.
            lastLoginTime = System.currentTimeMillis() / 1000;

            Logger.d("login " + properties.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 创建角色 */
    public static void createRole(int serverId, String serverName, int roleId, String roleName, int level, int vipLevel, int totalRevenue, int gameUserId, String userId) {
        // Also counts as a login: login() sends its event, adds to total_login and sets
        // lastLoginTime before the first_* properties, total_pay and create_role follow.
        if (getSdk() == null) {
            Logger.e("init first ...");
            return;
        }

        // Outside the try, so the cache is written even if a report below throws; login() saves
        // the same values again.
        ThinkingRoleCache.saveRole(roleId, roleName, level, vipLevel, serverId);
        try {

            login(roleId, roleName, level, vipLevel, serverId);

            JSONObject properties = new JSONObject();
            properties.put("first_pid", GameInfo.getPid());
            properties.put("first_pid_name", GameInfo.getPidName());
            properties.put("first_server_id", serverId);
            properties.put("first_server_name", serverName);
            properties.put("first_role_id", roleId);
            properties.put("first_create_time", ThinkingTimeFormatter.formatNow());
            properties.put("first_area_id", 100);
            properties.put("first_user_id", gameUserId);
            properties.put("first_user", userId);
            properties.put("first_game_id", GameInfo.getGameId());
            properties.put("first_radid",GameInfo.getRadid());
            properties.put("first_rsid",GameInfo.getRsid());

            // user_setOnce keeps first_* values the user already has, so they describe the first
            // role created.
            getSdk().user_setOnce(properties);
            updateTotalRevenue(totalRevenue);

            Map<String, Object> obj = buildCommonProperties();
            JSONObject properties2 = new JSONObject(obj);
            properties2.put("create_time", ThinkingTimeFormatter.formatNow());
            properties2.put("uuid", DeviceInfo.getUuid());
            properties2.put("imei_idfa",Q1PlatformSDK.imeiMD5());
            properties2.put("radid",Q1PlatformSDK.radid());
            properties2.put("rsid",Q1PlatformSDK.rsid());
            getSdk().track("create_role", properties2);
            Logger.d("createRole " + properties2.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static Map<String, Object> buildCommonProperties() {
        // Starts with PID and a fixed area_id of 100, then copies every cached key with its stored
        // type, Integer or String, and drops role_name; a cached key named like either of the
        // first two would replace it.
        Map<String, Object> obj = new HashMap<String, Object>();
        Map<String, ?> roleInfo = ThinkingRoleCache.getAll();

        obj.put("PID", GameInfo.getPid());
        obj.put("area_id", 100); // 大区 ID
        for (String name : roleInfo.keySet()) {
            obj.put(name, roleInfo.get(name));
        }
        if (obj.containsKey("role_name"))
            obj.remove("role_name");
        return obj;
    }

    /** 设置账号 */
    public static void loginUser(String account) {
        // lastLoginTime is set before the SDK check, so it is recorded even when the SDK is
        // missing and no account is set.
        lastLoginTime = System.currentTimeMillis() / 1000;
        if (getSdk() == null) {
            Logger.d("init first ...");
            return;
        }
        getSdk().login(account);
    }


    /** 用户自定义属性操作接口：累加 */
    public static void incrementProperty(String propertyName, long value) { //累加自定义属性
        // Adds value to a numeric user property; appendProperty makes the same user_add call but
        // checks through isNotInitialized and logs.
        if (getSdk() == null) {
            Logger.d("init first ...");
            return;
        }
        try {
            getSdk().user_add(propertyName, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setUserProperty(String propertyName, Object value) {
        if (isNotInitialized()) {
            Logger.d("please init or login....");
            return;
        }
        try {
            JSONObject properties = new JSONObject();
            // value goes through JSONObject.put, so a null value removes the key and an empty
            // object is sent.
            properties.put(propertyName, value);
            getSdk().user_set(properties);
            Logger.d("updateProperty propertyName:" + propertyName + ", value: " + value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Tracks an event from a JSON string, optionally merged with the common role properties. */
    public static void trackEvent(String eventName, String jsonProperties, boolean withCommonProperties) {
        if (isNotInitialized()) {
            Logger.d("please init or login....");
            return;
        }
        try {
            // Common properties are written after the parsed ones, so they win on equal keys;
            // malformed JSON throws before anything is tracked.
            JSONObject properties = new JSONObject(jsonProperties);
            if (withCommonProperties) {
                Map<String, Object> obj = buildCommonProperties();
                for (String key : obj.keySet()) {
                    properties.put(key, obj.get(key));
                }
            }
            getSdk().track(eventName, properties);
            Logger.d("track " + properties.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void appendProperty(String propertyName, long value) {
        if (isNotInitialized()) {
            Logger.d("please init or login....");
            return;
        }

        try {
            // Adds value to the numeric property through user_add, then logs the pair.
            getSdk().user_add(propertyName, value);
            Logger.d("appendProperties propertyName:" + propertyName + ", value: " + value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void incrementProperties(String jsonString) {
        if (getSdk() == null) {
            Logger.d("init first ...");
            return;
        }
        try {
            // Each key in the JSON object is added to the matching numeric user property.
            getSdk().user_add(new JSONObject(jsonString));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setUserStringProperty(String propertyName, String value) {
        if (getSdk() == null) {
            Logger.d("init first ...");
            return;
        }
        try {
            JSONObject properties = new JSONObject();
            properties.put(propertyName,value);
            getSdk().user_set(properties);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setUserPropertiesFromJson(String jsonString) {
        if (getSdk() == null) {
            Logger.d("init first ...");
            return;
        }
        try {
            // Replaces every user property named in the JSON object.
            getSdk().user_set(new JSONObject(jsonString));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setOnceUserProperty(String propertyName, String value) {
        if (getSdk() == null) {
            Logger.d("init first ...");
            return;
        }
        try {
            JSONObject properties = new JSONObject();
            properties.put(propertyName, value);
            // Sets the property only if the user has no value for it yet.
            getSdk().user_setOnce(properties);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setOnceUserProperties(String jsonString) {
        if (getSdk() == null) {
            Logger.d("init first ...");
            return;
        }
        try {
            getSdk().user_setOnce(new JSONObject(jsonString));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /** 第三方只传整体 json */
    public static void setUserProperties(String jsonString) {
        // Makes the same user_set call as setUserPropertiesFromJson, but checks through
        // isNotInitialized and logs the JSON.
        if (isNotInitialized()) {
            Logger.d("please init or login....");
            return;
        }

        try {
            JSONObject properties = new JSONObject(jsonString);
            getSdk().user_set(properties);
            Logger.d("setUserProperties: " + jsonString);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void updateName(String newName) {
        if (isNotInitialized()) {
            Logger.d("please init or login....");
            return;
        }
        try {
            JSONObject properties = new JSONObject();
            properties.put("latest_role_name", newName);
            getSdk().user_set(properties);

            Map<String, Object> obj = buildCommonProperties();
            JSONObject properties2 = new JSONObject(obj);
            // Read from the cache before setRoleName, so old_role_name is the previous name or an
            // empty string; the cache changes only after the event is sent.
            properties2.put("old_role_name", ThinkingRoleCache.getRoleName());
            properties2.put("new_role_name",newName);
            getSdk().track("update_name", properties2);
            ThinkingRoleCache.setRoleName(newName);
            Logger.d("updateName " + properties2.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void onLevelUp(int currentLevel) {

        if (isNotInitialized()) {
            Logger.d("please init or login....");
            return;
        }

        try {
            // old_level is read and the common properties built before setLevel, so both old_level
            // and the copied role_level hold the previous value; with 4 cached and currentLevel 5
            // both are 4 and current_level is 5, and with nothing cached old_level is -1 and
            // role_level is absent.
            int oldLevel = ThinkingRoleCache.getLevel();
            Map<String, Object> obj = buildCommonProperties();
            JSONObject properties2 = new JSONObject(obj);
            properties2.put("old_level", oldLevel);
            properties2.put("current_level",currentLevel);
            getSdk().track("levelup", properties2);
            JSONObject properties = new JSONObject();
            properties.put("latest_level", currentLevel);
            getSdk().user_set(properties);
            // Updated last, so an earlier failure keeps the old level cached.
            ThinkingRoleCache.setLevel(currentLevel);
            Logger.d("levelup " + properties2.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void onVipLevelUp(int currentVipLevel) {

        if (isNotInitialized()) {
            Logger.d("please init and login....");
            return;
        }

        try {
            // Follows onLevelUp: the event carries the old role_vip_level from the cache plus the
            // old and current values, then latest_vip_level is set and the cache updated last.
            int oldVipLevel = ThinkingRoleCache.getVipLevel();
            Map<String, Object> obj = buildCommonProperties();
            JSONObject properties2 = new JSONObject(obj);
            properties2.put("old_vip_level", oldVipLevel);
            properties2.put("current_vip_level", currentVipLevel);
            getSdk().track("vip_levelup", properties2);

            JSONObject properties = new JSONObject();
            properties.put("latest_vip_level", currentVipLevel);
            getSdk().user_set(properties);

            ThinkingRoleCache.setVipLevel(currentVipLevel);
            Logger.d("vip_levelup  " + properties2.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setSuperProperties(String superProperties) {
        if (getSdk() == null) {
            Logger.d("init first ...");
            return;
        }

        try {
            // Super properties are attached to every later event until clearSuperProperties.
            getSdk().setSuperProperties(new JSONObject(superProperties));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void clearSuperProperties() {
        // Returns silently when the SDK is missing, and has no try around the clear.
        if (isNotInitialized()) return;
        getSdk().clearSuperProperties();
    }

    /**
     * With false, the cache is cleared and the SDK logged out without sending an event. With true,
     * online time is now minus `lastLoginTime` in seconds; a login at 1000 and a logout at 4600
     * give 3600. With no login recorded since the last logout, it is 0.
     */
    public static void logout(boolean isLogout) {
        if (isNotInitialized()) return;
        // This branch leaves lastLoginTime as it is, so a later logout(true) without a new login
        // still measures from that time.
        if (!isLogout) {
            ThinkingRoleCache.clearAll();
            getSdk().logout();
        } else {
            // 本次登录时长 = 当前时间 - 上次登录时间
            Logger.d("roleId--> " + ThinkingRoleCache.getRoleId());
            try {
                long onlineTime = lastLoginTime == 0 ? 0 : System.currentTimeMillis() / 1000 - lastLoginTime;


                // Built before the finally clears the cache, so the logout event still carries the
                // role keys.
                Map<String, Object> obj = buildCommonProperties();
                JSONObject properties2 = new JSONObject(obj);
                properties2.put("online_time", onlineTime);

                // total_duration accumulates each session; 0 is added when no login was recorded.
                getSdk().user_add("total_duration", onlineTime);
                getSdk().track("logout", properties2);

                Logger.d("logout " + properties2.toString());
                // Reset only when both reports succeed; the finally runs either way.
                lastLoginTime = 0;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs even after an exception, so the cache is emptied and the SDK logged out
                // whatever happened to the reports.
                ThinkingRoleCache.clearAll();
                getSdk().logout();
            }
        }
    }

    public static boolean isNotInitialized() {
        // True only when getSdk() returns null.
        if (getSdk() == null) {
            return true;
        }
        return false;
    }

    private static ThinkingAnalyticsSDK getSdk() {
        // Looks up the instance for the SdkContext Context on each call; nothing is cached here.
        return ThinkingAnalyticsSDK.sharedInstance(SdkContext.getInstance().getContext());
    }

}
