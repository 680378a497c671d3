/*
 * Exercises the profile screen, nickname editing and account settings under Robolectric. Each
 * change is checked in three places: the visible text, the user saved in UserDbManager, and the
 * server's URL_USER_INFO answer. signedInAtASchool prepares an account with a known school and
 * grade before PersonInfoActivity opens. Screens started for a result are opened by hand from the
 * IntentForResult the shadow recorded. Their result code and intent are then fed back with
 * receiveResult, because the shadow only records the start.
 */
package com.norteno.dahai.account;

import static com.norteno.dahai.account.Accounts.freshApp;
import static com.norteno.dahai.account.Accounts.next;
import static com.norteno.dahai.account.Accounts.open;
import static com.norteno.dahai.account.Accounts.post;
import static com.norteno.dahai.account.Accounts.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.norteno.dahai.R;
import com.norteno.dahai.TestServer;
import com.norteno.dahai.database.UserDbManager;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.mine.AccountSettingActivity;
import com.norteno.dahai.mine.PersonInfoActivity;
import com.norteno.dahai.mine.ResetNicknameActivity;
import com.norteno.dahai.model.db.UserBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileAndSettingsTest {
    private Application app;

    @Before
    public void setUp() {
        app = freshApp(Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Returns null after logout, as logoutEndsTheSessionAndOpensLogin asserts.
     */
    private UserBean user() {
        return UserDbManager.getInstance(app).getCurrentUser();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A signed-in account at 海淀实验中学 (junior school), grade 初一. */
    private void signedInAtASchool(String mobile) {
        TestServer.signIn(app, mobile, "secret1");
        post(ApiUrls.URL_SCHOOL_SET, "school_id", 2);
        post(ApiUrls.URL_GRADE_SET, "school_id", 2, "type", 3, "grade", 1);
        // The user info is fetched only after both posts, so the bean saved locally already holds
        // school 2 and grade 1, which the info screen then shows.
        UserDbManager.getInstance(app).saveUser(post(ApiUrls.URL_USER_INFO).getResult());
    }

    private ResetNicknameActivity nicknameScreen(PersonInfoActivity info) {
        info.findViewById(R.id.ll_nickname_layout).performClick();
        // The nickname row starts its screen for a result. This takes that recorded start, and its
        // intent opens ResetNicknameActivity.
        IntentForResult started = shadowOf(info).getNextStartedActivityForResult();
        return open(ResetNicknameActivity.class, started.intent);
    }

    @Test
    public void personInfoShowsTheAccountAndSavesAGradeChange() {
        signedInAtASchool("13850000001");
        PersonInfoActivity info = open(PersonInfoActivity.class, new Intent(app, PersonInfoActivity.class));
        // The default nickname ends in the mobile's last four digits: 13850000001 gives 学生0001 and
        // 13850000003 gives 学生0003.
        assertEquals("学生0001", text(info, R.id.tv_nickname));
        assertEquals("海淀实验中学", text(info, R.id.tv_school));
        assertEquals("初一", text(info, R.id.tv_grade));

        info.findViewById(R.id.ll_grade_layout).performClick();
        // Lets the click's pending work run so the dialog fragment tagged grade exists before it
        // is looked up.
        TestServer.settle();
        DialogFragment dialog = (DialogFragment) info.getSupportFragmentManager().findFragmentByTag("grade");
        ListView grades = (ListView) dialog.getView().findViewById(R.id.grade_listview);
        // The grade list fills later, so the test waits for all four entries before clicking one.
        TestServer.waitFor(() -> grades.getAdapter().getCount() == 4);
        // Position 2 with id 2 picks 初二. The header and the local user change at once, while the
        // server copy is polled because it is updated afterwards.
        grades.performItemClick(null, 2, 2);
        assertEquals("初二", text(info, R.id.tv_grade));
        assertEquals(2, user().getGrade());
        TestServer.waitFor(() -> post(ApiUrls.URL_USER_INFO).getResult().getGrade() == 2);
        assertEquals("初二", post(ApiUrls.URL_USER_INFO).getResult().getGradeName());
    }

    @Test
    public void aNewNicknameIsSavedOnTheServerAndShown() {
        signedInAtASchool("13850000002");
        PersonInfoActivity info = open(PersonInfoActivity.class, new Intent(app, PersonInfoActivity.class));
        ResetNicknameActivity screen = nicknameScreen(info);
        type(screen.getWindow().getDecorView(), R.id.nickname_layout, "新名字");
        screen.findViewById(R.id.btn_toolbar_right).performClick();
        // The screen finishes only once the save has gone through, so waiting on isFinishing also
        // waits for the server.
        TestServer.waitFor(screen::isFinishing);
        assertEquals(app.getString(R.string.reset_success), ShadowToast.getTextOfLatestToast());
        // Passes the nickname screen's own result code and intent back to the info screen, as if
        // the platform had returned it, so the info screen can redraw the name.
        shadowOf(info).receiveResult(new Intent(info, ResetNicknameActivity.class), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        assertEquals("新名字", text(info, R.id.tv_nickname));
        assertEquals("新名字", user().getName());
        assertEquals("新名字", post(ApiUrls.URL_USER_INFO).getResult().getName());
    }

    @Test
    public void anEmptyNicknameIsRefusedAndALongOneCutToSixteen() {
        signedInAtASchool("13850000003");
        PersonInfoActivity info = open(PersonInfoActivity.class, new Intent(app, PersonInfoActivity.class));
        ResetNicknameActivity screen = nicknameScreen(info);
        // A nickname of spaces only is refused with the nickname_is_not_empty toast, and the
        // screen stays open.
        type(screen.getWindow().getDecorView(), R.id.nickname_layout, "   ");
        screen.findViewById(R.id.btn_toolbar_right).performClick();
        TestServer.settle();
        assertEquals(app.getString(R.string.nickname_is_not_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // Eighteen characters are typed, but the field keeps only the first 16.
        type(screen.getWindow().getDecorView(), R.id.nickname_layout, "一二三四五六七八九十一二三四五六七八");
        assertEquals(16, ((TextView) screen.findViewById(R.id.ed_content)).length());
        // Neither attempt reached the server, so the default name is still there.
        assertEquals("学生0003", post(ApiUrls.URL_USER_INFO).getResult().getName());
    }

    @Test
    public void aThirdPartyIsBoundAndUnboundFromItsRow() {
        TestServer.signIn(app, "13850000004", "secret1");
        AccountSettingActivity settings = open(AccountSettingActivity.class, new Intent(app, AccountSettingActivity.class));
        // An unbound row reads click_bind. One tap binds it, sets the text to already_bind, shows
        // the bind_sucess toast and stores a non-empty id on the local user.
        assertEquals(app.getString(R.string.click_bind), text(settings, R.id.tv_bind_weicaht));
        settings.findViewById(R.id.ll_weichat_layout).performClick();
        TestServer.waitFor(() -> app.getString(R.string.already_bind).equals(text(settings, R.id.tv_bind_weicaht)));
        assertEquals(app.getString(R.string.already_bind), text(settings, R.id.tv_bind_weicaht));
        assertEquals(app.getString(R.string.bind_sucess), ShadowToast.getTextOfLatestToast());
        assertFalse(user().getWeixinId().isEmpty());

        // Tapping a bound row asks for confirmation first, and only the positive button unbinds
        // it. After that the row reads click_bind again and the server returns an empty id.
        settings.findViewById(R.id.ll_weichat_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(() -> app.getString(R.string.click_bind).equals(text(settings, R.id.tv_bind_weicaht)));
        assertEquals(app.getString(R.string.click_bind), text(settings, R.id.tv_bind_weicaht));
        assertEquals("", post(ApiUrls.URL_USER_INFO).getResult().getWeixinId());
    }

    @Test
    public void logoutEndsTheSessionAndOpensLogin() {
        TestServer.signIn(app, "13850000005", "secret1");
        // Keeps the signed-in bean so its session can be put back after logout.
        UserBean signedIn = user();
        AccountSettingActivity settings = open(AccountSettingActivity.class, new Intent(app, AccountSettingActivity.class));
        settings.findViewById(R.id.tv_exit_account).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent login = next(settings);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen is told it came from settings through intent_key_login_type, which
        // carries AccountSettingActivity.TAG.
        assertEquals(AccountSettingActivity.TAG, login.getStringExtra("intent_key_login_type"));
        assertNull(user());
        // Restoring the old bean locally and getting error code -3003 from the server shows the
        // logout ended the session on the server too, not only on the device.
        UserDbManager.getInstance(app).saveUser(signedIn);
        assertEquals(-3003, post(ApiUrls.URL_USER_INFO).getErrorCode());
    }
}
