/*
 * Checks that the about row in account settings opens AboutUsActivity, and that this screen shows
 * its title and the version name 1.0.0. The test starts the test server and signs in before
 * building the settings screen. tearDown resets the stored user and cached preferences through
 * AppState.fresh, because those statics outlive the test.
 */
package com.norteno.dahai.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.norteno.dahai.R;
import com.norteno.dahai.TestServer;
import com.norteno.dahai.mine.AccountSettingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {

    @After
    public void tearDown() {
        AppState.fresh(RuntimeEnvironment.getApplication());
    }

    @Test
    public void accountSettingsOpenAboutUsWithTheVersionName() {
        TestServer.start();
        Application app = RuntimeEnvironment.getApplication();
        TestServer.signIn(app, "13800090001", "secret1");
        AccountSettingActivity settings = Robolectric.buildActivity(AccountSettingActivity.class).setup().get();
        settings.findViewById(R.id.ll_about_us).performClick();
        // The click only records the start, so the test builds AboutUsActivity from that recorded
        // Intent itself.
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(AboutUsActivity.class.getName(), next.getComponent().getClassName());

        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, next).setup().get();
        assertEquals("关于我们", ((TextView) about.findViewById(R.id.tv_top_title)).getText().toString());
        assertEquals("1.0.0", ((TextView) about.findViewById(R.id.tv_app_version)).getText().toString());
    }
}
