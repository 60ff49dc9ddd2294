/*
 * Reports game role events and user profile updates to the Sensors Analytics SDK through one
 * lazily created singleton. init() must run first, because every other method reaches the SDK
 * through SensorsDataAPI.sharedInstance(). The role methods (login, role creation, level and VIP
 * changes, renames) read and update SensorsRoleCache and merge its stored keys into each event
 * through buildCommonProperties(). The onStart, onPause and onResume hooks send only device
 * identifiers, and the profile helpers forward one property or a JSON object to the SDK's profile
 * calls. Most methods catch and print exceptions, so a failure drops the report instead of
 * reaching the caller.
 */
package com.q1.sdk.analytics.sensors;

import android.content.Context;
import android.util.Log;

import com.q1.sdk.Q1PlatformSDK;
import com.q1.sdk.internal.DeviceInfo;
import com.q1.sdk.internal.GameInfo;
import com.q1.sdk.internal.Logger;
import com.sensorsdata.analytics.android.sdk.SAConfigOptions;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorsTracker {

    private SensorsTracker() {
    }

    public static SensorsTracker getInstance() {
        if (instance == null) {
            synchronized (SensorsTracker.class) {
                if (instance == null) {
                    instance = new SensorsTracker();
                }
            }
        }
        return instance;
    }

    private static final String tag = SensorsTracker.class.getSimpleName();

    private static volatile SensorsTracker instance = null;

    /**
     * Sends the event, then logs its name and properties; prop must not be null, since it is
     * printed with toString() after the send.
     */
    private void track(String eventName, JSONObject prop) {
        SensorsDataAPI api = getSensorsApi();
        api.track(eventName, prop);
        Log.d(tag, "eventName: " + eventName);
        Log.d(tag, "properties: " + prop.toString());
    }

    private SensorsDataAPI getSensorsApi() {
        return SensorsDataAPI.sharedInstance();
    }


    /**
     * Starts from PID and a fixed area_id of 100, then copies every stored role key with its
     * stored type, Integer or String, so a stored key with the same name would replace one of
     * those two. role_name and is_first are dropped: the name is added explicitly where an event
     * needs it, and is_first is reported only by onStart, as isFirst.
     */
    private Map<String, Object> buildCommonProperties() {
        Map<String, Object> obj = new HashMap<String, Object>();
        Map<String, ?> roleInfo = SensorsRoleCache.getAll();

        obj.put("PID", GameInfo.getPid());
        obj.put("area_id", 100); // 大区 ID

        for (String name : roleInfo.keySet()) {
            obj.put(name, roleInfo.get(name));
        }
        if (obj.containsKey("role_name"))
            obj.remove("role_name");
        if (obj.containsKey("is_first"))
            obj.remove("is_first");

        return obj;
    }

    public void onLevelUp(int currentLevel) {
        if (getSensorsApi() == null) {
            Logger.d("please init first....");
            return;
        }

        try {

            // The old level is read before setLevel, so old_level holds the previous value; with 4
            // cached and currentLevel 5, old_level is 4 and current_level is 5, and with nothing
            // cached old_level is -1.
            int oldLevel = SensorsRoleCache.getLevel();
            SensorsRoleCache.setLevel(currentLevel);
            // Built after setLevel, so the role_level copied from the cache already equals
            // currentLevel.
            Map<String, Object> obj = buildCommonProperties();
            JSONObject properties = new JSONObject(obj);
            properties.put("old_level", oldLevel);
            properties.put("current_level",currentLevel);
            track("levelup", properties);

            // The profile keeps only the latest level, replacing the previous one.
            JSONObject properties2 = new JSONObject();
            properties2.put("latest_level", currentLevel);
            getSensorsApi().profileSet(properties2);

            Logger.d("profileSet " + properties2.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onLogin(int gameUserId, int roleId, String roleName, int level, int vipLevel, int serverId) {
        if (getSensorsApi() == null) {
            Logger.d("init first ...");
            return;
        }

        try {
            // When roleName is empty nothing is saved, so the common properties below carry
            // whatever role was cached before.
            SensorsRoleCache.saveRole(gameUserId, roleId, roleName, level, vipLevel, serverId);
            // The account id joins the game id, the fixed area 100 and gameUserId; a game id of 7
            // and gameUserId 42 give 7_100_42.
            String openId = GameInfo.getGameId() + "_100_" + gameUserId;
            getSensorsApi().login(openId); // 设置 account_id

            Map<String, Object> obj = buildCommonProperties();
            JSONObject properties = new JSONObject(obj);
            // role_name is stripped from the common properties, so it is put back here from the
            // argument.
            properties.put("role_name", roleName);
            properties.put("uuid", Q1PlatformSDK.uuid());
            properties.put("imei_idfa",Q1PlatformSDK.imeiMD5());
            properties.put("radid",Q1PlatformSDK.radid());
            properties.put("rsid",Q1PlatformSDK.rsid());

            track("login", properties);

            JSONObject properties2 = new JSONObject();
            properties2.put("latest_role_name", roleName);
            properties2.put("latest_level", level);
            properties2.put("latest_vip_level", vipLevel);
            properties2.put("latest_login_time", SensorsTimeFormatter.formatNow());
            properties2.put("latest_uuid", DeviceInfo.getUuid());
            properties2.put("latest_imei_idfa", DeviceInfo.md5(DeviceInfo.getImei()));

            getSensorsApi().profileSet(properties2);
            Logger.d("profileSet " + properties2.toString());
            // Adds 1 on every call that gets this far, including the one made through
            // onCreateRole.
            getSensorsApi().profileIncrement("total_login", 1);

        } catch (Exception e) {
            e.printStackTrace();
            Log.d(tag, "login: Exception");
        }
    }

    /**
     * Role creation is also reported as a login: it sends login, sets first-time profile values,
     * adds totalRevenue to total_pay and then sends create_role, all under one try, so a failure
     * skips the remaining steps.
     */
    public void onCreateRole(int serverId, String serverName, int roleId, String roleName, int level, int vipLevel, int totalRevenue, int gameUserId, String userId) {
        if (getSensorsApi() == null) {
            Logger.e("init first ...");
            return;
        }
        // Saved outside the try so the cache is updated even if a later report throws; onLogin
        // saves the same values again.
        SensorsRoleCache.saveRole(gameUserId, roleId, roleName, level, vipLevel, serverId);

        try {

            onLogin(gameUserId, roleId, roleName, level, vipLevel, serverId);

            JSONObject firstProperties = new JSONObject();
            firstProperties.put("first_pid", GameInfo.getPid());
            firstProperties.put("first_pid_name", GameInfo.getPidName());
            firstProperties.put("first_server_id", serverId);
            firstProperties.put("first_server_name", serverName);
            firstProperties.put("first_role_id", roleId);
            firstProperties.put("first_create_time", SensorsTimeFormatter.formatNow());
            firstProperties.put("first_area_id", 100);
            firstProperties.put("first_user_id", gameUserId);
            firstProperties.put("first_user", userId);
            firstProperties.put("first_game_id", GameInfo.getGameId());
            firstProperties.put("first_radid",GameInfo.getRadid());
            firstProperties.put("first_rsid",GameInfo.getRsid());

            // profileSetOnce keeps any first_* value the profile already holds, so these describe
            // the first role created.
            getSensorsApi().profileSetOnce(firstProperties);
            Logger.d("setOnceUserProperties " + firstProperties.toString());

            // total_pay grows by totalRevenue, so 0 leaves it unchanged.
            trackTotalPay(totalRevenue);

            // Built after onLogin has saved the role, so the event carries the new role's keys
            // unless roleName was empty.
            Map<String, Object> obj = buildCommonProperties();
            JSONObject properties = new JSONObject(obj);
            properties.put("create_time", SensorsTimeFormatter.formatNow());
            properties.put("uuid", DeviceInfo.getUuid());
            properties.put("imei_idfa",Q1PlatformSDK.imeiMD5());
            properties.put("radid",Q1PlatformSDK.radid());
            properties.put("rsid",Q1PlatformSDK.rsid());

            track("create_role", properties);

        } catch (Exception e) {
            e.printStackTrace();
            Log.d(tag, "createRole: Exception");
        }
    }

    /**
     * Adds money to the total_pay profile counter through incrementProfile, which catches and
     * prints any exception.
     */
    public void trackTotalPay(long money) {
        incrementProfile("total_pay", money);
    }

    /**
     * Creates the shared SDK instance for url and turns on automatic app start and end events;
     * until this runs, the other methods have no instance to report to. A failure is only printed.
     */
    public void init(Context context, String url) {
        try {
            SensorsDataAPI.sharedInstance(context, new SAConfigOptions(url));

            List<SensorsDataAPI.AutoTrackEventType> eventTypeList = new ArrayList<>();
            eventTypeList.add(SensorsDataAPI.AutoTrackEventType.APP_START);
            eventTypeList.add(SensorsDataAPI.AutoTrackEventType.APP_END);

            getSensorsApi().enableAutoTrack(eventTypeList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * latest_role_name is set on the profile before the event, and the cache is renamed only after
     * update_name is sent, so an exception leaves the old name stored.
     */
    public void onUpdateName(String newRoleName) {
        try {
            setProfile("latest_role_name", newRoleName);

            JSONObject prop = new JSONObject();
            // Read before setRoleName, so this is the previous name, or an empty string if none
            // was stored.
            prop.put("old_role_name", SensorsRoleCache.getRoleName());
            prop.put("new_role_name", newRoleName);
            // update_name carries only the two names, without the common properties.
            track("update_name", prop);

            SensorsRoleCache.setRoleName(newRoleName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void incrementProfile(String property, long value) {
        try {
            getSensorsApi().profileIncrement(property, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setProfileOnce(String property, Object value) {
        try {
            getSensorsApi().profileSetOnce(property, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Properties parsed from jsonProperties are merged with the common role properties, which win
     * on equal keys; malformed JSON throws before anything is sent.
     */
    public void trackEvent(String eventName, String jsonProperties) {
        try {
            JSONObject properties = new JSONObject(jsonProperties);

            Map<String, Object> obj = buildCommonProperties();
            for (String key : obj.keySet()) {
                properties.put(key, obj.get(key));
            }
            track(eventName, properties);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other methods it has no try, so an exception from the SDK reaches the caller.
     */
    public void clearSuperProperties() {
        getSensorsApi().clearSuperProperties();
    }

    public void onVipLevelUp(int currentVipLevel) {
        try {
            int oldVipLevel = SensorsRoleCache.getVipLevel();
            // Built before setVipLevel, so the copied role_vip_level is still the old value,
            // unlike onLevelUp; with 2 cached and currentVipLevel 3, old_vip_level and
            // role_vip_level are 2 and current_vip_level is 3.
            Map<String, Object> obj = buildCommonProperties();
            JSONObject properties = new JSONObject(obj);
            properties.put("old_vip_level", oldVipLevel);
            properties.put("current_vip_level", currentVipLevel);
            track("vip_levelup", properties);

            JSONObject properties2 = new JSONObject();
            properties2.put("latest_vip_level", currentVipLevel);

            getSensorsApi().profileSet(properties2);

            // Runs only after the event and profile update succeed, so a failure leaves the old
            // VIP level cached.
            SensorsRoleCache.setVipLevel(currentVipLevel);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Registered super properties are attached to every later event the SDK sends, until
     * clearSuperProperties.
     */
    public void registerSuperProperties(String properties) {
        try {
            getSensorsApi().registerSuperProperties(new JSONObject(properties));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setProfile(String property, Object value) {
        try {
            getSensorsApi().profileSet(property, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void appendProfile(String property, String propertyValue) {
        try {
            getSensorsApi().profileAppend(property, propertyValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends PID and device identifiers only, without role data.
     */
    public void onStart() {
        try {
            JSONObject properties = new JSONObject();
            properties.put("PID", Q1PlatformSDK.pid());
            properties.put("imei_idfa", Q1PlatformSDK.imeiMD5());
            properties.put("radid", Q1PlatformSDK.radid());
            properties.put("rsid", Q1PlatformSDK.rsid());
            properties.put("uuid", DeviceInfo.getUuid());
            // is_first defaults to 1 and is set to 0 right after the send, so the first on_start
            // with nothing stored reports 1 and every later one reports 0.
            properties.put("isFirst", SensorsRoleCache.getIsFirst());
            track("on_start", properties);
            SensorsRoleCache.setIsFirst(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * profileSetOnce keeps values the profile already has; invalid JSON is printed and nothing is
     * set.
     */
    public void setProfileOnceFromJson(String jsonProfiles) {
        try {
            JSONObject object = new JSONObject(jsonProfiles);
            getSensorsApi().profileSetOnce(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same identifiers as onStart, without isFirst.
     */
    public void onPause() {
        try {
            JSONObject properties = new JSONObject();
            properties.put("PID", Q1PlatformSDK.pid());
            properties.put("imei_idfa", Q1PlatformSDK.imeiMD5());
            properties.put("radid", Q1PlatformSDK.radid());
            properties.put("rsid", Q1PlatformSDK.rsid());
            properties.put("uuid", DeviceInfo.getUuid());
            track("on_pause", properties);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces each profile key given in the JSON object.
     */
    public void setProfileFromJson(String jsonProfiles) {
        try {
            JSONObject object = new JSONObject(jsonProfiles);
            getSensorsApi().profileSet(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same identifier set as onPause.
     */
    public void onResume() {
        try {
            JSONObject properties = new JSONObject();
            properties.put("PID", Q1PlatformSDK.pid());
            properties.put("imei_idfa", Q1PlatformSDK.imeiMD5());
            properties.put("radid", Q1PlatformSDK.radid());
            properties.put("rsid", Q1PlatformSDK.rsid());
            properties.put("uuid", DeviceInfo.getUuid());
            track("on_resume", properties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
