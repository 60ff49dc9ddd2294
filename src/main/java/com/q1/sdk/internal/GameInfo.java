/*
 * Reads the game's settings from the application meta-data and reads the manifest again on every
 * call instead of caching it. Integer getters use Bundle.getInt, which yields 0 when a key is
 * missing or holds another type. String getters go through string(), which yields "" for a missing
 * key and turns other types into text. radid and rsid live only in static fields, so they last for
 * the process and must be set again after a restart.
 */
package com.q1.sdk.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/** The game's identifiers, read from the manifest's meta-data; radid and rsid are set by the game. */
public class GameInfo {

    private static String radid = "";
    private static String rsid = "";

    /**
     * Package-visible so that SdkContext can read Q1_ServerUrl and Q1_SDKChange. It returns an
     * empty Bundle when there is no meta-data or the package lookup fails, so callers never get
     * null.
     */
    static Bundle meta() {
        Context context = SdkContext.getInstance().getContext();
        try {
            Bundle meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return meta == null ? new Bundle() : meta;
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }

    private static String string(String key) {
        Object value = meta().get(key);
        // A numeric manifest value comes back as its text, so an int entry of 42 reads as "42".
        return value == null ? "" : String.valueOf(value);
    }

    public static String getRadid() {
        return radid;
    }

    public static String getRsid() {
        return rsid;
    }

    public static void setRadidAndRsid(String newRadid, String newRsid) {
        // Both values are replaced together. Nothing is checked, so null is stored as given.
        radid = newRadid;
        rsid = newRsid;
    }

    public static int getPuid() {
        return meta().getInt("Q1_Puid");
    }

    public static String getAppId() {
        return string("Q1_AppId");
    }

    public static String getAppKey() {
        return string("Q1_AppKey");
    }

    public static int getPid() {
        return meta().getInt("Q1_Pid");
    }

    public static String getPidName() {
        return string("Q1_PidName");
    }

    public static int getGameId() {
        return meta().getInt("Q1_GameId");
    }

    public static int getRecommender() {
        return meta().getInt("Q1_Recommender");
    }

    public static String getThinkingAppId() {
        return string("Q1_ThinkingAppId");
    }

    public static String getThinkingServerUrl() {
        return string("Q1_ThinkingServerUrl");
    }
}
