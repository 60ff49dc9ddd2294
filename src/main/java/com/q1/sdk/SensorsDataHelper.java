/*
 * Wraps the SensorsTracker singleton behind a static initialized flag. init passes the context and
 * URL to the tracker and then sets the flag; every other method forwards to the tracker only when
 * the flag is true. Calls made before init are dropped, not queued, so init has to run first.
 * Profile writes come as overloads for JSON text and for single String, long, double or boolean
 * values, with set, set-once, append and increment forms.
 */
package com.q1.sdk;

import android.content.Context;

import com.q1.sdk.analytics.sensors.SensorsTracker;

public class SensorsDataHelper {

    public static final String TAG = SensorsDataHelper.class.getSimpleName();

    /**
     * Shared by all methods and never reset to false; it is written only after SensorsTracker.init
     * returns, so an exception from init leaves it false.
     */
    private static boolean initialized = false;

    public static void init(Context context, String url) {
        // The tracker is initialised before the flag is set, so the forwarding methods can only
        // reach the tracker after its init has returned.
        SensorsTracker.getInstance().init(context, url);
        initialized = true;
    }

    /**
     * Super properties are passed as JSON text and registered with the tracker;
     * clearSuperProperties below removes them through the same guard.
     */
    public static void registerSuperProperties(String json) {
        if (initialized) {
            SensorsTracker.getInstance().registerSuperProperties(json);
        }
    }

    public static void clearSuperProperties() {
        if (initialized) {
            SensorsTracker.getInstance().clearSuperProperties();
        }
    }

    public static void track(String name, String json) {
        if (initialized) {
            SensorsTracker.getInstance().trackEvent(name, json);
        }
    }

    /**
     * JSON form of profile set; the typed overloads below set one named property each.
     */
    public static void profileSet(String json) {
        if (initialized) {
            SensorsTracker.getInstance().setProfileFromJson(json);
        }
    }

    public static void profileSet(String name, String value) {
        if (initialized) {
            SensorsTracker.getInstance().setProfile(name, value);
        }
    }

    public static void profileSet(String name, long value) {
        if (initialized) {
            SensorsTracker.getInstance().setProfile(name, value);
        }
    }

    public static void profileSet(String name, double value) {
        if (initialized) {
            SensorsTracker.getInstance().setProfile(name, value);
        }
    }

    public static void profileSet(String name, boolean value) {
        if (initialized) {
            SensorsTracker.getInstance().setProfile(name, value);
        }
    }

    /**
     * Set-once variants forward to the tracker's setProfileOnce methods, which are separate from
     * the plain set methods above.
     */
    public static void profileSetOnce(String json) {
        if (initialized) {
            SensorsTracker.getInstance().setProfileOnceFromJson(json);
        }
    }

    public static void profileSetOnce(String key, String value) {
        if (initialized) {
            SensorsTracker.getInstance().setProfileOnce(key, value);
        }
    }

    public static void profileSetOnce(String key, long value) {
        if (initialized) {
            SensorsTracker.getInstance().setProfileOnce(key, value);
        }
    }

    public static void profileSetOnce(String key, double value) {
        if (initialized) {
            SensorsTracker.getInstance().setProfileOnce(key, value);
        }
    }

    public static void profileSetOnce(String key, boolean value) {
        if (initialized) {
            SensorsTracker.getInstance().setProfileOnce(key, value);
        }
    }

    public static void profileAppend(String key, String value) {
        if (initialized) {
            SensorsTracker.getInstance().appendProfile(key, value);
        }
    }

    /**
     * Increments a numeric profile property by value through the tracker's incrementProfile.
     */
    public static void profileIncrement(String key, long value) {
        if (initialized) {
            SensorsTracker.getInstance().incrementProfile(key, value);
        }
    }

    public static void levelUp(int level) {
        if (initialized) {
            SensorsTracker.getInstance().onLevelUp(level);
        }
    }

    public static void vipLevelUp(int level) {
        if (initialized) {
            SensorsTracker.getInstance().onVipLevelUp(level);
        }
    }

    public static void createRole(int serverId, String serverName, int roleId, String roleName, int sex, int loginType, int classType, int advanceType, String account) {
        if (initialized) {
            SensorsTracker.getInstance().onCreateRole(serverId, serverName, roleId, roleName, sex, loginType, classType, advanceType, account);
        }
    }

    /**
     * Login forwards six values, including loginType and status, to onLogin in the same order.
     */
    public static void login(int serverId, int roleId, String roleName, int level, int loginType, int status) {
        if (initialized) {
            SensorsTracker.getInstance().onLogin(serverId, roleId, roleName, level, loginType, status);
        }
    }

    /**
     * Takes money as a long and forwards it to trackTotalPay unchanged.
     */
    public static void updateTotalRevenue(long money) {
        if (initialized) {
            SensorsTracker.getInstance().trackTotalPay(money);
        }
    }

    public static void updateName(String name) {
        if (initialized) {
            SensorsTracker.getInstance().onUpdateName(name);
        }
    }

}
