/*
 * Runs the whole game flow once and prints what each step produced, asserting nothing. The order
 * matters. The Activity goes through Q1PlatformSDK.init before login. Thinking is initialised
 * before the role and level calls. SensorsDataHelper.login caches the role before trackLevelUp, so
 * that event can report its old level. A throwaway HTTP server on port 18106 prints each Sensors
 * upload it receives.
 */
package com.q1.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's example, run by `mvn -B test -Dtest=GameExample`. Robolectric, the host, starts the app
 * from the manifest: its Application starts BCSDKApplication, which sets up Tea and Sensors. Then the
 * game's part: Q1PlatformSDK.init with an Activity, a guest login through the dialog, a level-up tracked.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void run() throws Exception {
        // ShadowLog already holds what the manifest-driven start logged before the test body, so
        // these lines show Tea's config and the LWTag messages without any call here.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("LWTag") || item.tag.equals("TeaAgent")) {
                System.out.println("start  " + item.tag + ": " + item.msg);
            }
        }

        // setup() takes the Activity through create, start and resume, so it can host the login
        // dialog.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("init   " + Q1PlatformSDK.init(activity));

        // ask blocks, running the main looper, until the login callback answers. If ten seconds
        // pass without an answer, login prints null.
        String login = Support.ask(answer -> {
            Q1PlatformSDK.login(answer);
            // login must have shown an AlertDialog by now. Its negative button is the guest choice
            // that the class comment names.
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        });
        // getAccountInfo()[1] is the account text that roleLogin below is given.
        System.out.println("login  " + login + " (visitor: " + Q1PlatformSDK.visitor()
                + ", account: " + Q1PlatformSDK.getAccountInfo()[1] + ")");

        // Without this init, the Thinking calls below record nothing and thinking(activity) prints
        // no records.
        Q1PlatformSDK.initThinkingDate();
        Q1PlatformSDK.roleLogin(1, 2, "hero", 5, Q1PlatformSDK.getAccountInfo()[1]);
        Q1PlatformSDK.levelUp(1, 6, "levelup", 0, "");
        Support.thinking(activity).forEach(record -> System.out.println("thinking " + record));

        HttpServer collector = HttpServer.create(new InetSocketAddress("127.0.0.1", 18106), 0);
        collector.createContext("/", exchange -> {
            System.out.println("sensors collector got " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        collector.start();
        // Logging is turned on so that Support.sensors can find the tracked event in the
        // SA.SensorsDataAPI log.
        SensorsDataAPI.sharedInstance().enableLog(true);
        // This caches the role at level 5, so the levelup event for 6 carries old_level 5.
        SensorsDataHelper.login(1, 2, "hero", 5, 0, 1);
        Q1PlatformSDK.trackLevelUp(6);
        System.out.println("sensors " + Support.sensors("levelup", "current_level", 6));
        SensorsDataAPI.sharedInstance().flushSync();
        // Half a second lets the server's thread print the upload's request line before stop(0)
        // closes it at once.
        Thread.sleep(500);
        collector.stop(0);
    }
}
