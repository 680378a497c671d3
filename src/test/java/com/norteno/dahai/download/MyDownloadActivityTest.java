/*
 * Drives the download list screen end to end against the shared test server. It signs a user in,
 * grants membership in two subjects and queues one class per subject. It then opens
 * MyDownloadActivity through its own start helper, as another screen would. Slowing the server's
 * video answers keeps the second subject's downloads in progress while the downloading row and
 * per-subject counts are checked. Releasing the delay then lets them end so the screen can move
 * them into their subject section.
 */
package com.norteno.dahai.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.easefun.polyvsdk.PolyvDownloaderManager;
import com.norteno.dahai.R;
import com.norteno.dahai.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyDownloadActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Downloads.setUp();
    }

    @After
    public void tearDown() {
        // Clears the delay before anything else, so a test that fails midway does not leave the
        // shared server slowed for the next test.
        TestServer.start().slowVideos(0);
        PolyvDownloaderManager.stopAll();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheUnfinishedStateAndTheFinishedCountPerSubject() {
        TestServer.signIn(app, "13800090041", "secret1");
        TestServer.start().setMembership("13800090041", 1, 30);
        TestServer.start().setMembership("13800090041", 2, 30);
        Downloads.queueClass(app, 111, 1);
        // The first class must have three rows in state 4097 before the server is slowed, so only
        // the second subject's downloads are left pending when the screen opens.
        assertTrue(TestServer.waitFor(() -> Downloads.rows(app, 4097).size() == 3));
        // Slows the server's video answers so the class queued next is still downloading when the
        // screen is built.
        TestServer.start().slowVideos(3000);
        Downloads.queueClass(app, 211, 2);

        Activity mine = Robolectric.buildActivity(Activity.class).setup().get();
        MyDownloadActivity.start(mine);
        // The screen is built from the intent that start recorded on the bare host activity, so
        // the real launch extras are used.
        MyDownloadActivity screen = Robolectric.buildActivity(MyDownloadActivity.class,
                shadowOf(mine).getNextStartedActivity()).setup().get();
        assertEquals(screen.getString(R.string.downloading), text(screen, R.id.tv_downloading));
        // Three unfinished downloads are counted, and the three rows of subject 1 appear under the
        // English count while the Chinese row stays hidden.
        assertEquals(screen.getString(R.string.num_string, 3), text(screen, R.id.tv_downloading_num));
        assertEquals(screen.getString(R.string.num_string, 3), text(screen, R.id.tv_englisth_num));
        assertEquals(View.GONE, screen.findViewById(R.id.rl_chinese).getVisibility());

        TestServer.start().slowVideos(0);
        // Removing the delay lets the pending downloads finish; waitFor polls until the
        // downloading section is hidden, after which the subject 2 rows show under the Chinese
        // count.
        assertTrue(TestServer.waitFor(() -> screen.findViewById(R.id.ll_downloading).getVisibility() == View.GONE));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_chinese).getVisibility());
        assertEquals(screen.getString(R.string.num_string, 3), text(screen, R.id.tv_chinese_num));
    }
}
