/*
 * Gives the game one static entry point to the platform SDK. Almost every method forwards its
 * arguments to the SdkContext singleton from getInstance(), or to static GameInfo accessors, so
 * all state lives in those objects and this class holds none. The calls cover device and
 * permission queries, real-name ID checks, analytics tracking, account registration and recovery,
 * login and payment. A few methods do their own work before forwarding: openUrl drops empty URLs,
 * and the string-amount pay parses the amount first.
 */
package com.q1.sdk;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.q1.sdk.callback.IQ1CheckAccountCallback;
import com.q1.sdk.callback.IQ1CheckCallback;
import com.q1.sdk.callback.IQ1IDAuthCallback;
import com.q1.sdk.callback.IQ1PermissionCallback;
import com.q1.sdk.callback.IQ1SdkLoginCallback;
import com.q1.sdk.callback.IQ1SdkPayCallback;
import com.q1.sdk.callback.Q1SDKListener;
import com.q1.sdk.internal.GameInfo;
import com.q1.sdk.internal.SdkContext;

/**
 * Description: 游戏运营平台 SDK 接口 <br>
 * 包含账号系统、计费系统
 */
public class Q1PlatformSDK {

  /**
   * This overload only passes a flag on; the name-and-ID overload below takes an IQ1CheckCallback
   * and receives the check result through it.
   */
  public static void idAuth(boolean isId) {
    SdkContext.getInstance().idAuth(isId);
  }

  /**
   * This getter and the others down to recommender() read GameInfo statically and skip SdkContext;
   * setRadidAndRsid writes the values that radid() and rsid() return.
   */
  public static String radid() {
    return GameInfo.getRadid();
  }

  public static String rsid() {
    return GameInfo.getRsid();
  }

  public static int puid() {
    return GameInfo.getPuid();
  }

  public static String appId() {
    return GameInfo.getAppId();
  }

  public static String appKey() {
    return GameInfo.getAppKey();
  }

  public static int pid() {
    return GameInfo.getPid();
  }

  public static int recommender() {
    return GameInfo.getRecommender();
  }

  /**
   * 设置 radid 与 rsid
   *
   * @param radid
   * @param rsid
   */
  public static void setRadidAndRsid(String radid, String rsid) {
    // Both values are written in one GameInfo call, so the pair read back by radid() and rsid()
    // always comes from the same set call.
    GameInfo.setRadidAndRsid(radid, rsid);
  }

  public static int getSDKChange() {
    return SdkContext.getInstance().getSDKChange();
  }

  /**
   * The boolean comes straight from SdkContext.init, and the Activity is handed on unchanged, so
   * callers need an Activity rather than a plain Context.
   */
  public static boolean init(Activity activity) {
    return SdkContext.getInstance().init(activity);
  }

  public static String uuid() {
    return SdkContext.getInstance().uuid();
  }

  public static void setLogcat(boolean isLogcat) {
    SdkContext.getInstance().setLogcat(isLogcat);
  }


  public static boolean isEmulator() {
    return SdkContext.getInstance().isEmulator();
  }

  public static boolean isDebug() {
    return SdkContext.getInstance().isDebug();
  }

  /**
   * The answer arrives through the callback, whereas hasPermission answers synchronously and
   * requestPermissionForce takes no callback at all.
   */
  public static void requestPermission(String permission,
      IQ1PermissionCallback callback) {
    SdkContext.getInstance().requestPermission(permission, callback);
  }

  public static void requestPermissionForce(String permission) {
    SdkContext.getInstance().requestPermissionForce(permission);
  }

  public static boolean hasPermission(String permission) {
    return SdkContext.getInstance().hasPermission(permission);
  }

  public static void setQ1AuthListener(IQ1IDAuthCallback listener) {
    SdkContext.getInstance().setQ1AuthListener(listener);
  }

  public static void setQ1SDKListener(Q1SDKListener listener) {
    SdkContext.getInstance().setQ1SDKListener(listener);
  }

