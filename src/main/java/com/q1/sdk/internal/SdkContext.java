/*
 * Singleton that keeps the game's Activity and application Context and backs every SDK feature.
 * Analytics calls pass straight through to ThinkingTracker or SensorsDataHelper. Account and
 * payment calls turn their arguments into name, value pairs. send appends the action to
 * Q1_ServerUrl and runs post on one background thread, then hands the JSON answer to a Reply on
 * the main thread. check and session turn that answer into callback calls. The session field is
 * the shared state: login replies set it, binding, real-name and payment requests read its token,
 * and logout clears it. init must come before anything that uses the context or the activity.
 */
package com.q1.sdk.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.q1.sdk.SensorsDataHelper;
import com.q1.sdk.analytics.thinking.ThinkingTracker;
import com.q1.sdk.callback.IQ1CheckAccountCallback;
import com.q1.sdk.callback.IQ1CheckCallback;
import com.q1.sdk.callback.IQ1IDAuthCallback;
import com.q1.sdk.callback.IQ1PermissionCallback;
import com.q1.sdk.callback.IQ1SdkLoginCallback;
import com.q1.sdk.callback.IQ1SdkPayCallback;
import com.q1.sdk.callback.Q1SDKListener;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Objects;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK behind Q1PlatformSDK: it keeps the game's Activity, forwards analytics to ThinkingTracker
 * and SensorsDataHelper, and sends account and payment requests to the platform server that
 * meta-data Q1_ServerUrl names, off the main thread, answering the callbacks on the main thread.
 */
public class SdkContext {

    /**
     * Created eagerly, so every caller shares this one instance and its session for the life of
     * the process.
     */
    private static final SdkContext instance = new SdkContext();

    /**
     * A single thread runs the requests one at a time in the order they were sent, so replies
     * reach the main thread in that same order.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * activity is needed for dialogs, fragments and permission requests. context is its
     * application context and serves preferences, system services and startActivity.
     */
    private Activity activity;
    private Context context;
    private boolean debug;
    /**
     * When true, every successful login also tells authListener the session's idStatus.
     */
    private boolean idAuth;
    private IQ1IDAuthCallback authListener;
    private Q1SDKListener sdkListener;
    /** The server's answer to the last login: uid, account, token, mobile, visitor, idStatus. */
    private JSONObject session = new JSONObject();

    public static SdkContext getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    /**
     * On null it returns false and keeps whatever was stored before; otherwise it replaces both
     * references.
     */
    public boolean init(Activity activity) {
        if (activity == null) {
            return false;
        }
        this.activity = activity;
        context = activity.getApplicationContext();
        return true;
    }

    /**
     * Bundle.getInt gives 0 when Q1_SDKChange is missing or is not an int.
     */
    public int getSDKChange() {
        return GameInfo.meta().getInt("Q1_SDKChange");
    }

    public String uuid() {
        return DeviceInfo.getUuid();
    }

    public String imeiMD5() {
        // When getImei falls back to "", every such device hashes that same empty text, so they
        // all get one identical value.
        return DeviceInfo.md5(DeviceInfo.getImei());
    }

