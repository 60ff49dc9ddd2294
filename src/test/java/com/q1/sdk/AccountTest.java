package com.q1.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.q1.sdk.Support.Answer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J16-J22 through Q1PlatformSDK against the platform server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private final String name = "knight" + System.nanoTime();
    private final String mobile = "139" + (10000000 + System.nanoTime() % 90000000);

    @Before
    public void startGame() {
        Support.startGame();
        Q1PlatformSDK.setQ1SDKListener(null);
        Q1PlatformSDK.logout();
    }

    /** Fills the login dialog and presses Login or Guest. */
    private String loginThroughDialog(String account, String password, int button) throws Exception {
        Answer answer = new Answer();
        Q1PlatformSDK.login(answer);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(0)).setText(account);
        ((EditText) form.getChildAt(1)).setText(password);
        dialog.getButton(button).performClick();
        return answer.await();
    }

    private String guest() throws Exception {
        return loginThroughDialog("", "", DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void registrationByNameAndByPhone() throws Exception {
        Answer free = new Answer(), registered = new Answer(), taken = new Answer(), empty = new Answer();
        Q1PlatformSDK.checkUsernameExists(name, free);
        assertEquals("ok " + name, free.await());
        Q1PlatformSDK.registerByUsername(name, "secret", 0, registered);
        assertTrue(registered.await().startsWith("ok 1"));
        Q1PlatformSDK.checkUsernameExists(name, taken);
        assertEquals("fail 409", taken.await());
        Q1PlatformSDK.registerByUsername("", "secret", 0, empty);
        assertEquals("fail 400", empty.await());

        Answer sent = new Answer(), wrong = new Answer(), right = new Answer(), byPhone = new Answer();
        Q1PlatformSDK.requestRegisterCaptcha(mobile, sent);
        assertEquals("ok ", sent.await());
        String captcha = Support.SERVER.captchas.get(mobile);
        Q1PlatformSDK.checkRegisterCaptcha(mobile, "wrong", 0, wrong);
        assertEquals("fail 403", wrong.await());
        Q1PlatformSDK.checkRegisterCaptcha(mobile, captcha, 0, right);
        assertEquals("ok " + mobile, right.await());
        Q1PlatformSDK.registerByPhone(name + "p", "secret", mobile, 0, byPhone);
        assertTrue(byPhone.await().startsWith("ok 1"));
    }

    @Test
    public void retrievalResetsThePasswordThatTheDialogLogsInWith() throws Exception {
        Answer sent = new Answer(), checked = new Answer(), registered = new Answer();
        Q1PlatformSDK.requestRegisterCaptcha(mobile, sent);
        sent.await();
        Q1PlatformSDK.checkRegisterCaptcha(mobile, Support.SERVER.captchas.get(mobile), 0, checked);
        checked.await();
        Q1PlatformSDK.registerByPhone(name, "old", mobile, 0, registered);
        registered.await();

        Answer account = new Answer(), captcha = new Answer(), badToken = new Answer(), reset = new Answer();
        Q1PlatformSDK.checkRetrieveAccount(name, account);
        assertEquals("ok " + name + " 139****" + mobile.substring(7), account.await());
        Q1PlatformSDK.checkRetrieveCaptcha(name, Support.SERVER.captchas.get(mobile), captcha);
        String token = captcha.await().substring(3);
        Q1PlatformSDK.retrievePwd(name, "new", "forged", badToken);
        assertEquals("fail 403", badToken.await());
        Q1PlatformSDK.retrievePwd(name, "new", token, reset);
        assertEquals("ok ", reset.await());

        assertEquals("fail 401", loginThroughDialog(name, "old", DialogInterface.BUTTON_POSITIVE));
        assertTrue(loginThroughDialog(name, "new", DialogInterface.BUTTON_POSITIVE).startsWith("ok 1"));
        assertTrue(Q1PlatformSDK.sessionValid());
        assertFalse(Q1PlatformSDK.visitor());
        assertEquals(mobile, Q1PlatformSDK.getAccountInfo()[3]);
    }

    @Test
    public void loginsAndLogout() throws Exception {
        assertEquals("fail 401", loginThroughDialog("", "", DialogInterface.BUTTON_POSITIVE));
        assertFalse(Q1PlatformSDK.sessionValid());

        assertTrue(guest().startsWith("ok 1"));
        assertTrue(Q1PlatformSDK.visitor());
        assertEquals("guest_" + Q1PlatformSDK.uuid(), Q1PlatformSDK.getAccountInfo()[1]);
        List<String> heard = new ArrayList<>();
        Q1PlatformSDK.setQ1SDKListener(() -> heard.add("logout"));
        Q1PlatformSDK.logout();
        assertEquals(List.of("logout"), heard);
        assertFalse(Q1PlatformSDK.sessionValid());

        Answer oneKey = new Answer(), other = new Answer(), bound = new Answer(), unbound = new Answer();
        Q1PlatformSDK.oneKeyLogin("carrier-token", mobile, oneKey);
        assertTrue(oneKey.await().startsWith("ok 1"));
        assertEquals(mobile, Q1PlatformSDK.getAccountInfo()[3]);

        Q1PlatformSDK.otherLogin(2, name, "Knight", "", "", other);
        String uid = other.await().split(" ")[1];
        Q1PlatformSDK.loginWithBind(name, "bind-token", 2, bound);
        assertEquals(uid, bound.await().split(" ")[1]);
        Q1PlatformSDK.loginWithBind(name, "bind-token", 3, unbound);
        assertEquals("fail 404", unbound.await());
    }

    @Test
    public void phoneBindingNeedsTheCaptchaSentToTheNewMobile() throws Exception {
        guest();
        Answer sent = new Answer(), wrong = new Answer(), confirmed = new Answer();
        Q1PlatformSDK.bindPhone(mobile, sent);
        assertEquals("ok ", sent.await());
        Q1PlatformSDK.bindPhoneConfirm(mobile, "wrong", wrong);
        assertEquals("fail 403", wrong.await());
        Q1PlatformSDK.bindPhoneConfirm(mobile, Support.SERVER.captchas.get(mobile), confirmed);
        assertEquals("ok " + mobile, confirmed.await());
        assertEquals(mobile, Q1PlatformSDK.getAccountInfo()[3]);
    }

    @Test
    public void realNameCheckRefusesAnInvalidIdAndTellsTheAuthListener() throws Exception {
        List<Integer> heard = new ArrayList<>();
        Q1PlatformSDK.setQ1AuthListener(heard::add);
        Q1PlatformSDK.idAuth(true);
        assertTrue(Q1PlatformSDK.isIdAuth());
        guest();
        assertEquals(List.of(0), heard);

        Answer invalid = new Answer(), valid = new Answer();
        Q1PlatformSDK.idAuth("Li Lei", "110105194912310021", invalid);
        assertEquals("fail 400", invalid.await());
        assertEquals(0, Q1PlatformSDK.getIdAuth());
        Q1PlatformSDK.idAuth("Li Lei", "11010519491231002X", valid);
        assertEquals("ok 1", valid.await());
        assertEquals(1, Q1PlatformSDK.getIdAuth());
        assertEquals(List.of(0, 1), heard);
        Q1PlatformSDK.idAuth(false);
    }

    @Test
    public void userCenterShowsTheSessionAndLogsOut() throws Exception {
        guest();
        Q1PlatformSDK.showUserCenter();
        AlertDialog center = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(center).getMessage().toString().contains("account: guest_" + Q1PlatformSDK.uuid()));
        center.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Q1PlatformSDK.sessionValid());
    }

    @Test
    public void payAnswersUnpaidUntilTheServerIsSetToPay() throws Exception {
        guest();
        Answer unpaid = new Answer(), paid = new Answer();
        Q1PlatformSDK.pay(1, 9, "east", 2, "hero", "order-" + name, "60 gems", unpaid);
        assertEquals("fail 402", unpaid.await());

        Support.SERVER.paying = true;
        try {
            Q1PlatformSDK.pay(1, "open-id", 600, "60 gems", "trade-" + name, "", paid);
            assertEquals("ok trade-" + name, paid.await());
        } finally {
            Support.SERVER.paying = false;
        }
    }
}
