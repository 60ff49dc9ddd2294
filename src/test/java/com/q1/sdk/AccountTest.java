/*
 * Robolectric tests that drive registration, retrieval, login, binding, real-name checks, the user
 * center and payment through Q1PlatformSDK. Before each test, Support.startGame runs and the
 * session is cleared. ask runs a request with a callback and returns its outcome as text, which
 * the assertions read as "ok " plus the data or "fail " plus the code. Support.SERVER is shared by
 * every test: its captchas map shows the captcha sent to each mobile, and its paying flag decides
 * whether payments succeed.
 */
package com.q1.sdk;

import static com.q1.sdk.Support.SERVER;
import static com.q1.sdk.Support.ask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Registration, password retrieval, login, phone binding, real-name check, user center and payment through Q1PlatformSDK against the platform server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * nanoTime makes the names and mobiles unique, so registrations on the shared server do not
     * collide between tests or runs.
     */
    private final String name = "knight" + System.nanoTime();
    /**
     * A non-negative remainder below 90000000 plus 10000000 gives eight digits, so remainder 1234
     * makes 13910001234, an 11-digit number.
     */
    private final String mobile = "139" + (10000000 + System.nanoTime() % 90000000);

    @Before
    public void startGame() {
        Support.startGame();
        // The listener is cleared first, so this logout notifies no listener left by an earlier
        // test.
        Q1PlatformSDK.setQ1SDKListener(null);
        Q1PlatformSDK.logout();
    }

    /** Fills the login dialog and presses Login or Guest. */
    private String loginThroughDialog(String account, String password, int button) throws Exception {
        // Child 0 and child 1 are the account and password fields, in the order login adds them.
        // performClick runs the button's handler, which sends the request.
        return ask(answer -> {
            Q1PlatformSDK.login(answer);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
            ((EditText) form.getChildAt(0)).setText(account);
            ((EditText) form.getChildAt(1)).setText(password);
            dialog.getButton(button).performClick();
        });
    }

    private String guest() throws Exception {
        // Guest ignores both fields, so empty text is enough.
        return loginThroughDialog("", "", DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void registrationByNameAndByPhone() throws Exception {
        // The check succeeds while the name is free and fails with 409 once it is registered.
        assertEquals("ok " + name, ask(a -> Q1PlatformSDK.checkUsernameExists(name, a)));
        assertTrue(ask(a -> Q1PlatformSDK.registerByUsername(name, "secret", 0, a)).startsWith("ok 1"));
        assertEquals("fail 409", ask(a -> Q1PlatformSDK.checkUsernameExists(name, a)));
        assertEquals("fail 400", ask(a -> Q1PlatformSDK.registerByUsername("", "secret", 0, a)));

        assertEquals("ok ", ask(a -> Q1PlatformSDK.requestRegisterCaptcha(mobile, a)));
        // Registering by phone fails with 403 until checkRegisterCaptcha has accepted the right
        // captcha.
        assertEquals("fail 403", ask(a -> Q1PlatformSDK.registerByPhone(name + "p", "secret", mobile, 0, a)));
        assertEquals("fail 403", ask(a -> Q1PlatformSDK.checkRegisterCaptcha(mobile, "wrong", 0, a)));
        String captcha = SERVER.captchas.get(mobile);
        assertEquals("ok " + mobile, ask(a -> Q1PlatformSDK.checkRegisterCaptcha(mobile, captcha, 0, a)));
        assertTrue(ask(a -> Q1PlatformSDK.registerByPhone(name + "p", "secret", mobile, 0, a)).startsWith("ok 1"));
    }

    @Test
    public void retrievalResetsThePasswordThatTheDialogLogsInWith() throws Exception {
        ask(a -> Q1PlatformSDK.requestRegisterCaptcha(mobile, a));
        ask(a -> Q1PlatformSDK.checkRegisterCaptcha(mobile, SERVER.captchas.get(mobile), 0, a));
        ask(a -> Q1PlatformSDK.registerByPhone(name, "old", mobile, 0, a));

        // The mobile comes back masked, keeping its first three and last four digits; 13910001234
        // gives 139****1234.
        assertEquals("ok " + name + " 139****" + mobile.substring(7), ask(a -> Q1PlatformSDK.checkRetrieveAccount(name, a)));
        assertEquals("fail 404", ask(a -> Q1PlatformSDK.checkRetrieveAccount("nobody", a)));
        // substring(3) strips "ok ", leaving the retrieval token that retrievePwd then needs.
        String token = ask(a -> Q1PlatformSDK.checkRetrieveCaptcha(name, SERVER.captchas.get(mobile), a)).substring(3);
        assertEquals("fail 403", ask(a -> Q1PlatformSDK.retrievePwd(name, "new", "forged", a)));
        assertEquals("ok ", ask(a -> Q1PlatformSDK.retrievePwd(name, "new", token, a)));

        assertEquals("fail 401", loginThroughDialog(name, "old", DialogInterface.BUTTON_POSITIVE));
        assertTrue(loginThroughDialog(name, "new", DialogInterface.BUTTON_POSITIVE).startsWith("ok 1"));
        assertTrue(Q1PlatformSDK.sessionValid());
        assertFalse(Q1PlatformSDK.visitor());
        assertEquals(mobile, Q1PlatformSDK.getAccountInfo()[3]);
    }

    @Test
    public void loginsAndLogout() throws Exception {
        // Empty credentials fail with 401 and leave no session behind.
        assertEquals("fail 401", loginThroughDialog("", "", DialogInterface.BUTTON_POSITIVE));
        assertFalse(Q1PlatformSDK.sessionValid());

        assertTrue(guest().startsWith("ok 1"));
        assertTrue(Q1PlatformSDK.visitor());
        // A visitor account is named "guest_" plus the device UUID.
        assertEquals("guest_" + Q1PlatformSDK.uuid(), Q1PlatformSDK.getAccountInfo()[1]);
        List<String> heard = new ArrayList<>();
        Q1PlatformSDK.setQ1SDKListener(() -> heard.add("logout"));
        Q1PlatformSDK.logout();
        assertEquals(List.of("logout"), heard);
        assertFalse(Q1PlatformSDK.sessionValid());

        assertTrue(ask(a -> Q1PlatformSDK.oneKeyLogin("carrier-token", mobile, a)).startsWith("ok 1"));
        assertEquals(mobile, Q1PlatformSDK.getAccountInfo()[3]);

        // Index 1 of the "ok" text is taken as the uid. loginWithBind with the same name and type
        // 2 must reach that same account, while type 3 finds none.
        String uid = ask(a -> Q1PlatformSDK.otherLogin(2, name, "Knight", "", "", a)).split(" ")[1];
        assertEquals(uid, ask(a -> Q1PlatformSDK.loginWithBind(name, "bind-token", 2, a)).split(" ")[1]);
        assertEquals("fail 404", ask(a -> Q1PlatformSDK.loginWithBind(name, "bind-token", 3, a)));
    }

    @Test
    public void phoneBindingNeedsTheCaptchaSentToTheNewMobile() throws Exception {
        // Before any login the token is "", which the server refuses with 401.
        assertEquals("fail 401", ask(a -> Q1PlatformSDK.bindPhone(mobile, a)));
        guest();
        assertEquals("ok ", ask(a -> Q1PlatformSDK.bindPhone(mobile, a)));
        assertEquals("fail 403", ask(a -> Q1PlatformSDK.bindPhoneConfirm(mobile, "wrong", a)));
        assertEquals("ok " + mobile, ask(a -> Q1PlatformSDK.bindPhoneConfirm(mobile, SERVER.captchas.get(mobile), a)));
        assertEquals(mobile, Q1PlatformSDK.getAccountInfo()[3]);
    }

    @Test
    public void realNameCheckRefusesAnInvalidIdAndTellsTheAuthListener() throws Exception {
        List<Integer> heard = new ArrayList<>();
        Q1PlatformSDK.setQ1AuthListener(heard::add);
        Q1PlatformSDK.idAuth(true);
        assertTrue(Q1PlatformSDK.isIdAuth());
        guest();
        // Guest login reports 0 because the idAuth flag is on.
        assertEquals(List.of(0), heard);

        // The refused id leaves idStatus at 0 and adds nothing to what the listener heard.
        assertEquals("fail 400", ask(a -> Q1PlatformSDK.idAuth("Li Lei", "110105194912310021", a)));
        assertEquals(0, Q1PlatformSDK.getIdAuth());
        assertEquals("ok 1", ask(a -> Q1PlatformSDK.idAuth("Li Lei", "11010519491231002X", a)));
        assertEquals(1, Q1PlatformSDK.getIdAuth());
        assertEquals(List.of(0, 1), heard);
        // Turned back off because the singleton keeps the flag for later tests.
        Q1PlatformSDK.idAuth(false);
    }

    @Test
    public void userCenterShowsTheSessionAndLogsOut() throws Exception {
        guest();
        Q1PlatformSDK.showUserCenter();
        AlertDialog center = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(center).getMessage().toString().contains("account: guest_" + Q1PlatformSDK.uuid()));
        center.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's handler is delivered through the main looper, so idling runs logout before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Q1PlatformSDK.sessionValid());
    }

    @Test
    public void payAnswersUnpaidUntilTheServerIsSetToPay() throws Exception {
        guest();
        // With paying false, the server answers 402.
        assertEquals("fail 402", ask(a -> Q1PlatformSDK.pay(1, 9, "east", 2, "hero", "order-" + name, "60 gems", a)));
        SERVER.paying = true;
        try {
            assertEquals("ok trade-" + name, ask(a -> Q1PlatformSDK.pay(1, "open-id", 600, "60 gems", "trade-" + name, "", a)));
            assertEquals("ok shop-" + name, ask(a -> Q1PlatformSDK.pay(1, "open-id", "600", "g1", "60 gems", "shop-" + name, "", a)));
        } finally {
            // Reset in finally so later tests on the shared server start unpaid even if an
            // assertion fails.
            SERVER.paying = false;
        }
    }
}