  public static boolean isIdAuth() {
    return SdkContext.getInstance().isIdAuth();
  }

  public static int getIdAuth() {
    return SdkContext.getInstance().getIdAuth();
  }

  public static void idAuth(String name, String id, IQ1CheckCallback callback) {
    SdkContext.getInstance().idAuth(name, id, callback);
  }

  /**
   * This overload calls the SdkContext instance with an app id and a server id; the no-argument
   * overload further down calls a static SdkContext method instead.
   */
  public static void initThinkingDate(String appId, String serverId) {
    SdkContext.getInstance().initThinkingDate(appId, serverId);
  }

  public static void startEvent(String eventName, String extra) {
    SdkContext.getInstance().startEvent(eventName, extra);
  }

  /**
   * Both end methods call the same SdkContext.endTrack and differ only in its flag: false here,
   * true in endTrack().
   */
  public static void endTrackWithNoTrack() {
    SdkContext.getInstance().endTrack(false);
  }

  public static void endTrack() {
    SdkContext.getInstance().endTrack(true);
  }

  public static void userAdd(String eventname, long value) {
    SdkContext.getInstance().userAdd(eventname, value);
  }

  public static void levelUp(int type, int lv, String eventname, int value,
      String extra) {
    SdkContext.getInstance().levelUp(type, lv, eventname, value, extra);
  }

  /**
   * Static call on SdkContext, not on getInstance(), unlike the two-argument overload above.
   */
  public static void initThinkingDate() {
    SdkContext.initThinkingDate();
  }

  public static void updateProperty(String keyword, Object value) {
    SdkContext.getInstance().updateProperty(keyword, value);
  }

  public static void setDebug(boolean debug) {
    SdkContext.getInstance().setDebug(debug);
  }


  public static void userAdd(String eventname) {
    SdkContext.getInstance().userAdd(eventname);
  }

  public static void userEvent(int action, int adtType, String role_id,
      int level, String eventname, String event_id, String data) {
    SdkContext.getInstance().userEvent(action, adtType, role_id, level, eventname, event_id, data);
  }

  public static void userSet(String properties) {
    SdkContext.getInstance().userSet(properties);
  }

  /**
   * Like the no-argument initThinkingDate, this goes to a static SdkContext method rather than to
   * the instance.
   */
  public static void setExtraData(int action, String data) {
    SdkContext.setExtraData(action, data);
  }

  public static void appendProperty(String keyword, long value) {
    SdkContext.getInstance().appendProperty(keyword, value);
  }

  public static void setUserProperties(String properties) {
    SdkContext.getInstance().setUserProperties(properties);
  }

  /**
   * TextUtils.isEmpty is true for both null and "", so SdkContext.openUrl only ever receives a
   * non-empty string, and nothing happens otherwise.
   */
  public static void openUrl(String url) {
    if (!TextUtils.isEmpty(url)) {
      SdkContext.getInstance().openUrl(url);
    }
  }

  public static String imeiMD5() {
    return SdkContext.getInstance().imeiMD5();
  }

  public static void userSetOnce(String id) {
    SdkContext.getInstance().userSetOnce(id);
  }
  public static void clearSuperProperties() {
    SdkContext.getInstance().clearSuperProperties();
  }

  public static void setSuperProperties(String id) {
    SdkContext.getInstance().setSuperProperties(id);
  }

  public static void userSet(String k, String v) {
    SdkContext.getInstance().userSet(k, v);
  }

  public static void userSetOnce(String k, String v) {
    SdkContext.getInstance().userSetOnce(k, v);
  }
  /**
   * trackEvent and track go to two separate SdkContext methods, although both take an event name
   * and a properties string.
   */
  public static void trackEvent(String event,String properties){
    SdkContext.getInstance().trackEvent(event,properties);
  }
  public static void track(String event,String properties){
    SdkContext.getInstance().track(event,properties);
  }

