/*
 * Tests the list of downloads in progress, with TestServer slowing video responses so that
 * downloads stay in progress long enough to observe. Each test signs in as a member, queues the
 * three missions of class 111 and opens DownloadingActivity. Rows are checked by asking the
 * adapter for a freshly built view. It covers live progress, pause and resume per row and for all
 * rows, pausing on mobile data, edit-mode deletion, and saving a download that finishes after the
 * service is destroyed.
 */
package com.norteno.dahai.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.easefun.polyvsdk.PolyvDownloaderManager;
import com.norteno.dahai.R;
import com.norteno.dahai.TestServer;
import com.norteno.dahai.service.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadingActivityTest {
    private Application app;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        app = Downloads.setUp();
        // The slowdown keeps the three downloads in progress; tests set it back to 0 when they
        // need the downloads to finish.
        TestServer.start().slowVideos(3000);
    }

    @After
    public void tearDown() {
        // slowVideos is server state, so it is set back here to keep later tests from being
        // slowed.
        TestServer.start().slowVideos(0);
        PolyvDownloaderManager.stopAll();
    }

    /** Queues the three missions of a class as a member and opens the downloading list. */
    private DownloadingActivity open(String mobile) {
        TestServer.signIn(app, mobile, "secret1");
        TestServer.start().setMembership(mobile, 1, 30);
        Downloads.queueClass(app, 111, 1);
        DownloadingActivity screen = Robolectric.buildActivity(DownloadingActivity.class).setup().get();
        list = screen.findViewById(R.id.list_downloading);
        return screen;
    }

    /** The row at a list position as the list draws it now. */
    private View row(int position) {
        // Passing null as convertView builds a new row from the adapter's current data,
        // independent of whatever the ListView has on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private String state(int position) {
        return ((TextView) row(position).findViewById(R.id.tv_state)).getText().toString();
    }

    private void tap(int position) {
        // Outside edit mode, position 0 is the header holding the pause-all control, so mission
        // rows start at 1 and the third mission is at 3.
        list.performItemClick(row(position), position, 0);
    }

    @Test
    public void listShowsLiveProgressATapPausesOrResumesAndFinishedItemsLeave() {
        open("13800090021");
        assertTrue(TestServer.waitFor(() -> {
            // Waits until the first mission is part way, strictly between 0 and 100, which the
            // slowed server makes observable.
            int progress = ((ProgressBar) row(1).findViewById(R.id.progress_download)).getProgress();
            return progress > 0 && progress < 100;
        }));
        assertEquals("正在下载", state(1));

        tap(1);
        assertEquals("已暂停", state(1));
        // Mission 101 is the first of class 111, shown at position 1, and pausing it stores state
        // 4098.
        assertEquals(4098, Downloads.row(app, 101).getDownloadState());

        tap(1);
        // Resuming and then lifting the slowdown lets all three finish. Finished items leave this
        // list, so it ends up empty.
        TestServer.start().slowVideos(0);
        assertTrue(TestServer.waitFor(() -> list.getCount() == 0));
        assertEquals(3, Downloads.rows(app, 4097).size());
    }

    @Test
    public void headerPausesAndResumesAllAndLosingWifiPausesAll() {
        DownloadingActivity screen = open("13800090022");
        View header = row(0).findViewById(R.id.img_start_and_pause_all);
        header.performClick();
        // Pausing all stores state 4098 for all three missions, and position 3, the last mission,
        // shows the paused label.
        assertEquals(3, Downloads.rows(app, 4098).size());
        assertEquals("已暂停", state(3));

        header.performClick();
        assertEquals(0, Downloads.rows(app, 4098).size());
        assertEquals("正在下载", state(3));

        // Switching to mobile data broadcasts the change, and settle lets the app react.
        // Afterwards all three are paused and show the label for mobile data.
        Downloads.network(app, ConnectivityManager.TYPE_MOBILE);
        TestServer.settle();
        assertEquals(3, Downloads.rows(app, 4098).size());
        assertEquals("流量环境下已暂停", state(1));
    }

    @Test
    public void editModeDeletesTheSelectedDownloads() {
        DownloadingActivity screen = open("13800090023");
        screen.findViewById(R.id.btn_toolbar_right).performClick();
        // In edit mode no header is shown, so position 0 is already mission 101.
        tap(0);
        screen.findViewById(R.id.btn_cancel).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // This confirm is a platform AlertDialog, reached through ShadowAlertDialog rather than
        // through a fragment tag.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Downloads.row(app, 101));
        // Subtracting header views counts only mission rows, whether or not the header is back.
        assertEquals(2, list.getCount() - list.getHeaderViewsCount());

        // In edit mode the list has no header, so a long press on the first row deletes that row.
        screen.findViewById(R.id.btn_toolbar_right).performClick();
        list.getOnItemLongClickListener().onItemLongClick(list, row(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Downloads.row(app, 102));
        // Mission 103 remains, showing that the long press deleted only the row it was on.
        assertNotNull(Downloads.row(app, 103));
    }

    @Test
    public void aDownloadFinishingAfterTheServiceStoppedIsStillSaved() {
        open("13800090024");
        // A one-element array lets the anonymous connection hand the service back to the test.
        DownloadService[] service = new DownloadService[1];
        app.bindService(new Intent(app, DownloadService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = ((DownloadService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        // Idling the main looper delivers onServiceConnected, which fills service[0].
        shadowOf(Looper.getMainLooper()).idle();
        // The service is torn down directly while its three downloads are still slowed. Lifting
        // the slowdown then lets them finish, and all three must still reach state 4097.
        service[0].onDestroy();
        TestServer.start().slowVideos(0);
        assertTrue(TestServer.waitFor(() -> Downloads.rows(app, 4097).size() == 3));
    }
}
