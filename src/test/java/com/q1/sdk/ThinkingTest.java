/*
 * Checks what Q1PlatformSDK hands to the Thinking SDK by reading the ThinkingAnalyticsSDK
 * instance's records. Most tests call initAndLogin first. It inits Thinking and logs in role 2,
 * hero, at level 5 on server 9, which fills ThinkingRoleCache and supplies the role properties
 * that later events carry. last picks the newest matching record, so each check sees the most
 * recent call of that name.
 */
package com.q1.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.q1.sdk.analytics.thinking.ThinkingRoleCache;
import com.thinking.analyselibrary.ThinkingAnalyticsSDK;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Thinking init, role sessions and progress, user properties, events and super properties through Q1PlatformSDK, read back from the Thinking stand-in's records. */
@RunWith(RobolectricTestRunner.class)
public class ThinkingTest {

    private Activity activity;
    /**
     * The live list of records, fetched only after init because no instance exists before it.
     */
    private List<JSONObject> records;

    @Before
    public void startGame() {
        activity = Support.startGame();
    }

    private void initAndLogin() {
        Q1PlatformSDK.initThinkingDate();
        records = Support.thinking(activity);
        // This fills ThinkingRoleCache, and the login event shows these values as server_id,
        // role_id and role_name.
        Q1PlatformSDK.roleLogin(9, 2, "hero", 5, "player");
    }

    /** The properties of the last record of this type and name. */
    private JSONObject last(String type, String name) throws Exception {
        // Later records overwrite earlier ones, so the last match wins. The result stays null when
        // nothing matched.
        JSONObject found = null;
        for (JSONObject record : records) {
            if (record.getString("type").equals(type) && record.optString("name").equals(name)) {
                found = record.getJSONObject("properties");
            }
        }
        return found;
    }

    @Test
    public void callsBeforeInitRecordNothingAndBothInitsMakeOneInstance() {
        Q1PlatformSDK.trackEvent("early", "{}");
        Q1PlatformSDK.userSet("level", "1");
        Q1PlatformSDK.clearSuperProperties();
        // Calls made before init are dropped rather than queued: no instance exists yet, and the
        // instance made later starts with no records.
        assertNull(ThinkingAnalyticsSDK.sharedInstance(activity));

        Q1PlatformSDK.initThinkingDate();
        ThinkingAnalyticsSDK sdk = ThinkingAnalyticsSDK.sharedInstance(activity);
        // A second init with another app id and URL gets the same instance, because one is kept
        // per application.
        Q1PlatformSDK.initThinkingDate("other-app", "http://127.0.0.1:18107/");
        assertEquals(sdk, ThinkingAnalyticsSDK.sharedInstance(activity));
        assertTrue(sdk.records.isEmpty());
    }

    @Test
    public void roleSessionLogsInAndOutAndEmptiesTheCache() throws Exception {
        initAndLogin();
        JSONObject login = last("track", "login");
        assertEquals("hero", login.getString("role_name"));
        assertEquals(2, login.getInt("role_id"));
        assertEquals(9, login.getInt("server_id"));
        // The first record, the login itself, already carries the account text.
        assertEquals("34_100_2", records.get(0).getString("account"));

        Q1PlatformSDK.loginInfo(1, 9, "east", 2, "hero", "player");
        // endTrack records a logout with the cached role and its online time, then empties the
        // cache.
        Q1PlatformSDK.endTrack();
        JSONObject logout = last("track", "logout");
        assertEquals(2, logout.getInt("role_id"));
        assertTrue(logout.getLong("online_time") >= 0);
        assertTrue(ThinkingRoleCache.getAll().isEmpty());
        Q1PlatformSDK.endTrack();
        // With the cache empty, a second endTrack still records a logout, with online_time 0.
        assertEquals(0, last("track", "logout").getLong("online_time"));

        Q1PlatformSDK.roleCreate(9, 3, "mage", 1, "player");
        assertEquals(3, last("track", "create_role").getInt("role_id"));
        int count = records.size();
        // endTrackWithNoTrack also empties the cache but adds no record.
        Q1PlatformSDK.endTrackWithNoTrack();
        assertEquals(count, records.size());
        assertTrue(ThinkingRoleCache.getAll().isEmpty());
    }

