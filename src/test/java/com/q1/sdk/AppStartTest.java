/*
 * Checks the start that Robolectric runs from the manifest before the test body, and that a
 * Sensors event tracked after the game's init reaches the URL the manifest names. A local HTTP
 * server on port 18106 notes only the URI of a POST. The test polls for that URI while the main
 * looper runs.
 */
package com.q1.sdk;

import static org.junit.Assert.assertEquals;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.ss.android.common.applog.TeaAgent;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** App start: the host's Application starts BCSDKApplication, which sets up Tea and then Sensors from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startSetsUpTeaAndSendsSensorsEventsToTheManifestUrl() throws Exception {
        // Robolectric created the Application before this line, so this config was set during that
        // start and not by anything in the test.
        assertEquals("appName=Game, channel=12, aid=164000", TeaAgent.getConfig().toString());

        AtomicReference<String> received = new AtomicReference<>();
        // The port has to match the Sensors server URL in the manifest. GameExample binds the same
        // port, so the server is stopped in finally.
        HttpServer collector = HttpServer.create(new InetSocketAddress("127.0.0.1", 18106), 0);
        collector.createContext("/", exchange -> {
            if (exchange.getRequestMethod().equals("POST")) {
                received.set(exchange.getRequestURI().toString());
            }
            // A length of -1 sends no body, and close ends the exchange so the SDK's upload
            // completes.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        collector.start();
        try {
            Support.startGame();
            SensorsDataHelper.track("app_ready", "{}");
            // flushSync uploads the queued event now instead of on the SDK's own schedule. The
            // handler runs on the server's thread, so await polls for up to ten seconds.
            SensorsDataAPI.sharedInstance().flushSync();
            assertEquals("/sa?project=default", Support.await(received::get));
        } finally {
            collector.stop(0);
        }
    }
}
