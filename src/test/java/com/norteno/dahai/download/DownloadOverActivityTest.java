/*
 * Drives the list of downloaded missions (rows in state 4097) through Robolectric against
 * TestServer. Each test downloads whole classes as a member, opens the list the way another screen
 * would, and taps rows through the Downloads helpers. It covers playing offline, withdrawn
 * missions being deleted, changed ones being downloaded again, a non-member's tap opening online,
 * rows appended while the list is open, and edit-mode deletion. tearDown stops the downloader and
 * resets the server, and setUp clears stored downloads, so each test starts from an empty list and
 * the server's default missions.
 */
package com.norteno.dahai.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.easefun.polyvsdk.PolyvDownloaderManager;
import com.easefun.polyvsdk.video.PolyvVideoView;
import com.norteno.dahai.R;
import com.norteno.dahai.TestServer;
import com.norteno.dahai.activity.VideoActivity;
import com.norteno.dahai.fragment.dialog.MissionDeleteDialog;
import com.norteno.dahai.fragment.dialog.NeedUpdateVideoDialog;
import com.norteno.dahai.fragment.dialog.NetworkErrorDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadOverActivityTest {
    private Application app;
    /**
     * Set by open and read by tap, so tap only works after open has run.
     */
    private RecyclerView grid;

    @Before
    public void setUp() throws Exception {
        app = Downloads.setUp();
    }

    @After
    public void tearDown() {
        PolyvDownloaderManager.stopAll();
        // Undoes server changes such as removeMission, changeVideo and memberships so they do not
        // leak into the next test.
        TestServer.start().reset();
    }

    /** Downloads the missions of these English classes as a member. */
    private void download(String mobile, int... classes) {
        TestServer.signIn(app, mobile, "secret1");
        TestServer.start().setMembership(mobile, 1, 30);
        for (int classTwo : classes) {
            // Counts the rows before each class, so the wait looks for exactly three more. Waiting
            // per class means each queueClass starts only after the previous class is done.
            int finished = Downloads.rows(app, 4097).size();
            Downloads.queueClass(app, classTwo, 1);
            assertTrue(TestServer.waitFor(() -> Downloads.rows(app, 4097).size() == finished + 3));
        }
    }

    /** Opens the English finished list as My Downloads does. */
    private DownloadOverActivity open() {
        Activity mine = Robolectric.buildActivity(Activity.class).setup().get();
        // Goes through startForSubject and the intent it starts, so the list reads the extras
        // startForSubject puts rather than ones built here.
        DownloadOverActivity.startForSubject(mine, 1, 4097);
        DownloadOverActivity screen = Robolectric.buildActivity(DownloadOverActivity.class,
                shadowOf(mine).getNextStartedActivity()).setup().get();
        TestServer.settle();
        // The view with this id may wrap the RecyclerView, so Downloads.list searches inside it.
        grid = Downloads.list(screen.findViewById(R.id.recyclerview));
        return screen;
    }

    private void tap(int position) {
        Downloads.clickInRow(grid, position, R.id.mission_item_layout);
        TestServer.settle();
    }

    @Test
    public void offlineATapPlaysTheLocalCopy() {
        download("13800090031", 111);
        DownloadOverActivity screen = open();
        assertEquals(3, grid.getAdapter().getItemCount());
        // -1 means no network to Downloads.network, so after the network-error dialog is confirmed
        // the tap must fall back to the local copy.
        Downloads.network(app, -1);
        tap(0);
        Downloads.positive(screen, NetworkErrorDialog.TAG);
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());

        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, play).setup().get();
        PolyvVideoView player = video.findViewById(R.id.video_view);
        assertTrue(TestServer.waitFor(player::isPlaying));
    }

    @Test
    public void onlineWithdrawnMissionsAreDeletedAndChangedOnesDownloadedAgain() {
        download("13800090032", 121);
        String oldVideo = Downloads.row(app, 109).getPolyvId();
        // Class 121 yields missions 107, 108 and 109 at positions 0 to 2. Withdrawing 108 and
        // changing 109's video set up the two cases the taps below hit.
        TestServer.start().removeMission(108);
        TestServer.start().changeVideo(109);
        DownloadOverActivity screen = open();

        tap(1);
        Downloads.positive(screen, MissionDeleteDialog.TAG);
        assertNull(Downloads.row(app, 108));
        assertEquals(2, grid.getAdapter().getItemCount());

        // With 108 deleted, 109 moves up to position 1, so the same position now hits the changed
        // mission.
        tap(1);
        Downloads.positive(screen, NeedUpdateVideoDialog.TAG);
        assertTrue(TestServer.waitFor(() -> Downloads.row(app, 109).getDownloadState() == 4097));
        // The stored polyv id differs only if the new video was actually downloaded.
        assertTrue(!oldVideo.equals(Downloads.row(app, 109).getPolyvId()));

        // Mission 107 is unchanged, so the tap opens it directly with its id as MissionIdExtra.
        tap(0);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(107, open.getIntExtra("MissionIdExtra", 0));
    }

    @Test
    public void aNonMemberGetsNoDetailsSoAChangedVideoOpensOnline() {
        download("13800090034", 121);
        // Signs in as a different account with no membership while the first account's downloads
        // stay stored. Without details the change to 109 goes unnoticed, so no update dialog
        // appears.
        TestServer.signIn(app, "13800090035", "secret1");
        TestServer.start().changeVideo(109);
        DownloadOverActivity screen = open();
        // Nothing was removed, so position 2 is still mission 109.
        tap(2);
        assertNull(screen.getSupportFragmentManager().findFragmentByTag(NeedUpdateVideoDialog.TAG));
        assertEquals(109, shadowOf(screen).getNextStartedActivity().getIntExtra("MissionIdExtra", 0));
    }

    @Test
    public void downloadsFinishingWhileTheListIsOpenAreInsertedAsItsLastRows() {
        download("13800090036", 111);
        open();
        final List<Integer> inserted = new ArrayList<>();
        grid.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart);
            }
        });
        Downloads.queueClass(app, 112, 1);
        // Class 112 adds three missions to the three already shown, making six rows.
        assertTrue(TestServer.waitFor(() -> grid.getAdapter().getItemCount() == 6));
        // Each finished download arrives as its own one-row insert at the end, positions 3, 4 and
        // 5, rather than as a full refresh or an insert at the top.
        assertEquals(Arrays.asList(3, 4, 5), inserted);
    }

    @Test
    public void editModeCountsSelectionsPastEightAndDeletesThem() {
        download("13800090033", 111, 112, 121);
        DownloadOverActivity screen = open();
        // The right toolbar button enters edit mode, where taps select rows instead of opening
        // them.
        screen.findViewById(R.id.btn_toolbar_right).performClick();
        tap(0);
        // Three classes give nine rows at positions 0 to 8. Position 8, the last row, needs the
        // scroll that clickInRow performs.
        tap(8);
        TextView delete = screen.findViewById(R.id.tv_delete);
        assertEquals(screen.getString(R.string.delete_num, 2), delete.getText().toString());

        delete.performClick();
        // DialogFragment.show commits asynchronously, so the main looper is idled before the
        // dialog can be found by tag.
        shadowOf(Looper.getMainLooper()).idle();
        Downloads.positive(screen, "deleteDialog");
        // Nine rows minus the two selected leave seven, both in the database and in the adapter.
        assertEquals(7, Downloads.rows(app, 4097).size());
        assertEquals(7, grid.getAdapter().getItemCount());
    }
}