    @Test
    public void levelUpTakesTheOldLevelFromTheCache() throws Exception {
        initAndLogin();
        Q1PlatformSDK.levelUp(1, 6, "levelup", 0, "");
        JSONObject levelUp = last("track", "levelup");
        assertEquals(5, levelUp.getInt("old_level"));
        assertEquals(6, levelUp.getInt("current_level"));
        // role_level keeps the cached 5 while current_level is 6. The cache moves to 6 only after
        // the event.
        assertEquals(5, levelUp.getInt("role_level"));
        assertEquals(6, ThinkingRoleCache.getLevel());
    }

    @Test
    public void userPropertiesAndTextThatIsNotJsonRecordsNothing() throws Exception {
        initAndLogin();
        int count = records.size();
        // Text that is not JSON adds no record.
        Q1PlatformSDK.userSet("not json");
        assertEquals(count, records.size());

        Q1PlatformSDK.userSet("{\"title\":\"duke\"}");
        Q1PlatformSDK.userSet("guild", "owls");
        Q1PlatformSDK.updateProperty("power", 90);
        Q1PlatformSDK.setUserProperties("{\"rank\":4}");
        Q1PlatformSDK.userSetOnce("{\"map\":\"a\"}");
        Q1PlatformSDK.userSetOnce("pet", "cat");
        Q1PlatformSDK.userAdd("coins", 5);
        Q1PlatformSDK.userAdd("{\"gems\":2}");
        Q1PlatformSDK.appendProperty("coins", 3);
        List<String> updates = new ArrayList<>();
        // Only the records made after this point are compared, in call order. updateProperty and
        // setUserProperties become user_set, and appendProperty becomes user_add.
        for (JSONObject record : records.subList(count, records.size())) {
            updates.add(record.getString("type") + " " + record.get("properties"));
        }
        assertEquals(List.of("user_set {\"title\":\"duke\"}", "user_set {\"guild\":\"owls\"}",
                "user_set {\"power\":90}", "user_set {\"rank\":4}", "user_setOnce {\"map\":\"a\"}",
                "user_setOnce {\"pet\":\"cat\"}", "user_add {\"coins\":5}", "user_add {\"gems\":2}",
                "user_add {\"coins\":3}"), updates);
    }

    @Test
    public void eventsCarryTheirArgumentsAndSuperProperties() throws Exception {
        initAndLogin();
        Q1PlatformSDK.setSuperProperties("{\"channel\":\"store\"}");
        Q1PlatformSDK.trackEvent("shop", "{\"item\":\"sword\"}");
        // trackEvent merges the super property and the cached role_id into the event's own
        // properties.
        assertEquals("store", last("track", "shop").getString("channel"));
        assertEquals(2, last("track", "shop").getInt("role_id"));

        Q1PlatformSDK.clearSuperProperties();
        Q1PlatformSDK.track("plain", "{\"item\":\"bow\"}");
        // track sends exactly its own JSON, with no role properties and, once super properties are
        // cleared, no channel.
        assertEquals("{\"item\":\"bow\"}", last("track", "plain").toString());

        Q1PlatformSDK.startEvent("quest", "{\"id\":7}");
        Q1PlatformSDK.userEvent(1, 2, "r2", 5, "ad_watch", "e1", "x");
        Q1PlatformSDK.setExtraData(3, "extra");
        Q1PlatformSDK.startTrack(1, "cave", 4, 0, 1);
        Q1PlatformSDK.startTrack("tutorial");
        Q1PlatformSDK.reportPayment(1, "o1", 600, "ext", "g1", "gems");
        Q1PlatformSDK.reportPayment(1, "o2", 600, "ext", "g1", "gems", "cb");
        assertEquals(7, last("track", "quest").getInt("id"));
        assertEquals("e1", last("track", "ad_watch").getString("event_id"));
        assertEquals("extra", last("track", "extra_data").getString("data"));
        assertEquals("tutorial", last("track", "start_track").getString("name"));
        // Of the two payments, the later one, with a callback argument, is the last record. It has
        // no channel because super properties were cleared.
        assertEquals("cb", last("track", "payment").getString("callback"));
        assertFalse(last("track", "payment").has("channel"));
    }
}
