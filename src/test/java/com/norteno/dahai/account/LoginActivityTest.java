/*
 * Tests the login screen against the local server: password login, visitor entry, registration by
 * SMS code, and third-party login that first binds a phone. Each test starts from a reset server
 * and an empty local store, with phone-state permission granted. Accounts a test needs are
 * registered through TestServer and then signed out locally. Outcomes are checked three ways: the
 * next screen the activity starts, the errors shown under form fields, and the user stored in
 * UserDbManager.
 */
package com.norteno.dahai.account;

import static com.norteno.dahai.account.Accounts.error;
import static com.norteno.dahai.account.Accounts.freshApp;
import static com.norteno.dahai.account.Accounts.next;
import static com.norteno.dahai.account.Accounts.open;
import static com.norteno.dahai.account.Accounts.sendCode;
import static com.norteno.dahai.account.Accounts.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.norteno.dahai.R;
import com.norteno.dahai.TestServer;
import com.norteno.dahai.account.choiceschool.ChoiceSchoolAndGradeActivity;
import com.norteno.dahai.activity.MainActivity;
import com.norteno.dahai.database.UserDbManager;
import com.norteno.dahai.model.db.UserBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = freshApp(Manifest.permission.READ_PHONE_STATE);
    }

    private LoginActivity login() {
        // open settles the looper after setup, so the screen's first requests have been answered.
        return open(LoginActivity.class, new Intent(app, LoginActivity.class));
    }

    private UserBean user() {
        return UserDbManager.getInstance(app).getCurrentUser();
    }

    /** A registered account, signed out again. */
    private void account(String mobile) {
        TestServer.signIn(app, mobile, "secret1");
        // Only the local user is cleared; the server keeps the account and its password, so
        // logging in against it can succeed.
        UserDbManager.getInstance(app).clear();
    }

    /** The register tab's form. */
    private View registerForm(LoginActivity activity) {
        ((TabLayout) activity.findViewById(R.id.tablayout)).getTabAt(1).select();
        // Finds the register fragment by its type instead of by its position.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RegistFragment) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no register tab");
    }

    @Test
    public void phoneLoginSavesTheUserAndOpensMain() {
        account("13810000001");
        LoginActivity activity = login();
        // The decor view is the root that the field helpers search by id.
        View root = activity.getWindow().getDecorView();
        type(root, R.id.edit_phone, "13810000001");
        type(root, R.id.edit_password, "secret1");
        activity.findViewById(R.id.btn_login).performClick();
        // A successful login must start MainActivity and store the user with the typed mobile.
        assertEquals(MainActivity.class.getName(), next(activity).getComponent().getClassName());
        assertEquals("13810000001", user().getMobile());
    }

    @Test
    public void loginErrorsShowUnderTheirFieldsAndAnEmptyFieldSendsNothing() {
        account("13810000002");
        LoginActivity activity = login();
        final View root = activity.getWindow().getDecorView();
        View button = activity.findViewById(R.id.btn_login);
        // With both fields empty, only the phone error is expected.
        button.performClick();
        TestServer.settle();
        assertEquals("手机号不能为空", error(root, R.id.edit_phone));

        type(root, R.id.edit_phone, "13810000002");
        button.performClick();
        TestServer.settle();
        // With a phone but no password, the length check fails and the phone error is cleared.
        assertEquals("密码不能少于6位", error(root, R.id.edit_password));
        assertNull(error(root, R.id.edit_phone));

        // Seven characters pass the length check, so this attempt reaches the server and the error
        // comes from its answer; waitFor covers that round trip, which settle might not.
        type(root, R.id.edit_password, "wrong12");
        button.performClick();
        TestServer.waitFor(() -> error(root, R.id.edit_password) != null);
        assertEquals("密码错误", error(root, R.id.edit_password));

        // An unregistered number with a valid password: the server's refusal shows under the phone
        // field.
        type(root, R.id.edit_phone, "13810000099");
        type(root, R.id.edit_password, "secret1");
        button.performClick();
        TestServer.waitFor(() -> error(root, R.id.edit_phone) != null);
        assertEquals("该手机号未注册", error(root, R.id.edit_phone));
        // None of the four attempts started a screen or stored a user.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(user());
    }

    @Test
    public void visitorEntryLogsInByDeviceAndOpensMain() {
        LoginActivity activity = login();
        activity.findViewById(R.id.tv_visitor).performClick();
        assertEquals(MainActivity.class.getName(), next(activity).getComponent().getClassName());
        // Visitor entry stores a user whose visitor flag is 1, without any typed account.
        assertEquals(1, user().getVisitor());
    }

    @Test
    public void registerSendsACodeAndOpensTheSchoolChoice() {
        LoginActivity activity = login();
        View form = registerForm(activity);
        type(form, R.id.edit_phone, "13810000003");
        String code = sendCode(form, "13810000003");
        // After sendCode, the code button's label must start with the prefix asserted here.
        assertTrue(((TextView) form.findViewById(R.id.edit_verify).findViewById(R.id.btn_verify)).getText().toString().startsWith("发送中"));
        type(form, R.id.edit_verify, code);
        type(form, R.id.edit_nickname, "小明");
        type(form, R.id.edit_password, "secret1");
        activity.findViewById(R.id.btn_login).performClick();
        // Registration leads to the school choice screen, not to MainActivity, and stores the new
        // user.
        assertEquals(ChoiceSchoolAndGradeActivity.class.getName(), next(activity).getComponent().getClassName());
        assertEquals("小明", user().getName());
        assertEquals("13810000003", user().getMobile());
    }

    @Test
    public void aWrongRegisterCodeShowsUnderTheCodeField() {
        LoginActivity activity = login();
        final View form = registerForm(activity);
        type(form, R.id.edit_phone, "13810000004");
        String code = sendCode(form, "13810000004");
        // Types a code that is sure to differ from the sent one: 123456 is replaced by 654321, and
        // any other code by 123456.
        type(form, R.id.edit_verify, code.equals("123456") ? "654321" : "123456");
        type(form, R.id.edit_nickname, "小明");
        type(form, R.id.edit_password, "secret1");
        activity.findViewById(R.id.btn_login).performClick();
        TestServer.waitFor(() -> error(form, R.id.edit_verify) != null);
        assertEquals("验证码错误或已过期", error(form, R.id.edit_verify));
        // The wrong code is reported only under the code field.
        assertNull(error(form, R.id.edit_phone));
    }

    @Test
    public void anUnboundThirdPartyBindsAPhoneAndThenLogsStraightIn() {
        LoginActivity activity = login();
        activity.findViewById(R.id.iv_login_qq).performClick();
        Intent bind = next(activity);
        assertEquals(BindAccountActivity.class.getName(), bind.getComponent().getClassName());
        // The QQ entry passes bind type 0 in this extra; the weibo entry below passes 2.
        assertEquals(0, bind.getIntExtra("intent_key_bing_type", -1));

        BindAccountActivity binding = open(BindAccountActivity.class, bind);
        View form = binding.getWindow().getDecorView();
        type(form, R.id.edit_phone, "13810000005");
        type(form, R.id.edit_verify, sendCode(form, "13810000005"));
        type(form, R.id.edit_password, "secret1");
        // Once phone, code and password are filled in, the bind button must be enabled.
        assertTrue(binding.findViewById(R.id.btn_bottom).isEnabled());
        binding.findViewById(R.id.btn_bottom).performClick();
        assertEquals(ChoiceSchoolAndGradeActivity.class.getName(), next(binding).getComponent().getClassName());
        assertEquals("13810000005", user().getMobile());

        // Clearing only the local user keeps the binding on the server, because the reset happens
        // just once per test, in setUp.
        UserDbManager.getInstance(app).clear();
        activity = login();
        activity.findViewById(R.id.iv_login_qq).performClick();
        // The now-bound QQ identity logs straight in to MainActivity as the same mobile.
        assertEquals(MainActivity.class.getName(), next(activity).getComponent().getClassName());
        assertEquals("13810000005", user().getMobile());

        UserDbManager.getInstance(app).clear();
        activity = login();
        // A different third party has no binding, so it is sent to the bind screen again.
        activity.findViewById(R.id.iv_login_weibo).performClick();
        bind = next(activity);
        assertEquals(BindAccountActivity.class.getName(), bind.getComponent().getClassName());
        assertEquals(2, bind.getIntExtra("intent_key_bing_type", -1));
    }
}
