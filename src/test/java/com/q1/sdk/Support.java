/*
 * Helpers shared by the test classes in this package. Loading the class starts an HTTP server on
 * port 18105, before any test's init. await is the one waiting primitive, and the other helpers
 * poll with it while the main looper runs, so callbacks posted there are delivered. sensors reads
 * events back from the Sensors SDK's log, and thinking returns the live list of records of the
 * ThinkingAnalyticsSDK instance.
 */
package com.q1.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.q1.sdk.callback.IQ1CheckAccountCallback;
import com.q1.sdk.callback.IQ1SdkLoginCallback;
import com.q1.sdk.callback.IQ1SdkPayCallback;
import com.thinking.analyselibrary.ThinkingAnalyticsSDK;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import server.PlatformServer;

/** What the tests share: the game's start, the platform server stand-in, waiting, and reading what was tracked. */
class Support {

    /** Listens where the manifest's Q1_ServerUrl points. */
    static final PlatformServer SERVER = startServer();

    /**
     * This runs during class initialisation. An IOException, such as the port already being in
     * use, is rethrown unchecked, so the class fails to load.
     */
    private static PlatformServer startServer() {
        try {
            return new PlatformServer(18105);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The game's part of the start: an Activity handed to Q1PlatformSDK.init. */
    static Activity startGame() {
        // setup() drives create, start and resume before the Activity is handed to init.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Q1PlatformSDK.init(activity);
        return activity;
    }

    /** Runs the main looper until the value is there, for at most ten seconds. */
    static <T> T await(Supplier<T> value) throws InterruptedException {
        // 1000 rounds of idling the main looper and sleeping 10 ms give about ten seconds. The
        // value is read once more after the loop, so a timeout returns null and the caller's
        // assertion fails.
        for (int i = 0; i < 1000 && value.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return value.get();
    }

    /**
     * The properties of an event or profile update, of this name or type, whose key holds this value,
     * once the Sensors SDK has logged it. Its threads may log the events of one test out of order.
     */
    static JSONObject sensors(String nameOrType, String key, Object value) throws InterruptedException {
        // This runs inside await, so the whole log is rescanned each round until a match turns up
        // or the time runs out.
        return await(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SA.SensorsDataAPI")) {
                if (item.msg.startsWith("track event:")) {
                    try {
                        // The JSON starts at the first brace after the track event prefix. A line
                        // that does not parse is rethrown, which ends the wait with an exception.
                        JSONObject event = new JSONObject(item.msg.substring(item.msg.indexOf('{')));
                        JSONObject properties = event.getJSONObject("properties");
                        // Events are matched by their event name and profile updates by their
                        // type. Both sides go through String.valueOf, so 6, true or an array match
                        // their text, and the first match in log order wins.
                        if ((nameOrType.equals(event.optString("event")) || nameOrType.equals(event.optString("type")))
                                && String.valueOf(value).equals(String.valueOf(properties.opt(key)))) {
                            return properties;
                        }
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            return null;
        });
    }

    /** What the Thinking stand-in recorded for the game's Application; empty before Thinking's init. */
    static List<JSONObject> thinking(Activity activity) {
        ThinkingAnalyticsSDK sdk = ThinkingAnalyticsSDK.sharedInstance(activity);
        // Before Thinking's init there is no instance, and an immutable empty list comes back.
        // After init, this returns the live list, which keeps growing as more is recorded.
        return sdk == null ? List.of() : sdk.records;
    }

    /** Keeps the answer of any account or payment callback as "ok data" or "fail code". */
    static class Answer implements IQ1SdkLoginCallback, IQ1CheckAccountCallback, IQ1SdkPayCallback {

        /**
         * The field is volatile so that a value set by a callback on another thread is seen by the
         * polling await.
         */
        volatile String text;

        @Override
        public void onSuccess(String data) {
            text = "ok " + data;
        }

        @Override
        public void onSuccess(String first, String second) {
            text = "ok " + first + " " + second;
        }

        @Override
        public void onFailure(int code, String message) {
            // The message is dropped, and only the code is kept.
            text = "fail " + code;
        }

        String await() throws InterruptedException {
            return Support.await(() -> text);
        }
    }

    /** Makes a request with a new Answer and waits for what it hears. */
    static String ask(Consumer<Answer> request) throws InterruptedException {
        Answer answer = new Answer();
        request.accept(answer);
        // This gives null after about ten seconds if the request never calls back.
        return answer.await();
    }
}