  /**
   * Each account call below returns its outcome only through the callback passed in; this class
   * keeps nothing between calls.
   */
  public static void checkUsernameExists(String username, IQ1CheckCallback callback){
    SdkContext.getInstance().checkUsernameExists(username, callback);
  }

  public static void registerByUsername(String username, String password, int ref, IQ1CheckCallback callback){
    SdkContext.getInstance().registerByUsername(username, password, ref, callback);
  }

  /**
   * The captcha request, the captcha check and registerByPhone are separate forwards; any link
   * between the mobile used in one and the next is held by SdkContext, not here.
   */
  public static void requestRegisterCaptcha(String mobile, IQ1CheckCallback callback){
    SdkContext.getInstance().requestRegisterCaptcha(mobile, callback);
  }

  public static void checkRegisterCaptcha(String mobile, String captcha, int ref, IQ1CheckCallback callback){
    SdkContext.getInstance().checkRegisterCaptcha(mobile, captcha, ref, callback);
  }

  public static void registerByPhone(String username, String password, String mobile, int ref, IQ1CheckCallback callback){
    SdkContext.getInstance().registerByPhone(username, password, mobile, ref, callback);
  }

  /**
   * Account lookup for recovery reports through IQ1CheckAccountCallback, a different callback type
   * from the IQ1CheckCallback used by the later captcha and password steps.
   */
  public static void checkRetrieveAccount(String account, IQ1CheckAccountCallback callback){
    SdkContext.getInstance().checkRetrieveAccount(account, callback);
  }

  public static void checkRetrieveCaptcha(String account, String captcha, IQ1CheckCallback callback){
    SdkContext.getInstance().checkRetrieveCaptcha(account, captcha, callback);
  }

  /**
   * encryptedToken is passed through as given; this method neither builds nor checks it.
   */
  public static void retrievePwd(String account, String password, String encryptedToken, IQ1CheckCallback callback){
    SdkContext.getInstance().retrievePwd(account, password, encryptedToken, callback);
  }

  public static void bindPhone(String mobile, IQ1CheckCallback callback){
    SdkContext.getInstance().bindPhone(mobile, callback);
  }

  public static void bindPhoneConfirm(String newMobile, String captcha, IQ1CheckCallback callback){
    SdkContext.getInstance().bindPhoneConfirm(newMobile, captcha, callback);
  }

  /**
   * These one-line queries return SdkContext's answers directly with no caching here.
   */
  public static boolean visitor(){return SdkContext.getInstance().visitor();}
  public static boolean sessionValid(){return SdkContext.getInstance().sessionValid();}
  public static String[] getAccountInfo(){ return SdkContext.getInstance().getAccountInfo(); }

  public static void oneKeyLogin(String token, String phoneNo, IQ1SdkLoginCallback callback){
    SdkContext.getInstance().oneKeyLogin(token, phoneNo, callback);
  }

  public static void loginWithBind(String bindTicket, String bindToken, int bindType, IQ1SdkLoginCallback callback){
    SdkContext.getInstance().loginWithBind(bindTicket, bindToken, bindType, callback);
  }

  public static void login(IQ1SdkLoginCallback callback){
    SdkContext.getInstance().login(callback);
  }

  public static void guestLogin(IQ1SdkLoginCallback callback){

  }

  /**
   * roleName moves to the second argument, ahead of serverId, so the order sent to SdkContext
   * differs from this method's own parameter order.
   */
  public static void loginInfo(int loginType, int serverId, String serverName, int roleId, String roleName, String account) {
    SdkContext.getInstance().loginInfo(loginType, roleName, serverId, serverName, roleId, account);
  }

  public static void pay(int payType, int serverId, String serverName, int roleId, String roleName, String orderId, String orderInfo, IQ1SdkPayCallback callback) {
    SdkContext.getInstance().pay(payType, serverId, serverName, roleId, roleName, orderId, orderInfo, callback);
  }

