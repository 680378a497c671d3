/*
 * Tests MainActivity's bottom tabs, the double-back exit, and three first-launch paths: the
 * notification prompt, locating the nearest school, and a failed location. setUp resets app state
 * and signs in a new number for every test. Location is fed in through the dahai.location system
 * properties, which tearDown clears. Tests not about the first launch raise the launch count twice
 * before building the activity, while the first-launch tests leave it untouched.
 */
package com.norteno.dahai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.norteno.dahai.R;
import com.norteno.dahai.TestServer;
import com.norteno.dahai.fragment.DiscoveryFragment;
import com.norteno.dahai.fragment.LearnFragment;
import com.norteno.dahai.fragment.MineFragment;
import com.norteno.dahai.tools.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The counter is static, so it keeps rising through the class run. The first test signs in
     * 13800060000, the next 13800060001, and so on, so no two tests share an account.
     */
    private static int mobiles;
    private Application app;

    @Before
    public void setUp() {
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        AppState.fresh(app);
        TestServer.signIn(app, "1380006" + String.format("%04d", mobiles++), "secret1");
    }

    @After
    public void tearDown() {
        // Clearing the coordinates keeps one test's location from reaching the next.
        System.clearProperty("dahai.location.lat");
        System.clearProperty("dahai.location.lng");
        AppState.fresh(app);
    }

    private MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets startup work such as dialogs and requests run before the test inspects the screen.
        TestServer.settle();
        return main;
    }

    /**
     * Looks up the fragment by type among all of the manager's fragments and fails with its name
     * when none matches. Visibility is asserted separately, because hidden tabs stay attached.
     */
    private static Fragment shown(MainActivity main, Class<?> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void bottomTabsSwitchLearnDiscoverAndMine() {
        AppPreferences.incrementFirstLaunchCount(app);
        AppPreferences.incrementFirstLaunchCount(app);
        MainActivity main = startMain();
        BottomNavigationBar bar = (BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar);
        assertTrue(shown(main, LearnFragment.class).isVisible());
        // With no location available, the learn header shows 大海一中.
        assertEquals("大海一中", text(main, R.id.tv_learn_school));

        bar.selectTab(1);
        assertTrue(shown(main, DiscoveryFragment.class).isVisible());
        assertFalse(shown(main, LearnFragment.class).isVisible());
        assertEquals(main.getString(R.string.tab_discover), text(main, R.id.tv_toolbar_title));

        bar.selectTab(2);
        assertTrue(shown(main, MineFragment.class).isVisible());
        assertFalse(shown(main, DiscoveryFragment.class).isVisible());

        bar.selectTab(0);
        assertTrue(shown(main, LearnFragment.class).isVisible());
        assertEquals("大海一中", text(main, R.id.tv_learn_school));
    }

    @Test
    public void secondBackWithinTwoSecondsExits() throws InterruptedException {
        AppPreferences.incrementFirstLaunchCount(app);
        AppPreferences.incrementFirstLaunchCount(app);
        MainActivity main = startMain();
        // The first back only shows exit_app_tips. After the 2.1 s wait the second back falls
        // outside the window and does not finish, so it counts as a new first press; the third
        // back comes at once and finishes.
        main.onBackPressed();
        assertEquals(main.getString(R.string.exit_app_tips), ShadowToast.getTextOfLatestToast());
        Thread.sleep(2100); // the window is measured on the wall clock
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());

        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void firstLaunchWithNotificationsOffOffersTheSettings() {
        // With notifications off and location granted, the first launch shows the
        // permission_notification dialog, and its positive button opens the system settings.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = startMain();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.permission_notification), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void firstLaunchLocatesTheNearestSchool() {
        System.setProperty("dahai.location.lat", "31.22");
        System.setProperty("dahai.location.lng", "121.54");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = startMain();
        // The coordinates 31.22, 121.54 must resolve to 上海市浦东中学, saved as school id 4, along with
        // the show_school_tip_string hint.
        assertTrue(TestServer.waitFor(() -> "上海市浦东中学".equals(text(main, R.id.tv_learn_school))));
        assertEquals(4, AppPreferences.getSchoolBean(app).getId());
        assertEquals(main.getString(R.string.show_school_tip_string), text(main, R.id.tv_school_tip));
    }

    @Test
    public void failedLocationTellsTheUserToChooseASchool() {
        // With no active network, location fails: the tip shows locate_error_text and the header
        // keeps 大海一中.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = startMain();
        assertEquals(main.getString(R.string.locate_error_text), text(main, R.id.tv_school_tip));
        assertEquals("大海一中", text(main, R.id.tv_learn_school));
    }
}
