// Stand-in for the platform's sign-in and billing server, on loopback. It keeps accounts, captchas,
// third-party bindings and real-name status in memory and answers SdkContext's form posts
// with {"code": 0 for success, "message", "data"}. It sends no SMS: the last captcha sent to each
// mobile stays in captchas for a test or the example to read. Orders answer unpaid until a test
// sets paying.
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformServer {

    public final Map<String, String> captchas = new ConcurrentHashMap<>();
    public volatile boolean paying;

    private final Map<String, JSONObject> accounts = new HashMap<>();
    private final Map<String, String> bindings = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> resetTokens = new HashMap<>();
    private final Set<String> verifiedMobiles = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;

    public PlatformServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            byte[] body;
            try {
                body = handle(exchange.getRequestURI().getPath().substring(1), form).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized JSONObject handle(String action, Map<String, String> form) throws JSONException {
        String username = form.get("username");
        String password = form.get("password");
        String mobile = form.get("mobile");
        JSONObject account = find(form.get("account"));
        JSONObject user = accounts.get(sessions.get(form.get("token")));
        switch (action) {
            case "checkUsername":
                if (blank(username)) {
                    return answer(400, "username is empty", null);
                }
                return find(username) != null ? answer(409, "username is taken", null) : answer(0, "username is free", username);
            case "registerByUsername":
                return register(username, password, "");
            case "requestRegisterCaptcha":
                if (blank(mobile) || find(mobile) != null) {
                    return answer(409, "mobile is empty or registered", null);
                }
                sendCaptcha(mobile);
                return answer(0, "captcha sent", null);
            case "checkRegisterCaptcha":
                if (!captchas.remove(String.valueOf(mobile), String.valueOf(form.get("captcha")))) {
                    return answer(403, "wrong captcha", null);
                }
                verifiedMobiles.add(mobile);
                return answer(0, "captcha accepted", mobile);
            case "registerByPhone":
                if (!verifiedMobiles.contains(mobile)) {
                    return answer(403, "mobile is not verified", null);
                }
                return register(username, password, mobile);
            case "checkRetrieveAccount":
                if (account == null || blank(account.optString("mobile"))) {
                    return answer(404, "unknown account or no mobile", null);
                }
                String known = account.getString("mobile");
                sendCaptcha(known);
                return answer(0, "captcha sent", new JSONObject().put("account", account.getString("account"))
                        .put("mobile", known.substring(0, 3) + "****" + known.substring(known.length() - 4)));
            case "checkRetrieveCaptcha":
                if (account == null || !captchas.remove(account.getString("mobile"), String.valueOf(form.get("captcha")))) {
                    return answer(403, "wrong captcha", null);
                }
                String resetToken = UUID.randomUUID().toString();
                resetTokens.put(account.getString("account"), resetToken);
                return answer(0, "captcha accepted", resetToken);
            case "retrievePwd":
                if (account == null || blank(password) || !resetTokens.remove(account.getString("account"), form.get("token"))) {
                    return answer(403, "wrong account, password or token", null);
                }
                account.put("password", password);
                return answer(0, "password reset", null);
            case "login":
                if (account == null || !account.getString("password").equals(password)) {
                    return answer(401, "wrong account or password", null);
                }
                return login(account);
            case "visitor":
                if (blank(form.get("uuid"))) {
                    return answer(400, "uuid is empty", null);
                }
                String guest = "guest_" + form.get("uuid");
                return login(accounts.containsKey(guest) ? accounts.get(guest) : create(guest, "", "", true));
            case "oneKeyLogin":
                if (blank(form.get("carrierToken")) || blank(mobile)) {
                    return answer(400, "carrier token or mobile is empty", null);
                }
                return login(find(mobile) != null ? find(mobile) : create(mobile, "", mobile, false));
            case "otherLogin":
                if (blank(form.get("openId"))) {
                    return answer(400, "openId is empty", null);
                }
                String binding = form.get("loginType") + ":" + form.get("openId");
                if (!bindings.containsKey(binding)) {
                    bindings.put(binding, create("u" + form.get("loginType") + "_" + form.get("openId"), "", "", false).getString("account"));
                }
                return login(accounts.get(bindings.get(binding)));
            case "loginWithBind":
                JSONObject bound = accounts.get(bindings.get(form.get("bindType") + ":" + form.get("bindTicket")));
                if (bound == null || blank(form.get("bindToken"))) {
                    return answer(404, "no such binding", null);
                }
                return login(bound);
            case "bindPhone":
                if (user == null || blank(mobile)) {
                    return answer(401, "not logged in or mobile is empty", null);
                }
                sendCaptcha(mobile);
                return answer(0, "captcha sent", null);
            case "bindPhoneConfirm":
                if (user == null || !captchas.remove(String.valueOf(mobile), String.valueOf(form.get("captcha")))) {
                    return answer(403, "not logged in or wrong captcha", null);
                }
                user.put("mobile", mobile);
                return answer(0, "mobile bound", mobile);
            case "idAuth":
                if (user == null || blank(form.get("name")) || !validId(form.get("idNumber"))) {
                    return answer(400, "not logged in, or invalid name or ID number", null);
                }
                user.put("idStatus", 1);
                return answer(0, "verified", 1);
            case "pay":
                if (user == null || blank(form.get("orderId"))) {
                    return answer(401, "not logged in or no order id", null);
                }
                return paying ? answer(0, "paid", form.get("orderId")) : answer(402, "unpaid", form.get("orderId"));
            default:
                return answer(404, "unknown action " + action, null);
        }
    }

    private JSONObject register(String username, String password, String mobile) throws JSONException {
        if (blank(username) || blank(password)) {
            return answer(400, "username or password is empty", null);
        }
        if (find(username) != null) {
            return answer(409, "username is taken", null);
        }
        return answer(0, "registered", create(username, password, mobile, false).getString("uid"));
    }

    private JSONObject create(String name, String password, String mobile, boolean visitor) throws JSONException {
        JSONObject account = new JSONObject().put("uid", String.valueOf(100000 + accounts.size())).put("account", name)
                .put("password", password).put("mobile", mobile).put("visitor", visitor).put("idStatus", 0);
        accounts.put(name, account);
        return account;
    }

    /** The account of that name, or else the one with that mobile. */
    private JSONObject find(String nameOrMobile) {
        if (blank(nameOrMobile)) {
            return null;
        }
        if (accounts.containsKey(nameOrMobile)) {
            return accounts.get(nameOrMobile);
        }
        for (JSONObject account : accounts.values()) {
            if (nameOrMobile.equals(account.optString("mobile"))) {
                return account;
            }
        }
        return null;
    }

    private JSONObject login(JSONObject account) throws JSONException {
        String token = UUID.randomUUID().toString();
        sessions.put(token, account.getString("account"));
        JSONObject session = new JSONObject(account.toString()).put("token", token);
        session.remove("password");
        return answer(0, "logged in", session);
    }

    private void sendCaptcha(String mobile) {
        captchas.put(mobile, String.format("%06d", random.nextInt(1000000)));
    }

    /** 17 digits and a check character, digit or X, of the ISO 7064 MOD 11-2 sum. */
    static boolean validId(String id) {
        if (id == null || !id.matches("\\d{17}[\\dX]")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * ((1 << (17 - i)) % 11);
        }
        return "10X98765432".charAt(sum % 11) == id.charAt(17);
    }

    private static boolean blank(String value) {
        return value == null || value.isEmpty();
    }

    private static JSONObject answer(int code, String message, Object data) throws JSONException {
        return new JSONObject().put("code", code).put("message", message).put("data", data);
    }
}
