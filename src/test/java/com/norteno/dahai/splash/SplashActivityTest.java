/*
 * Checks where the splash sends the user: to the guide on the first launch, to login when no user
 * is stored or the server no longer knows the session, and to the main screen with a signed-in
 * user. It also checks that the profile from initboot reaches the local user database even though
 * the splash has closed. Most tests go through route, which builds the splash without an intent,
 * waits for the server and the delay, and reads the one activity started.
 */
package com.norteno.dahai.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.norteno.dahai.TestServer;
import com.norteno.dahai.account.LoginActivity;
import com.norteno.dahai.activity.GuideActivity;
import com.norteno.dahai.activity.MainActivity;
import com.norteno.dahai.database.UserDbManager;
import com.norteno.dahai.tools.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private Application app;

    @Before
    public void setUp() {
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Starts the splash, lets initboot answer and the 1.5 s pass, and returns the screen it opens. */
    private Intent route() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestServer.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstLaunchOpensTheGuide() {
        assertEquals(GuideActivity.class.getName(), route().getComponent().getClassName());
    }

    @Test
    public void laterLaunchOpensLoginWithoutUserAndMainWithOne() {
        // One counted launch is enough to pass the guide; the same test then signs in and routes
        // again, so each route builds a new splash.
        AppPreferences.incrementFirstLaunchCount(app);
        assertEquals(LoginActivity.class.getName(), route().getComponent().getClassName());

        TestServer.signIn(app, "13800000001", "secret1");
        assertEquals(MainActivity.class.getName(), route().getComponent().getClassName());
    }

    @Test
    public void theFreshProfileIsSavedAfterTheSplashCloses() {
        AppPreferences.incrementFirstLaunchCount(app);
        TestServer.signIn(app, "13800000031", "secret1");
        // The membership is changed on the server after sign-in, so the stored user differs from
        // what initboot returns.
        TestServer.start().setMembership("13800000031", 1, 30);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        TestServer.settle();
        // the 1.5 s pass task by task, and the system destroys the splash as soon as it finishes
        while (!splash.get().isFinishing()) {
            // Stops at the first task after which the splash is finishing, so nothing queued later
            // runs before the destroy below.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        splash.pause().stop().destroy();
        // The second settle waits for the save started around the destroy; reading before it could
        // still find the old status.
        TestServer.settle();
        assertEquals(2, UserDbManager.getInstance(app).getCurrentUser().getVipstatus());
    }

    @Test
    public void goneSessionClearsTheUserAndOpensLogin() {
        AppPreferences.incrementFirstLaunchCount(app);
        TestServer.signIn(app, "13800000002", "secret1");
        // Only the server forgets the session; the local user stays until the splash finds out, so
        // the assertNull below proves the splash cleared it.
        TestServer.signOut();
        assertEquals(LoginActivity.class.getName(), route().getComponent().getClassName());
        assertNull(UserDbManager.getInstance(app).getCurrentUser());
    }
}
