/*
 * Drives the forgotten-password, change-password and rebind-phone flows through real activities
 * under Robolectric, then checks the result against the test server's login endpoint. Each test
 * signs an account in, walks ForgetPasswordActivity and ResetPasswordActivity through the helpers
 * verify and reset, and chains screens by handing the Intent one screen produced to the next open
 * call. Each test then asserts which screen was reached, whether the local user store still holds
 * a user, and which credentials the server now gives status 1 or 0.
 */
package com.norteno.dahai.account;

import static com.norteno.dahai.account.Accounts.error;
import static com.norteno.dahai.account.Accounts.freshApp;
import static com.norteno.dahai.account.Accounts.next;
import static com.norteno.dahai.account.Accounts.open;
import static com.norteno.dahai.account.Accounts.post;
import static com.norteno.dahai.account.Accounts.sendCode;
import static com.norteno.dahai.account.Accounts.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.norteno.dahai.R;
import com.norteno.dahai.TestServer;
import com.norteno.dahai.database.UserDbManager;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.mine.AccountSettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasswordAndPhoneTest {
    private Application app;

    @Before
    public void setUp() {
        // Runs before every test, so every helper below works against the Application that
        // freshApp returns for the READ_PHONE_STATE permission.
        app = freshApp(Manifest.permission.READ_PHONE_STATE);
    }

    /** Status of a login with this phone and password. */
    private int login(String mobile, String password) {
        // Always sends the device value d1 with the credentials. The tests expect status 1 for the
        // credentials just set and 0 for the ones they replaced.
        return post(ApiUrls.URL_LOGIN, "mobile", mobile, "password", password, "device", "d1").getStatus();
    }

    /** Fills phone (unless locked) and the code sent to it, and taps next on a ForgetPasswordActivity. */
    private Intent verify(ForgetPasswordActivity screen, String mobile) {
        View form = screen.getWindow().getDecorView();
        // Reads the ed_content nested in the edit_phone row. When the screen arrived with a number
        // already in it, as in both settings flows, typing is skipped and that number is kept.
        if (((TextView) form.findViewById(R.id.edit_phone).findViewById(R.id.ed_content)).length() == 0) {
            type(form, R.id.edit_phone, mobile);
        }
        // The code typed is whatever sendCode returns for this mobile; the wrong-code test shows
        // the form refusing any other value.
        type(form, R.id.edit_verify, sendCode(form, mobile));
        screen.findViewById(R.id.btn_bottom).performClick();
        // Callers read the component of the Intent that next returns to learn which screen the tap
        // led to.
        return next(screen);
    }

    /** Sets the new password on the ResetPasswordActivity the intent opens; returns the screen it then opens. */
    private Intent reset(Intent intent, String password) {
        // Opens the screen with the exact Intent the verify step produced, so whatever extras it
        // carries reach ResetPasswordActivity.
        ResetPasswordActivity screen = open(ResetPasswordActivity.class, intent);
        type(screen.getWindow().getDecorView(), R.id.edit_password, password);
        screen.findViewById(R.id.btn_bottom).performClick();
        return next(screen);
    }

    private AccountSettingActivity settings() {
        return open(AccountSettingActivity.class, new Intent(app, AccountSettingActivity.class));
    }

    /**
     * Acts on ShadowDialog's most recent dialog, so it must be called right after the click that
     * shows the confirmation.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void forgotPasswordSetsANewOneAndReturnsToLogin() {
        TestServer.signIn(app, "13820000001", "secret1");
        // Clearing the local store leaves the app signed out while the server keeps the account
        // with secret1, so the login screen opens normally.
        UserDbManager.getInstance(app).clear();
        LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class));
        login.findViewById(R.id.tv_froget_password).performClick();
        Intent forget = next(login);
        Intent reset = verify(open(ForgetPasswordActivity.class, forget), "13820000001");
        assertEquals(ResetPasswordActivity.class.getName(), screen(reset));
        assertEquals(LoginActivity.class.getName(), screen(reset(reset, "newpass1")));
        // A successful reset both returns to LoginActivity and leaves the reset_password_sucess
        // toast as the latest one.
        assertEquals(app.getString(R.string.reset_password_sucess), ShadowToast.getTextOfLatestToast());
        assertEquals(1, login("13820000001", "newpass1"));
        assertEquals(0, login("13820000001", "secret1"));
    }

    @Test
    public void aWrongCodeShowsUnderTheCodeFieldAndGoesNoFurther() {
        TestServer.signIn(app, "13820000002", "secret1");
        UserDbManager.getInstance(app).clear();
        final ForgetPasswordActivity screen = open(ForgetPasswordActivity.class,
                new Intent(app, ForgetPasswordActivity.class).putExtra("intent_key_forget_password", 256));
        final View form = screen.getWindow().getDecorView();
        type(form, R.id.edit_phone, "13820000002");
        String code = sendCode(form, "13820000002");
        // Chooses a code that cannot match the one sent: when the real code is 123456 the test
        // types 654321, otherwise it types 123456.
        type(form, R.id.edit_verify, code.equals("123456") ? "654321" : "123456");
        screen.findViewById(R.id.btn_bottom).performClick();
        // The error text appears under edit_verify only later, so the test polls for it before
        // comparing the message.
        TestServer.waitFor(() -> error(form, R.id.edit_verify) != null);
        assertEquals("验证码错误或已过期", error(form, R.id.edit_verify));
        // No activity was started, so the flow stays on the verify form.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void changingThePasswordInSettingsEndsOnLoginWithTheNewOne() {
        TestServer.signIn(app, "13820000003", "secret1");
        AccountSettingActivity settings = settings();
        settings.findViewById(R.id.ll_modify_password).performClick();
        ForgetPasswordActivity verify = open(ForgetPasswordActivity.class, next(settings));
        // Entered from settings, the verify screen shows the signed-in number already filled in,
        // so verify leaves that number as it is.
        assertEquals("13820000003", ((TextView) verify.findViewById(R.id.ed_content)).getText().toString());
        Intent reset = verify(verify, "13820000003");
        assertEquals(LoginActivity.class.getName(), screen(reset(reset, "newpass2")));
        // After a password change from settings the local current user is gone, so the app must
        // sign in again.
        assertNull(UserDbManager.getInstance(app).getCurrentUser());
        assertEquals(1, login("13820000003", "newpass2"));
        assertEquals(0, login("13820000003", "secret1"));
    }

    @Test
    public void changingTheBoundPhoneEndsOnLoginWithTheNewPhone() {
        TestServer.signIn(app, "13820000004", "secret1");
        AccountSettingActivity settings = settings();
        // The bound number is shown masked: 13820000004 appears as 138****0004.
        assertEquals("138****0004", ((TextView) settings.findViewById(R.id.tv_bind_phone)).getText().toString());
        settings.findViewById(R.id.ll_bind_phone_layout).performClick();
        confirm();
        // The first verify confirms the old number and leads to a second ForgetPasswordActivity.
        // Its intent_key_forget_password extra is 258, where the wrong-code test starts the screen
        // directly with 256.
        Intent newPhone = verify(open(ForgetPasswordActivity.class, next(settings)), "13820000004");
        assertEquals(258, newPhone.getIntExtra("intent_key_forget_password", 0));
        Activity done = open(ForgetPasswordActivity.class, newPhone);
        // The second verify takes the new number 13820000005 and ends on LoginActivity rather than
        // on a reset screen.
        assertEquals(LoginActivity.class.getName(), screen(verify((ForgetPasswordActivity) done, "13820000005")));
        assertNull(UserDbManager.getInstance(app).getCurrentUser());
        // The password is unchanged and now pairs with the new number, while the old number is
        // refused.
        assertEquals(1, login("13820000005", "secret1"));
        assertEquals(0, login("13820000004", "secret1"));
    }
}