    public boolean isEmulator() {
        // Any single marker is enough; for example, HARDWARE "ranchu" alone makes this true.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu");
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setLogcat(boolean isLogcat) {
        Logger.logcat = isLogcat;
    }

    public boolean hasPermission(String permission) {
        // Checks the grant for this process's own pid and uid, so the answer reflects this app
        // only.
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /** Answers at once when granted; else asks the system and hands the user's answer on. */
    public void requestPermission(String permission, IQ1PermissionCallback callback) {
        if (hasPermission(permission)) {
            callback.onResult(permission, true);
            return;
        }
        // A headless fragment receives the result, because the game's Activity does not pass it
        // on.
        PermissionFragment fragment = new PermissionFragment();
        fragment.permission = permission;
        fragment.callback = callback;
        // commitNow attaches the fragment at once, since Fragment.requestPermissions needs the
        // fragment to be attached to its host.
        activity.getFragmentManager().beginTransaction().add(fragment, null).commitNow();
        fragment.requestPermissions(new String[]{permission}, 1);
    }

    public void requestPermissionForce(String permission) {
        // No callback is involved: the answer is delivered to the game's Activity, request code 1.
        activity.requestPermissions(new String[]{permission}, 1);
    }

    /** Receives the system's answer to requestPermission, which the game's Activity would not pass on. */
    public static class PermissionFragment extends Fragment {

        /**
         * Set by requestPermission before the fragment is added, and read once when the result
         * arrives.
         */
        String permission;
        IQ1PermissionCallback callback;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // An empty grantResults, which happens when the request is interrupted, counts as
            // denied. The request code is not checked.
            callback.onResult(permission, grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            // Removes itself after answering, so repeated requests do not pile up fragments.
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    public void openUrl(String url) {
        // FLAG_ACTIVITY_NEW_TASK is required because context is the application context, not an
        // Activity.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    // Analytics: Thinking

    public void initThinkingDate(String appId, String serverUrl) {
        ThinkingTracker.initSdk(appId, serverUrl);
    }

    public static void initThinkingDate() {
        ThinkingTracker.init();
    }

    /**
     * startEvent and trackEvent make the identical call. track differs only in passing false as
     * the third argument.
     */
    public void startEvent(String eventName, String extra) {
        ThinkingTracker.trackEvent(eventName, extra, true);
    }

    public void trackEvent(String eventName, String properties) {
        ThinkingTracker.trackEvent(eventName, properties, true);
    }

    public void track(String eventName, String properties) {
        ThinkingTracker.trackEvent(eventName, properties, false);
    }

    public void endTrack(boolean isLogout) {
        ThinkingTracker.logout(isLogout);
    }

    public void userAdd(String propertyName, long value) {
        ThinkingTracker.incrementProperty(propertyName, value);
    }

    public void userAdd(String properties) {
        ThinkingTracker.incrementProperties(properties);
    }

    public void updateProperty(String propertyName, Object value) {
        ThinkingTracker.setUserProperty(propertyName, value);
    }

    public void userSet(String properties) {
        ThinkingTracker.setUserPropertiesFromJson(properties);
    }

    public void userSet(String propertyName, String value) {
        ThinkingTracker.setUserStringProperty(propertyName, value);
    }

    public void userSetOnce(String properties) {
        ThinkingTracker.setOnceUserProperties(properties);
    }

    public void userSetOnce(String propertyName, String value) {
        ThinkingTracker.setOnceUserProperty(propertyName, value);
    }

    public void appendProperty(String propertyName, long value) {
        ThinkingTracker.appendProperty(propertyName, value);
    }

    public void setUserProperties(String properties) {
        ThinkingTracker.setUserProperties(properties);
    }

    public void setSuperProperties(String properties) {
        ThinkingTracker.setSuperProperties(properties);
    }

    public void clearSuperProperties() {
        ThinkingTracker.clearSuperProperties();
    }

    public void levelUp(int type, int lv, String eventname, int value, String extra) {
        ThinkingTracker.onLevelUp(lv);
    }

    public void roleCreate(int serverId, int roleId, String roleName, int level, String account) {
        ThinkingTracker.createRole(serverId, "", roleId, roleName, level, 0, 0, 0, account);
    }

    public void roleLogin(int serverId, int roleId, String roleName, int level, String account) {
        ThinkingTracker.login(roleId, roleName, level, 0, serverId);
    }

    public void loginInfo(int loginType, String roleName, int serverId, String serverName, int roleId, String account) {
        ThinkingTracker.loginUser(account);
    }

    public void userEvent(int action, int adtType, String roleId, int level, String eventname, String eventId, String data) {
        // Arguments alternate between a property name and its value; trackWith pairs them up into
        // one JSON object.
        trackWith(eventname, "action", action, "adt_type", adtType, "role_id", roleId, "level", level,
                "event_id", eventId, "data", data);
    }

    public static void setExtraData(int action, String data) {
        trackWith("extra_data", "action", action, "data", data);
    }

    public void startTrack(int levelType, String levelName, int levelId, int startType, int status) {
        trackWith("start_track", "level_type", levelType, "level_name", levelName, "level_id", levelId,
                "start_type", startType, "status", status);
    }

    public void startTrack(String name) {
        trackWith("start_track", "name", name);
    }

    public void reportPayment(int payType, String orderId, int amount, String payExt, String goodId, String subject) {
        // The callback is passed as null. JSONObject.put with a null value drops the key, so this
        // event has no "callback" property.
        reportPayment(payType, orderId, amount, payExt, goodId, subject, null);
    }

    public void reportPayment(int payType, String orderId, int amount, String payExt, String goodId, String subject, String callback) {
        trackWith("payment", "pay_type", payType, "order_id", orderId, "amount", amount, "pay_ext", payExt,
                "good_id", goodId, "subject", subject, "callback", callback);
    }

    /** Tracks one event with the common role properties and the given name, value pairs. */
    private static void trackWith(String eventName, Object... pairs) {
        try {
            JSONObject properties = new JSONObject();
            // pairs must hold an even count of name, value pairs with String names; an odd count
            // runs past the end of the array.
            for (int i = 0; i < pairs.length; i += 2) {
                // A null value removes the name instead of storing it; a null name throws
                // JSONException.
                properties.put((String) pairs[i], pairs[i + 1]);
            }
            // The properties are sent as JSON text with true, the same flag trackEvent passes.
            ThinkingTracker.trackEvent(eventName, properties.toString(), true);
        } catch (JSONException e) {
            // When building the properties fails, the event is dropped and only the stack trace is
            // printed.
            e.printStackTrace();
        }
    }

    // Analytics: Sensors

    public void trackCreateRole(int serverId, String serverName, int roleId, String roleName, int sex, int loginType, int classType, int advanceType, String account) {
        SensorsDataHelper.createRole(serverId, serverName, roleId, roleName, sex, loginType, classType, advanceType, account);
    }

    public void trackLevelUp(int level) {
        SensorsDataHelper.levelUp(level);
    }

    public void trackUpdateName(String name) {
        SensorsDataHelper.updateName(name);
    }

    public void trackVipLevelUp(int vipLevel) {
        SensorsDataHelper.vipLevelUp(vipLevel);
    }

    public void trackUpdateTotalRevenue(int amount) {
        SensorsDataHelper.updateTotalRevenue(amount);
    }

    // Account: registration, retrieval, binding

    public void checkUsernameExists(String username, IQ1CheckCallback callback) {
        // Each request names a server action. check sends code 0 to onSuccess with data, and any
        // other code to onFailure.
        send("checkUsername", check(callback), "username", username);
    }

    public void registerByUsername(String username, String password, int ref, IQ1CheckCallback callback) {
        // ref travels as form text like every other value; post turns it with Objects.toString, so
        // 0 becomes "0".
        send("registerByUsername", check(callback), "username", username, "password", password, "ref", ref);
    }

    public void requestRegisterCaptcha(String mobile, IQ1CheckCallback callback) {
        send("requestRegisterCaptcha", check(callback), "mobile", mobile);
    }

    public void checkRegisterCaptcha(String mobile, String captcha, int ref, IQ1CheckCallback callback) {
        send("checkRegisterCaptcha", check(callback), "mobile", mobile, "captcha", captcha, "ref", ref);
    }

    public void registerByPhone(String username, String password, String mobile, int ref, IQ1CheckCallback callback) {
        send("registerByPhone", check(callback), "username", username, "password", password, "mobile", mobile, "ref", ref);
    }

    public void checkRetrieveAccount(String account, final IQ1CheckAccountCallback callback) {
        // Uses its own Reply because the answer's data is an object whose account and mobile
        // fields feed the two-string onSuccess.
        send("checkRetrieveAccount", answer -> {
            if (answer.optInt("code") == 0) {
                // getJSONObject throws when data is missing or is not an object. send then prints
                // the exception and the callback never hears back.
                JSONObject data = answer.getJSONObject("data");
                callback.onSuccess(data.optString("account"), data.optString("mobile"));
            } else {
                callback.onFailure(answer.optInt("code"), answer.optString("message"));
            }
        }, "account", account);
    }

    public void checkRetrieveCaptcha(String account, String captcha, IQ1CheckCallback callback) {
        send("checkRetrieveCaptcha", check(callback), "account", account, "captcha", captcha);
    }

    public void retrievePwd(String account, String password, String encryptedToken, IQ1CheckCallback callback) {
        // encryptedToken is sent under "token". It is the token from the captcha step, not the
        // session token.
        send("retrievePwd", check(callback), "account", account, "password", password, "token", encryptedToken);
    }

    public void bindPhone(String mobile, IQ1CheckCallback callback) {
        // With no session, optString gives "", so the server receives an empty token.
        send("bindPhone", check(callback), "token", session.optString("token"), "mobile", mobile);
    }

    public void bindPhoneConfirm(final String newMobile, String captcha, IQ1CheckCallback callback) {
        // Builds the standard adapter up front so it can be called after the session is updated.
        final Reply reply = check(callback);
        send("bindPhoneConfirm", answer -> {
            if (answer.optInt("code") == 0) {
                // The mobile is stored only on success and before reply runs, so the callback
                // already sees it in getAccountInfo.
                session.put("mobile", newMobile);
            }
            reply.onAnswer(answer);
        }, "token", session.optString("token"), "mobile", newMobile, "captcha", captcha);
    }

    // Account: login and session

    /** Shows the login dialog: account and password, Login, or Guest for the device's visitor account. */
    public void login(final IQ1SdkLoginCallback callback) {
        // Must run on the main thread after init, because the views and the dialog are built on
        // the activity.
        final EditText account = new EditText(activity);
        account.setHint("Account");
        final EditText password = new EditText(activity);
        password.setHint("Password");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.addView(account);
        form.addView(password);
        new AlertDialog.Builder(activity).setTitle("Login").setView(form)
                .setPositiveButton("Login", (dialog, which) -> send("login", session(callback),
                        "account", account.getText(), "password", password.getText()))
                .setNegativeButton("Guest", (dialog, which) -> send("visitor", session(callback), "uuid", uuid()))
                .show();
    }

    public void oneKeyLogin(String token, String phoneNo, IQ1SdkLoginCallback callback) {
        // The carrier token goes out as carrierToken next to the phone number.
        send("oneKeyLogin", session(callback), "carrierToken", token, "mobile", phoneNo);
    }

    public void otherLogin(int loginType, String openId, String nickName, String extra, String account, IQ1SdkLoginCallback callback) {
        send("otherLogin", session(callback), "loginType", loginType, "openId", openId, "nickName", nickName,
                "extra", extra, "account", account);
    }

    public void loginWithBind(String bindTicket, String bindToken, int bindType, IQ1SdkLoginCallback callback) {
        send("loginWithBind", session(callback), "bindTicket", bindTicket, "bindToken", bindToken, "bindType", bindType);
    }

    public boolean visitor() {
        // false both when no one is logged in and when the server's data had no visitor field.
        return session.optBoolean("visitor");
    }

    public boolean sessionValid() {
        // Only the presence of a token decides. logout replaces the session with an empty object,
        // which makes this false.
        return session.has("token");
    }

    /** uid, account, token and mobile of the session; empty strings when no one is logged in. */
    public String[] getAccountInfo() {
        // The order is fixed: uid, account, token, mobile. showUserCenter reads indexes 0, 1 and
        // 3.
        return new String[]{session.optString("uid"), session.optString("account"), session.optString("token"),
                session.optString("mobile")};
    }

    public void logout() {
        // Cleared before the listener runs, so onLogout already sees sessionValid as false.
        session = new JSONObject();
        if (sdkListener != null) {
            sdkListener.onLogout();
        }
    }

    public void setQ1SDKListener(Q1SDKListener listener) {
        sdkListener = listener;
    }

    public void showUserCenter() {
        String[] info = getAccountInfo();
        // The token is left out; the Logout button calls logout from the main thread.
        new AlertDialog.Builder(activity).setTitle("User center")
                .setMessage("uid: " + info[0] + "\naccount: " + info[1] + "\nmobile: " + info[3]
                        + "\nvisitor: " + visitor() + "\nreal-name status: " + getIdAuth())
                .setPositiveButton("Logout", (dialog, which) -> logout())
                .show();
    }

    // Real-name check

    public void idAuth(boolean isId) {
        // Only flips the flag that session replies check; it sends nothing to the server.
        idAuth = isId;
    }

    public boolean isIdAuth() {
        return idAuth;
    }

    public int getIdAuth() {
        // 0 when no one is logged in or the login data had no idStatus.
        return session.optInt("idStatus");
    }

    public void setQ1AuthListener(IQ1IDAuthCallback listener) {
        authListener = listener;
    }

    public void idAuth(String name, String id, IQ1CheckCallback callback) {
        final Reply reply = check(callback);
        // On success, data must be an int. It becomes idStatus before the listener and the
        // callback run, so both see the new value.
        send("idAuth", answer -> {
            if (answer.optInt("code") == 0) {
                session.put("idStatus", answer.getInt("data"));
                // Unlike a login, this notifies the listener whatever the idAuth flag is.
                if (authListener != null) {
                    authListener.onResult(getIdAuth());
                }
            }
            reply.onAnswer(answer);
        }, "token", session.optString("token"), "name", name, "idNumber", id);
    }

    // Payment

    public void pay(int payType, int serverId, String serverName, int roleId, String roleName, String orderId, String orderInfo, IQ1SdkPayCallback callback) {
        // Both overloads post to the same "pay" action with the session token. onSuccess receives
        // data as text.
        send("pay", check(callback), "token", session.optString("token"), "payType", payType, "serverId", serverId,
                "serverName", serverName, "roleId", roleId, "roleName", roleName, "orderId", orderId, "orderInfo", orderInfo);
    }

    public void pay(int payType, String openId, int amount, String subject, String outTradeNo, String ext, IQ1SdkPayCallback callback) {
        // outTradeNo is sent under the same "orderId" name the other overload uses.
        send("pay", check(callback), "token", session.optString("token"), "payType", payType, "openId", openId,
                "amount", amount, "subject", subject, "orderId", outTradeNo, "ext", ext);
    }

    // Requests to the platform server

    /** Hears the server's answer, {"code": 0 for success, "message", "data"}, on the main thread. */
    private interface Reply {
        /**
         * May throw JSONException, so adapters can use strict getters; send catches and prints it.
         */
        void onAnswer(JSONObject answer) throws JSONException;
    }

    private Reply check(final IQ1CheckCallback callback) {
        return answer -> {
            // optInt gives 0 when code is absent, so such an answer counts as success. post's own
            // failures carry -1.
            if (answer.optInt("code") == 0) {
                // optString turns any data into text, so a numeric 1 arrives as "1".
                callback.onSuccess(answer.optString("data"));
            } else {
                callback.onFailure(answer.optInt("code"), answer.optString("message"));
            }
        };
    }

    /** A successful login becomes the session; with real-name checks on, the auth listener hears its status. */
    private Reply session(final IQ1SdkLoginCallback callback) {
        return answer -> {
            // A failed login leaves the previous session in place.
            if (answer.optInt("code") != 0) {
                callback.onFailure(answer.optInt("code"), answer.optString("message"));
                return;
            }
            // The whole data object becomes the session; without data, getJSONObject throws and
            // the callback is never called.
            session = answer.getJSONObject("data");
            callback.onSuccess(session.optString("uid"), session.optString("token"));
            // The listener hears the status only after onSuccess, and only while idAuth is on.
            if (idAuth && authListener != null) {
                authListener.onResult(getIdAuth());
            }
        };
    }

    /** POSTs the name, value pairs as a form to Q1_ServerUrl + action. */
    private void send(String action, final Reply reply, final Object... pairs) {
        // The action is appended as it is, so Q1_ServerUrl must end with the separator; for
        // example, ".../api/" plus "login" gives ".../api/login".
        final String url = GameInfo.meta().getString("Q1_ServerUrl") + action;
        network.execute(() -> {
            final JSONObject answer = post(url, pairs);
            // Replies, and with them every session change and callback, run on the main thread, so
            // session is only touched from one thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    reply.onAnswer(answer);
                } catch (JSONException e) {
                    // A reply that throws is only printed, so its callback is never told.
                    e.printStackTrace();
                }
            });
        });
    }

    private static JSONObject post(String url, Object... pairs) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < pairs.length; i += 2) {
                // Names go out unencoded and values are URL-encoded as UTF-8, with null sent as
                // "". For example, "mobile", "139 1" gives "mobile=139+1&".
                form.append(pairs[i]).append('=').append(URLEncoder.encode(Objects.toString(pairs[i + 1], ""), "UTF-8")).append('&');
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Enabling output makes HttpURLConnection send the form as a POST.
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.toString().getBytes("UTF-8"));
            // The "\\A" delimiter reads the whole body as one token, which must be a JSON object.
            return new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        } catch (Exception e) {
            // Network errors, error statuses that make getInputStream throw, and bodies that are
            // not JSON all become an answer with code -1, so every request still reaches its
            // Reply.
            Logger.e("request " + url + " failed: " + e);
            try {
                return new JSONObject().put("code", -1).put("message", String.valueOf(e));
            } catch (JSONException impossible) {
                // put with a fixed name and non-null values cannot fail here.
                throw new IllegalStateException(impossible);
            }
        }
    }
}
