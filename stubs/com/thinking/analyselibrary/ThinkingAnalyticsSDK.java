// Stand-in for the Thinking analytics SDK (its package is not served): one instance per application,
// made by sharedInstance(context, appId, url). Each event or user update is kept as JSON in records
// (type, name, account, properties; super properties added to events) and logged; nothing is sent.
package com.thinking.analyselibrary;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ThinkingAnalyticsSDK {

    private static final Map<Context, ThinkingAnalyticsSDK> instances = new WeakHashMap<>();

    public final List<JSONObject> records = new ArrayList<>();
    private JSONObject superProperties = new JSONObject();
    private String account = "";

    /**
     * One instance is kept per application whatever the appId, so a later call with another appId
     * returns the first instance. The Thinking SDK keeps a separate instance for each appId.
     */
    public static synchronized ThinkingAnalyticsSDK sharedInstance(Context context, String appId, String url) {
        ThinkingAnalyticsSDK sdk = sharedInstance(context);
        if (sdk == null) {
            sdk = new ThinkingAnalyticsSDK();
            instances.put(context.getApplicationContext(), sdk);
            Log.i("ThinkingAnalyticsSDK", "init appId=" + appId + ", url=" + url);
        }
        return sdk;
    }

    public static synchronized ThinkingAnalyticsSDK sharedInstance(Context context) {
        return context == null ? null : instances.get(context.getApplicationContext());
    }

    public void login(String accountId) {
        account = accountId;
    }

    public void logout() {
        account = "";
    }

    public void track(String eventName, JSONObject properties) throws JSONException {
        record("track", eventName, merge(merge(new JSONObject(), superProperties), properties));
    }

    public void user_set(JSONObject properties) throws JSONException {
        record("user_set", null, properties);
    }

    public void user_setOnce(JSONObject properties) throws JSONException {
        record("user_setOnce", null, properties);
    }

    public void user_add(JSONObject properties) throws JSONException {
        record("user_add", null, properties);
    }

    public void user_add(String propertyName, Number value) throws JSONException {
        user_add(new JSONObject().put(propertyName, value));
    }

    public void setSuperProperties(JSONObject properties) throws JSONException {
        merge(superProperties, properties);
    }

    public void clearSuperProperties() {
        superProperties = new JSONObject();
    }

    private static JSONObject merge(JSONObject into, JSONObject from) throws JSONException {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            into.put(key, from.get(key));
        }
        return into;
    }

    private synchronized void record(String type, String name, JSONObject properties) throws JSONException {
        JSONObject record = new JSONObject().put("type", type).put("name", name).put("account", account)
                .put("properties", properties);
        records.add(record);
        Log.i("ThinkingAnalyticsSDK", record.toString());
    }
}
