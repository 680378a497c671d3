/*
 * Collects the steps the download tests share: preparing the app and server, faking the network
 * and free space, reading stored download rows, and driving the app's own screens to queue a class
 * or sign in a visitor. queueClass and visitor go through the app's HTTP layer and activities
 * instead of writing the database, so the rows they create come from the app's own flow. Waiting
 * relies on TestServer.waitFor, and the other helpers assume setUp has already started the server
 * and bound the services.
 */
package com.norteno.dahai.download;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.easefun.polyvsdk.PolyvDownloaderManager;
import com.norteno.dahai.R;
import com.norteno.dahai.TestServer;
import com.norteno.dahai.database.DownloadDbManager;
import com.norteno.dahai.database.UserDbManager;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.httprequest.HttpRequestManager;
import com.norteno.dahai.httprequest.RequestTask;
import com.norteno.dahai.httprequest.callback.FinalTypeCaptureCallback;
import com.norteno.dahai.httprequest.callback.HttpResultCallback;
import com.norteno.dahai.model.HttpResult;
import com.norteno.dahai.model.db.UserBean;
import com.norteno.dahai.model.gson.DownloadVideoBean;
import com.norteno.dahai.model.gson.DownloadVideoResultBean;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.List;

/** Helpers of the download tests: the network the device is on, the stored rows, the inner list of a MissionRecyclerView. */
final class Downloads {
    private Downloads() {
    }

    /** Starts the server, binds the app's services and forgets downloads of earlier tests. */
    static Application setUp() throws Exception {
        TestServer.start();
        Application app = RuntimeEnvironment.getApplication();
        TestServer.bindServices(app);
        storage(1 << 18); // 1 GiB free
        // Stops the downloader before clearing the table, so no download from an earlier test is
        // still running when its rows are removed.
        PolyvDownloaderManager.stopAll();
        DownloadDbManager.getInstance(app).clear();
        return app;
    }

    /** The free space StatFs reports for the data partition (Robolectric reports none), in 4 KiB blocks of 4 GiB. */
    static void storage(int freeBlocks) {
        // The total is 1 << 20 blocks, which is 4 GiB at 4 KiB each. freeBlocks is passed as both
        // free and available, so storage(1) leaves 4 KiB and storage(1 << 18) leaves 1 GiB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, freeBlocks, freeBlocks);
    }

    /** Puts the device on Wi-Fi (TYPE_WIFI), mobile data (TYPE_MOBILE) or no network (-1) and broadcasts the change. */
    static void network(Context context, int type) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type sets no active network at all; any other type becomes a connected
        // NetworkInfo of that type.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        // The broadcast lets the app's connectivity receivers react as they would to a real
        // change; without it, only later reads of the manager would see the new network.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    static List<DownloadVideoBean> rows(Context context, int state) {
        // The state code is passed through as stored, for example 4097 or 4098 in the tests.
        return DownloadDbManager.getInstance(context).findByStatus(state);
    }

    static DownloadVideoBean row(Context context, int missionId) {
        // Mission ids are stored as strings, hence valueOf. The tests assertNull on this result
        // when no row has the mission.
        return DownloadDbManager.getInstance(context).findByMissionId(String.valueOf(missionId));
    }

    /** The RecyclerView inside a MissionRecyclerView (or the view itself). */
    static RecyclerView list(View view) {
        // A depth-first search that returns the first RecyclerView found, or null when the tree
        // holds none.
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = list(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the view with the given id inside the list row at an adapter position (the row itself for id 0). */
    static void clickInRow(View listView, int position, int id) {
        RecyclerView list = list(listView);
        // Scrolling first makes a view holder exist for a row that is off screen, and the wait
        // gives layout the chance to bind it.
        list.scrollToPosition(position);
        TestServer.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        (id == 0 ? row : row.findViewById(id)).performClick();
    }

    /** Presses the positive button of the dialog fragment with this tag. */
    static void positive(FragmentActivity activity, String tag) {
        // The fragment must already be added, so callers idle the main looper after a dialog is
        // shown.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        Dialog dialog = ((DialogFragment) fragment).getDialog();
        View button = dialog.findViewById(R.id.btn_positive);
        (button != null ? button : ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        // Runs work posted by the click before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Queues every mission of a class as the map's download row and the class screen do, on Wi-Fi. */
    static void queueClass(Context context, int classTwo, int subject) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        // map_id is built from the subject, so subject 1 gives 1-s0.
        params.put("map_id", subject + "-s0");
        params.put("class_two", classTwo);
        params.put("subject", subject);
        final List<ArrayList<DownloadVideoBean>> answer = new ArrayList<>();
        HttpRequestManager.post(ApiUrls.URL_DOWNLOAD_LIST, params, new HttpResultCallback<DownloadVideoResultBean>() {
            @Override
            public void onHttpResult(RequestTask task, DownloadVideoResultBean result) {
                answer.add(result.getList());
            }
        });
        // Blocks until the response arrives; answer then holds a single list, the class's
        // missions.
        TestServer.waitFor(() -> !answer.isEmpty());
        for (DownloadVideoBean bean : answer.get(0)) {
            bean.sync();
        }
        Activity map = Robolectric.buildActivity(Activity.class).setup().get();
        // Launching from a bare activity lets the intent that launch builds be captured and
        // replayed into the real screen.
        MissionDownloadActivity.launch(map, answer.get(0));
        MissionDownloadActivity screen = Robolectric.buildActivity(MissionDownloadActivity.class,
                shadowOf(map).getNextStartedActivity()).setup().get();
        // Wi-Fi is set before the start click, so the mobile-data prompt that the start otherwise
        // shows cannot interrupt queueing.
        network(context, ConnectivityManager.TYPE_WIFI);
        screen.findViewById(R.id.tv_check_all).performClick();
        screen.findViewById(R.id.tv_download_start).performClick();
    }

    /** Signs in as a visitor of this device through the app's HTTP layer and stores the user. */
    static UserBean visitor(Context context, String device) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        // Empty mobile and password together with a device id make this a visitor login.
        params.put("mobile", "");
        params.put("password", "");
        params.put("device", device);
        // An Object array is used because a generic array cannot be created; the cast below
        // recovers the type.
        final Object[] answer = new Object[1];
        HttpRequestManager.post(ApiUrls.URL_LOGIN, params, new FinalTypeCaptureCallback<HttpResult<UserBean>>() {
            @Override
            public void onSuccess(RequestTask task, HttpResult<UserBean> result) {
                answer[0] = result;
            }
        });
        TestServer.waitFor(() -> answer[0] != null);
        @SuppressWarnings("unchecked")
        UserBean user = ((HttpResult<UserBean>) answer[0]).getResult();
        // Saving makes this visitor the current user for the screens opened next.
        UserDbManager.getInstance(context).saveUser(user);
        return user;
    }
}
