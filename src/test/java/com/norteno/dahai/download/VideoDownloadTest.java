/*
 * Checks the video player's download button against the shared test server. Each test signs in a
 * user and opens VideoActivity on a mission the way the map screen does. It then finds the button
 * by walking the media controller's views, since the button has no id, and clicks it. It checks
 * the stored download row, the button's drawable and any toast. Setup reports a Wi-Fi connection,
 * and teardown stops every downloader so no transfer runs into the next test.
 */
package com.norteno.dahai.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.easefun.polyvsdk.PolyvDownloaderManager;
import com.norteno.dahai.R;
import com.norteno.dahai.TestServer;
import com.norteno.dahai.activity.VideoActivity;
import com.norteno.dahai.service.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoDownloadTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Downloads.setUp();
        // Every test runs with the connection type reported as Wi-Fi.
        Downloads.network(app, ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        PolyvDownloaderManager.stopAll();
    }

    /** Opens the player on a mission as the map does and waits for the mission to load. */
    private VideoActivity watch(int missionId) {
        // A bare Activity launches the player, so the intent it records can be replayed into a
        // real VideoActivity.
        Activity map = Robolectric.buildActivity(Activity.class).setup().get();
        VideoActivity.startMissionWithDownload(map, missionId, 1, 3, 0, 0);
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, shadowOf(map).getNextStartedActivity())
                .setup().get();
        // Lets the mission request answer arrive before the player is returned.
        TestServer.settle();
        return video;
    }

    /** The controller's download button (it has no id). */
    private static ImageButton downloadButton(View view) {
        if (view instanceof ImageButton) {
            return (ImageButton) view;
        }
        if (view instanceof ViewGroup) {
            // Children are searched last to first, depth first, so the last ImageButton in the
            // tree wins; the helper relies on the download button being that one and returns null
            // when the view holds no ImageButton.
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                ImageButton found = downloadButton(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static int icon(VideoActivity video) {
        // getCreatedFromResId reports which drawable resource was set on the button, which is how
        // the download state is read.
        return shadowOf(downloadButton(video.findViewById(R.id.player_media_controller)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void downloadButtonQueuesTheWatchedMissionAndShowsOnlyItsState() {
        TestServer.signIn(app, "13800090011", "secret1");
        TestServer.start().setMembership("13800090011", 1, 30);
        // A second player on mission 102 is opened first, so the test can show that the click on
        // mission 101 changes only that player's icon.
        VideoActivity other = watch(102);
        VideoActivity video = watch(101);
        downloadButton(video.findViewById(R.id.player_media_controller)).performClick();
        // The row is created asynchronously, so it is checked for null before its state is
        // compared with 4097.
        assertTrue(TestServer.waitFor(() -> Downloads.row(app, 101) != null && Downloads.row(app, 101).getDownloadState() == 4097));
        TestServer.settle();
        assertEquals(R.drawable.icon_download_over, icon(video));
        assertEquals(R.drawable.icon_download, icon(other));
    }

    @Test
    public void downloadQueuedBeforeTheServiceAnsweredTheMissionLoadStillFinishes() {
        TestServer.signIn(app, "13800090012", "secret1");
        TestServer.start().setMembership("13800090012", 1, 30);
        // the host connects the service only after the mission has arrived
        ComponentName component = new ComponentName(app, DownloadService.class);
        // Marks the service unbindable, so binding does not connect by itself and the test chooses
        // when the connection is answered.
        shadowOf(app).declareComponentUnbindable(component);
        VideoActivity video = watch(101);
        // The last bound connection is the one the player made while loading.
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(
                shadowOf(app).getBoundServiceConnections().size() - 1);
        // Hands a real DownloadService binder to the player only after the mission has loaded,
        // which is the order this test covers.
        connection.onServiceConnected(component, Robolectric.buildService(DownloadService.class).create().get()
                .onBind(new Intent(app, DownloadService.class)));

        downloadButton(video.findViewById(R.id.player_media_controller)).performClick();
        assertTrue(TestServer.waitFor(() -> Downloads.row(app, 101) != null && Downloads.row(app, 101).getDownloadState() == 4097));
    }

    @Test
    public void nonMemberSeesTheRefusalAndNothingIsQueued() {
        TestServer.signIn(app, "13800090013", "secret1");
        VideoActivity video = watch(101);
        downloadButton(video.findViewById(R.id.player_media_controller)).performClick();
        TestServer.settle();
        // The refusal message must be the most recent toast, and nothing may be stored for mission
        // 101.
        assertEquals("开通会员后可下载视频", ShadowToast.getTextOfLatestToast());
        assertNull(Downloads.row(app, 101));
        // The button keeps its plain download icon after the refusal.
        assertEquals(R.drawable.icon_download, icon(video));
    }
}
