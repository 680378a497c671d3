/*
 * Checks the Mine tab of MainActivity against the shared test server. It covers the membership
 * line after the refresh and the screen each row opens. A visitor is sent to login from every row,
 * and leaving before the history tip appears keeps the tip flag set. Each test resets app state,
 * bumps the launch count twice and signs in a fresh user. openMine builds the main screen, selects
 * tab 2 and settles the network, so the refreshed user data is on screen before assertions.
 * Teardown resets app state again.
 */
package com.norteno.dahai.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.norteno.dahai.R;
import com.norteno.dahai.TestServer;
import com.norteno.dahai.activity.AppState;
import com.norteno.dahai.account.LoginActivity;
import com.norteno.dahai.activity.MainActivity;
import com.norteno.dahai.activity.MembershipActivity;
import com.norteno.dahai.database.UserDbManager;
import com.norteno.dahai.download.MyDownloadActivity;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.httprequest.HttpRequestManager;
import com.norteno.dahai.httprequest.RequestTask;
import com.norteno.dahai.httprequest.callback.FinalTypeCaptureCallback;
import com.norteno.dahai.mine.AccountSettingActivity;
import com.norteno.dahai.mine.PersonInfoActivity;
import com.norteno.dahai.model.HttpResult;
import com.norteno.dahai.model.db.UserBean;
import com.norteno.dahai.tools.AppPreferences;
import com.norteno.dahai.wrongquestion.MissionHistoryActivity;
import com.norteno.dahai.wrongquestion.WrongQuestionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MineFragmentTest {
    /**
     * Row order matters: the first test pairs each id with the screen at the same index.
     */
    private static final int[] ROWS = {R.id.ll_main_title_layout, R.id.ll_my_download, R.id.ll_mission_history,
            R.id.ll_wrong_history, R.id.ll_vip_center, R.id.ll_account_setting};
    /**
     * Static so each test in the run gets a new phone suffix or visitor device, keeping server
     * accounts apart, for example mobiles = 12 gives the suffix "0012".
     */
    private static int mobiles;
    private Application app;

    @Before
    public void setUp() {
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        AppState.fresh(app);
        AppPreferences.incrementFirstLaunchCount(app);
        AppPreferences.incrementFirstLaunchCount(app);
    }

    @After
    public void tearDown() {
        AppState.fresh(app);
    }

    private MainActivity openMine() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).selectTab(2);
        // Waits for the membership refresh the tab triggers, so the title lines show server data.
        TestServer.settle();
        return main;
    }

    private static String opened(MainActivity main, int row) {
        // Clicks the row and reads the next started intent; a row that starts nothing makes next
        // null and getComponent throws.
        main.findViewById(row).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void mineShowsTheRefreshedMembershipAndOpensEachRow() {
        String mobile = "1380008" + String.format("%04d", mobiles++);
        UserBean user = TestServer.signIn(app, mobile, "secret1");
        // Grants subject 1 membership of 30 before the tab opens, so the refresh picks it up.
        TestServer.start().setMembership(mobile, 1, 30);
        MainActivity main = openMine();
        assertEquals(user.getName(), ((TextView) main.findViewById(R.id.tv_main_title)).getText().toString());
        assertEquals(main.getString(R.string.vip), ((TextView) main.findViewById(R.id.tv_deputy_title)).getText().toString());
        // The refreshed vipstatus of 2 must also be written back to the stored user, not only
        // shown.
        assertEquals(2, UserDbManager.getInstance(app).getCurrentUser().getVipstatus());

        Class<?>[] screens = {PersonInfoActivity.class, MyDownloadActivity.class, MissionHistoryActivity.class,
                WrongQuestionActivity.class, MembershipActivity.class, AccountSettingActivity.class};
        for (int i = 0; i < ROWS.length; i++) {
            assertEquals(screens[i].getName(), opened(main, ROWS[i]));
        }
    }

    @Test
    public void expiredMembershipShowsExpired() {
        String mobile = "1380008" + String.format("%04d", mobiles++);
        TestServer.signIn(app, mobile, "secret1");
        // A length of 0 leaves the membership expired, so the expire text is shown.
        TestServer.start().setMembership(mobile, 1, 0);
        MainActivity main = openMine();
        assertEquals(main.getString(R.string.vip_expire), ((TextView) main.findViewById(R.id.tv_deputy_title)).getText().toString());
    }

    @Test
    public void visitorIsSentToLoginFromEveryRow() {
        signInAsVisitor("visitor-device-" + mobiles++);
        MainActivity main = openMine();
        // A visitor has no membership text, and every row must start LoginActivity instead of its
        // own screen.
        assertEquals(main.getString(R.string.no_vip), ((TextView) main.findViewById(R.id.tv_deputy_title)).getText().toString());
        for (int row : ROWS) {
            assertEquals(LoginActivity.class.getName(), opened(main, row));
        }
    }

    @Test
    public void leavingBeforeTheHistoryTipShowsKeepsItForNextTime() {
        TestServer.signIn(app, "1380008" + String.format("%04d", mobiles++), "secret1");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ((BottomNavigationBar) main.get().findViewById(R.id.bottom_navigation_bar)).selectTab(2);
        // The screen is destroyed right after the tab is chosen, before the tip can appear.
        main.pause().stop().destroy();
        // Advances the main looper by 300 ms so any delayed work still posted would run before the
        // flag is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(AppPreferences.isMissionGreenHand(app));
    }

    /** Signs in as a visitor of a device through the app's HTTP layer and stores the user. */
    private void signInAsVisitor(String device) {
        // A one-element array lets the callback, which runs on another thread, pass the user back
        // to the test.
        final UserBean[] user = new UserBean[1];
        ArrayMap<String, Object> params = new ArrayMap<>();
        // Empty mobile and password with only a device id make a visitor login.
        params.put("mobile", "");
        params.put("password", "");
        params.put("device", device);
        HttpRequestManager.post(ApiUrls.URL_LOGIN, params, new FinalTypeCaptureCallback<HttpResult<UserBean>>() {
            @Override
            public void onSuccess(RequestTask task, HttpResult<UserBean> result) {
                user[0] = result.getResult();
            }
        });
        // Fails the test if the login callback never fires within the wait.
        assertTrue(TestServer.waitFor(() -> user[0] != null));
        // Storing the user makes the app treat the visitor as signed in when MainActivity is
        // built.
        UserDbManager.getInstance(app).saveUser(user[0]);
    }
}
