/*
 * Tests the screen for choosing which missions of one class to download, reached from the download
 * icon at position 1 of the main map list. It covers a member queueing all of a class's missions,
 * and the dialogs shown instead to signed-in non-members and to visitors. It also covers the
 * checks before starting (network, free space, and a prompt on mobile data) and the screen closing
 * when launched without missions. Each test starts from Downloads.setUp and stops the downloader
 * afterwards.
 */
package com.norteno.dahai.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;
import android.widget.ImageView;

import com.easefun.polyvsdk.PolyvDownloaderManager;
import com.norteno.dahai.R;
import com.norteno.dahai.TestServer;
import com.norteno.dahai.activity.MainActivity;
import com.norteno.dahai.ui.widget.MissionAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MissionDownloadActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Downloads.setUp();
    }

    @After
    public void tearDown() {
        PolyvDownloaderManager.stopAll();
    }

    /** Taps the download row of the first class on the English map and returns the screen it opens. */
    private Intent tapClassDownload() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The map list fills from the server, so the wait is for at least two rows, letting
        // position 1 exist before clickInRow scrolls to it.
        TestServer.waitFor(() -> Downloads.list(main.findViewById(R.id.recycleview_map)).getAdapter().getItemCount() > 1);
        Downloads.clickInRow(main.findViewById(R.id.recycleview_map), 1, R.id.iv_download);
        TestServer.settle();
        // Returns the intent instead of building the screen, so callers can check its target or
        // build the screen from it.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void memberDownloadsTheSelectedMissionsOfAClass() {
        TestServer.signIn(app, "13800090001", "secret1");
        TestServer.start().setMembership("13800090001", 1, 30);
        Intent intent = tapClassDownload();
        assertEquals(MissionDownloadActivity.class.getName(), intent.getComponent().getClassName());

        MissionDownloadActivity screen = Robolectric.buildActivity(MissionDownloadActivity.class, intent).setup().get();
        // English missions wear the English cards, as on every other screen
        ImageView card = Downloads.list(screen.findViewById(R.id.recyclerview)).findViewHolderForAdapterPosition(1)
                .itemView.findViewById(R.id.iv_fore);
        // getCreatedFromResId gives the resource the drawable was loaded from, and that resource
        // must be one of MissionAdapter.ENGLISH_ICONS.
        assertTrue(Arrays.stream(MissionAdapter.ENGLISH_ICONS).anyMatch(id -> id == shadowOf(card.getDrawable()).getCreatedFromResId()));

        // Wi-Fi avoids the mobile-data prompt. Check all followed by start queues the class's
        // three missions, which end as three rows in state 4097.
        Downloads.network(app, ConnectivityManager.TYPE_WIFI);
        screen.findViewById(R.id.tv_check_all).performClick();
        screen.findViewById(R.id.tv_download_start).performClick();
        assertTrue(TestServer.waitFor(() -> Downloads.rows(app, 4097).size() == 3));
    }

    @Test
    public void visitorsAreAskedToLogInAndNonOrExpiredMembersToJoin() {
        TestServer.signIn(app, "13800090002", "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestServer.waitFor(() -> Downloads.list(main.findViewById(R.id.recycleview_map)).getAdapter().getItemCount() > 1);
        Downloads.clickInRow(main.findViewById(R.id.recycleview_map), 1, R.id.iv_download);
        TestServer.settle();
        // A signed-in account without membership gets the dialog tagged trialOverDialog instead of
        // the download screen.
        DialogFragment join = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("trialOverDialog");
        assertNotNull(join);

        // Dismissing removes the first dialog, so the second lookup can only find a dialog shown
        // by the next tap.
        join.dismiss();
        // The second tap repeats the check after setMembership has changed the account, and the
        // join dialog must still appear.
        TestServer.start().setMembership("13800090002", 1, 0);
        Downloads.clickInRow(main.findViewById(R.id.recycleview_map), 1, R.id.iv_download);
        TestServer.settle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("trialOverDialog"));

        // visitor stores a visitor as the current user, so the next tap must show the dialog
        // tagged visiorDialog instead.
        Downloads.visitor(app, "download-test-device");
        Downloads.clickInRow(main.findViewById(R.id.recycleview_map), 1, R.id.iv_download);
        TestServer.settle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("visiorDialog"));
    }

    @Test
    public void startNeedsNetworkAndSpaceAndAsksOnMobileData() {
        TestServer.signIn(app, "13800090003", "secret1");
        TestServer.start().setMembership("13800090003", 1, 30);
        MissionDownloadActivity screen = Robolectric.buildActivity(MissionDownloadActivity.class, tapClassDownload())
                .setup().get();
        // Id 0 makes clickInRow click the row itself, selecting the first mission, so the start
        // button counts 1.
        Downloads.clickInRow(screen.findViewById(R.id.recyclerview), 1, 0);
        TextView start = screen.findViewById(R.id.tv_download_start);
        assertEquals(screen.getString(R.string.download_start_num, 1), start.getText().toString());

        // With no network, the start shows the network-error toast.
        Downloads.network(app, -1);
        start.performClick();
        assertEquals(screen.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());

        Downloads.network(app, ConnectivityManager.TYPE_WIFI);
        // One free block, 4 KiB, is too little, so the start is refused with the memory-full toast
        // and no row is stored in state 4099.
        Downloads.storage(1);
        start.performClick();
        assertEquals(screen.getString(R.string.memory_is_full), ShadowToast.getTextOfLatestToast());
        assertTrue(Downloads.rows(app, 4099).isEmpty());

        Downloads.storage(1 << 18);
        Downloads.network(app, ConnectivityManager.TYPE_MOBILE);
        start.performClick();
        // The mobile-data dialog fragment is committed asynchronously, so the looper is idled
        // before positive looks it up.
        shadowOf(Looper.getMainLooper()).idle();
        Downloads.positive(screen, "mNetworkDialogFragment");
        assertTrue(TestServer.waitFor(() -> Downloads.row(app, 101) != null && Downloads.row(app, 101).getDownloadState() == 4097));
        // Only the first mission was selected, so mission 102 never gets a row.
        assertNull(Downloads.row(app, 102));
    }

    @Test
    public void startedWithoutMissionsTheScreenCloses() {
        // Built with no intent extras, the screen has no missions and is already finishing once
        // setup completes.
        assertTrue(Robolectric.buildActivity(MissionDownloadActivity.class).setup().get().isFinishing());
    }
}
