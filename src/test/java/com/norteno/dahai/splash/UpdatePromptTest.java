/*
 * Publishes an app version on the test server and checks the dialog the splash shows for it. An
 * action-2 entry gives a dialog that can be dismissed, after which the splash goes on to the
 * guide. An action-1 entry hides cancel so only the download remains; that queues one download and
 * starts nothing. Entries for another action, or for a version that is not newer, don't replace
 * the newer prompt. Every test starts from a fresh app state, so a dismissed prompt ends at the
 * guide.
 */
package com.norteno.dahai.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.norteno.dahai.R;
import com.norteno.dahai.TestServer;
import com.norteno.dahai.activity.AppState;
import com.norteno.dahai.activity.GuideActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UpdatePromptTest {
    private Application app;
    private SplashActivity splash;

    @Before
    public void setUp() {
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        AppState.fresh(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Resets the server after each test so the versions added here don't reach later tests at
        // startup.
        TestServer.start().reset();
        AppState.fresh(app);
    }

    /** Publishes a version newer than the installed one, starts the splash and returns the update dialog. */
    private Dialog prompt(int action) {
        TestServer.start().addVersion(action, 99, "9.9.0", "修复了若干问题", TestServer.start().baseUrl() + "/app/dahai.apk");
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestServer.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("发现新版本 9.9.0", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("修复了若干问题", ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        return dialog;
    }

    @Test
    public void optionalUpdateCanBeSkipped() {
        Dialog dialog = prompt(2);
        // While the dialog is open the splash starts nothing; only cancel lets it move on.
        assertNull(shadowOf(splash).getNextStartedActivity());
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertEquals(GuideActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void entriesOfOtherActionsOrNotNewerLeaveTheDialogToTheNewerOne() {
        String apk = TestServer.start().baseUrl() + "/app/dahai.apk";
        // The 1.0.0 entry and the action-3 entry go in first; prompt's own title and message
        // checks then prove the dialog still belongs to the 9.9.0 action-2 entry.
        TestServer.start().addVersion(1, 1, "1.0.0", "当前版本", apk);
        TestServer.start().addVersion(3, 99, "9.9.0", "其他", apk);
        prompt(2);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void forcedUpdateOffersOnlyTheDownload() {
        Dialog dialog = prompt(1);
        // isShown also checks every parent, so this holds whether the button itself or one of its
        // parents is hidden.
        assertFalse(dialog.findViewById(R.id.btn_cancel).isShown());
        View update = dialog.findViewById(R.id.btn_positive);
        assertTrue(update.isShown());
        update.performClick();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The shadow counts requests handed to DownloadManager, so one click enqueues exactly one
        // download of the apk link.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
