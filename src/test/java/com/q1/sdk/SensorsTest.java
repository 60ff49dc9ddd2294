/*
 * Drives Sensors tracking through SensorsDataHelper, Q1PlatformSDK and SensorsTracker, and finds
 * each event again by parsing the Sensors SDK's own log with Support.sensors. @Before starts the
 * game, turns that log on and logs in a role, so events carry role properties and the cache holds
 * the old values that later events report. The SDK logs from its own threads, so checks look
 * events up by name and a distinguishing property, never by position.
 */
package com.q1.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.q1.sdk.analytics.sensors.SensorsTracker;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Sensors events, profile, super properties, role and app-state events through the real Sensors SDK, read back from its log. */
@RunWith(RobolectricTestRunner.class)
public class SensorsTest {

    @Before
    public void startGame() {
        Support.startGame();
        // Logging must be on before login, or the login event would never reach the log the tests
        // read.
        SensorsDataAPI.sharedInstance().enableLog(true);
        // The events below show 2 as role_id, 5 as role_level and 9 as server_id.
        SensorsDataHelper.login(1, 2, "hero", 5, 0, 9);
    }

    @Test
    public void customEventCarriesRolePropertiesAndTextThatIsNotJsonRecordsNothing() throws Exception {
        // Text that is not JSON is dropped, so no logged event mentions broken.
        SensorsDataHelper.track("broken", "not json");
        SensorsDataHelper.track("shop", "{\"item\":\"sword\",\"PID\":1}");

        JSONObject shop = Support.sensors("shop", "item", "sword");
        // The caller's PID of 1 is replaced by the SDK's 12. role_id is added, but role_name is
        // not.
        assertEquals(12, shop.getInt("PID"));
        assertEquals(2, shop.getInt("role_id"));
        assertFalse(shop.has("role_name"));
        assertTrue(ShadowLog.getLogsForTag("SA.SensorsDataAPI").stream().noneMatch(log -> log.msg.contains("broken")));
    }

    @Test
    public void profileUpdates() throws Exception {
        SensorsDataHelper.profileSet("{\"vip\":true}");
        SensorsDataHelper.profileSetOnce("first_item", "shield");
        SensorsDataHelper.profileAppend("items", "sword");
        SensorsDataHelper.profileIncrement("coins", 7);

        assertNotNull(Support.sensors("profile_set", "vip", true));
        assertNotNull(Support.sensors("profile_set_once", "first_item", "shield"));
        // The appended value shows up as a JSON array, and String.valueOf makes it match this
        // text.
        assertNotNull(Support.sensors("profile_append", "items", "[\"sword\"]"));
        assertNotNull(Support.sensors("profile_increment", "coins", 7));
    }

    @Test
    public void superPropertiesReachLaterEventsUntilCleared() throws Exception {
        // The SDK changes super properties on its own threads: each change is awaited before the next event.
        SensorsDataAPI sensors = SensorsDataAPI.sharedInstance();
        SensorsDataHelper.registerSuperProperties("{\"channel\":\"store\"}");
        // The supplier gives null to keep polling and true once channel is present. The second
        // await below inverts this to wait for channel to go.
        Support.await(() -> sensors.getSuperProperties().has("channel") ? true : null);
        SensorsDataHelper.track("with", "{}");
        assertNotNull(Support.sensors("with", "channel", "store"));

        SensorsDataHelper.clearSuperProperties();
        Support.await(() -> sensors.getSuperProperties().has("channel") ? null : true);
        SensorsDataHelper.track("without", "{}");
        // This event has no property of its own, so it is found by the PID that every event
        // carries.
        assertFalse(Support.sensors("without", "PID", 12).has("channel"));
    }

    @Test
    public void roleEventsTakeTheOldValuesFromTheCache() throws Exception {
        // The login event from @Before shows the level the cache starts with.
        assertEquals(5, Support.sensors("login", "role_name", "hero").getInt("role_level"));

        Q1PlatformSDK.trackLevelUp(6);
        JSONObject levelUp = Support.sensors("levelup", "current_level", 6);
        // old_level comes from the cached 5, and server_id from the role login, not from
        // trackLevelUp's argument.
        assertEquals(5, levelUp.getInt("old_level"));
        assertEquals(9, levelUp.getInt("server_id"));

        Q1PlatformSDK.trackUpdateName("knight");
        assertEquals("hero", Support.sensors("update_name", "new_role_name", "knight").getString("old_role_name"));

        Q1PlatformSDK.trackVipLevelUp(3);
        JSONObject vip = Support.sensors("vip_levelup", "current_vip_level", 3);
        // Both VIP fields are 0: the cached old level and the role's VIP level on the event.
        assertEquals(0, vip.getInt("old_vip_level"));
        assertEquals(0, vip.getInt("role_vip_level"));

        Q1PlatformSDK.trackCreateRole(9, "east", 4, "mage", 1, 0, 0, 0, "player");
        assertNotNull(Support.sensors("create_role", "role_id", 4));
        // Revenue goes to the user profile as an increment of total_pay.
        Q1PlatformSDK.trackUpdateTotalRevenue(30);
        assertNotNull(Support.sensors("profile_increment", "total_pay", 30));
    }

    @Test
    public void appStateEventsReportTheFirstStartOnce() throws Exception {
        SensorsTracker.getInstance().onStart();
        SensorsTracker.getInstance().onPause();
        SensorsTracker.getInstance().onStart();
        SensorsTracker.getInstance().onResume();

        // Two onStart calls give isFirst 1 and then 0. Each is looked up on its own because the
        // log may hold them in either order.
        assertNotNull(Support.sensors("on_start", "isFirst", 1));
        assertNotNull(Support.sensors("on_start", "isFirst", 0));
        assertNotNull(Support.sensors("on_pause", "PID", 12));
        // App-state events carry the same device uuid that Q1PlatformSDK reports.
        assertNotNull(Support.sensors("on_resume", "uuid", Q1PlatformSDK.uuid()));
    }
}