  public static void pay(int payType, int serverId, String serverName, int roleId, String roleName, String orderId, String orderInfo, String calback, IQ1SdkPayCallback callback) {
     SdkContext.getInstance().pay(payType, serverId, serverName, roleId, roleName, orderId, orderInfo, callback);
  }

  public static void roleCreate(int serverId, int roleId, String roleName, int level, String account) {
    SdkContext.getInstance().roleCreate(serverId, roleId, roleName, level, account);
  }

  public static void roleLogin(int serverId, int roleId, String roleName, int level, String account) {
    SdkContext.getInstance().roleLogin(serverId, roleId, roleName, level, account);
  }

  public static void trackCreateRole(int serverId, String serverName, int roleId, String roleName, int sex, int loginType, int classType, int advanceType , String account) {
    SdkContext.getInstance().trackCreateRole(serverId, serverName, roleId, roleName, sex, loginType, classType, advanceType, account);
  }

  public static void trackLevelUp(int level) {
    SdkContext.getInstance().trackLevelUp(level);
  }

  public static void trackUpdateName(String name) {
    SdkContext.getInstance().trackUpdateName(name);
  }

  public static void trackVipLevelUp(int vipLevel) {
    SdkContext.getInstance().trackVipLevelUp(vipLevel);
  }

  public static void showUserCenter() {
    SdkContext.getInstance().showUserCenter();
  }

  public static void trackUpdateTotalRevenue(int amount) {
    SdkContext.getInstance().trackUpdateTotalRevenue(amount);
  }

  public static void logout() {
    SdkContext.getInstance().logout();
  }

  public static void otherLogin(int loginType, String openId, String nickName, String extra, String account, IQ1SdkLoginCallback callback) {
    SdkContext.getInstance().otherLogin(loginType, openId, nickName, extra, account, callback);
  }

  public static void otherLoginPay(int payType, String goodId, int amount, String orderId, String out_trade_no, String payExt, IQ1SdkPayCallback callback) { }

  public static void pay(int payType, String openId, int amount, String subject, String out_trade_no, String ext, IQ1SdkPayCallback callback) {
    SdkContext.getInstance().pay(payType, openId, amount, subject, out_trade_no, ext, callback);
  }

  /**
   * The amount is parsed to an int first; for example "100" becomes 100 and is sent on as the
   * int-amount pay.
   */
  public static void pay(int payType, String openId, String amount, String goodId, String subject, String out_trade_no, String ext, IQ1SdkPayCallback callback) {
    int amountInt = 0;
    try {
      amountInt = Integer.parseInt(amount);
    } catch (Exception e) {
      // A null or non-integer amount such as "9.99" makes parseInt throw, and the method returns
      // here without calling SdkContext or the callback.
      return;
    }
   SdkContext.getInstance().pay(payType, openId, amountInt, subject, out_trade_no, ext, callback);
  }

  public static void pay(int payType, String openId, int amount, String subject, String out_trade_no, String ext, String extLevel1, IQ1SdkPayCallback callback) {
    SdkContext.getInstance().pay(payType, openId, amount, subject, out_trade_no, ext, callback);
  }

  public static void reportPayment(int payType, String orderId, int amount, String payExt, String goodId, String subject) {
    SdkContext.getInstance().reportPayment(payType, orderId, amount, payExt, goodId, subject);
  }

  /**
   * Here callback is a String, not a callback interface, and it goes to SdkContext as the seventh
   * argument.
   */
  public static void reportPayment(int payType, String orderId, int amount, String payExt, String goodId, String subject, String callback) {
    SdkContext.getInstance().reportPayment(payType, orderId, amount, payExt, goodId, subject, callback);
  }
  public static void onActivityResult(int requestCode,int resultCode, Intent data){

  }
  /**
   * Level start tracking takes five values; the overload below takes only a name.
   */
  public static void startTrack(int levelType, String levelName, int levelId, int startType, int status) {
    SdkContext.getInstance().startTrack(levelType, levelName, levelId, startType, status);
  }

  public static void startTrack(String name){
    SdkContext.getInstance().startTrack(name);
  }
}
