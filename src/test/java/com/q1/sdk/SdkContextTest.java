/*
 * Checks what Q1PlatformSDK reports once the game has started: manifest values, device
 * identifiers, the logging switches, permission requests and opening a URL. Each test gets a fresh
 * Activity from Support.startGame, so init has always run first. Permission results are delivered
 * by hand through Robolectric's ShadowActivity, so the test can check when the callback fires.
 */
package com.q1.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.q1.sdk.internal.DeviceInfo;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

/** SDK init, game and device info, switches, permissions and opening a page through Q1PlatformSDK. */
@RunWith(RobolectricTestRunner.class)
public class SdkContextTest {

    private Activity activity;

    @Before
    public void startGame() {
        activity = Support.startGame();
    }

    @Test
    public void initAndGameInfoComeFromTheManifest() {
        // init with null returns false even though startGame's init with an Activity already ran.
        assertFalse(Q1PlatformSDK.init(null));
        // These values come from the manifest's meta-data. 12 is also the PID that every Sensors
        // event carries in SensorsTest.
        assertEquals("1001", Q1PlatformSDK.appId());
        assertEquals("a1b2c3d4", Q1PlatformSDK.appKey());
        assertEquals(12, Q1PlatformSDK.pid());
        assertEquals(7, Q1PlatformSDK.puid());
        assertEquals(5, Q1PlatformSDK.recommender());
        assertEquals(1, Q1PlatformSDK.getSDKChange());

        Q1PlatformSDK.setRadidAndRsid("ad7", "site3");
        assertEquals("ad7", Q1PlatformSDK.radid());
        assertEquals("site3", Q1PlatformSDK.rsid());
    }

    @Test
    public void deviceInfo() {
        String uuid = Q1PlatformSDK.uuid();
        // 36 characters is the length of the hyphenated UUID form, and a second call must give the
        // same text.
        assertEquals(36, uuid.length());
        assertEquals(uuid, Q1PlatformSDK.uuid());
        // Without READ_PHONE_STATE granted, imeiMD5 gives this fixed digest rather than failing.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Q1PlatformSDK.imeiMD5());

        Application app = RuntimeEnvironment.getApplication();
        // After the permission is granted and a device ID is set, imeiMD5 hashes that ID.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        assertEquals(DeviceInfo.md5("356938035643809"), Q1PlatformSDK.imeiMD5());
        // The known digest of abc pins DeviceInfo.md5 to 32 lowercase hex digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", DeviceInfo.md5("abc"));

        // Robolectric's default fingerprint is not taken for an emulator, while the generic
        // fingerprint set below is.
        assertFalse(Q1PlatformSDK.isEmulator());
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1.201013.001/6903271:userdebug/dev-keys");
        assertTrue(Q1PlatformSDK.isEmulator());
    }

    @Test
    public void logcatSwitchesDebugLogsAndDebugIsKept() {
        // With logcat off, userAdd before Thinking's init leaves nothing under the Q1SDK tag. With
        // logcat on, the same call logs the init first warning.
        Q1PlatformSDK.setLogcat(false);
        Q1PlatformSDK.userAdd("coins", 1);
        assertTrue(ShadowLog.getLogsForTag("Q1SDK").isEmpty());
        Q1PlatformSDK.setLogcat(true);
        Q1PlatformSDK.userAdd("coins", 1);
        assertEquals("init first ...", ShadowLog.getLogsForTag("Q1SDK").get(0).msg);
        Q1PlatformSDK.setLogcat(false);

        Q1PlatformSDK.setDebug(true);
        assertTrue(Q1PlatformSDK.isDebug());
    }

    @Test
    public void permissionRequestsHandOnTheSystemsAnswer() {
        String camera = Manifest.permission.CAMERA;
        AtomicReference<String> answer = new AtomicReference<>();
        // Robolectric grants nothing by default, so CAMERA starts out denied.
        assertFalse(Q1PlatformSDK.hasPermission(camera));

        // With the permission missing, the request starts an activity for result on the game's
        // Activity, and the callback waits for that result.
        Q1PlatformSDK.requestPermission(camera, (permission, granted) -> answer.set(permission + " " + granted));
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.peekNextStartedActivityForResult().intent;
        assertNull(answer.get());
        // The result is faked with the extras Android puts in a permission answer: the names and
        // their grant codes. Here the code is denied, which reaches the callback as false.
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{camera})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
        assertEquals(camera + " false", answer.get());

        // Once the permission is granted, requestPermission answers at once with true, without any
        // result being delivered.
        shadowOf(activity.getApplication()).grantPermissions(camera);
        assertTrue(Q1PlatformSDK.hasPermission(camera));
        Q1PlatformSDK.requestPermission(camera, (permission, granted) -> answer.set(permission + " " + granted));
        assertEquals(camera + " true", answer.get());

        // requestPermissionForce asks through Activity.requestPermissions, so the request shows up
        // as the shadow's last requested permission.
        Q1PlatformSDK.requestPermissionForce(Manifest.permission.RECORD_AUDIO);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadow.getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void openUrlStartsAViewOfTheUrlAndAnEmptyUrlNothing() {
        Application app = RuntimeEnvironment.getApplication();
        // An empty URL starts nothing at all. Any non-empty URL is started as an ACTION_VIEW
        // intent carrying it as data.
        Q1PlatformSDK.openUrl("");
        assertNull(shadowOf(app).getNextStartedActivity());

        Q1PlatformSDK.openUrl("https://example.com/news");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/news", view.getDataString());
    }
}
