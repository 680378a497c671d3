/*
 * Lets the user pick missions from a passed-in list and queue the picked ones with a bound
 * download service. onCreate reads the list, copies saved download states from the database onto
 * it, builds a two-column grid, and starts and binds the service. Only missions in state 0 can be
 * selected; selectedCount tracks them and drives the check-all label and the start button.
 * Starting checks the network first. Off Wi-Fi it asks for confirmation before joinDownloadList
 * marks the selection as state 4096 and hands it to the service, whose onItemUpdated callback
 * later moves matching missions to state 4097.
 */
package com.norteno.dahai.download;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.logging.util.Logger;
import com.easefun.polyvsdk.PolyvDownloaderErrorReason;
import com.norteno.dahai.R;
import com.norteno.dahai.activity.ToolbarActivity;
import com.norteno.dahai.analytics.Analytics;
import com.norteno.dahai.database.DownloadDbManager;
import com.norteno.dahai.database.UserDbManager;
import com.norteno.dahai.fragment.dialog.SimpleDialogFragment;
import com.norteno.dahai.model.LogFilter;
import com.norteno.dahai.model.gson.DownloadVideoBean;
import com.norteno.dahai.service.DownloadService;
import com.norteno.dahai.tools.NetworkUtils;
import com.norteno.dahai.tools.StorageInfo;
import com.norteno.dahai.ui.widget.BaseRecyclerViewAdapter;
import com.norteno.dahai.ui.widget.MissionItemDecoration;
import com.norteno.dahai.ui.widget.MissionRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MissionDownloadActivity extends ToolbarActivity implements View.OnClickListener {

    public static final String LOG_TAG = MissionDownloadActivity.class.getSimpleName();
    /**
     * Missions from the launching intent, also passed to the adapter and, once connected, to the
     * service; a null or empty list makes the page finish.
     */
    private ArrayList<DownloadVideoBean> downloadList;
    /**
     * Number of state-0 missions currently selected; toggleItemSelection, selectAll and
     * joinDownloadList keep it in step, and updateCheckAllLabel and updateStartButton read it.
     */
    private int selectedCount = 0;
    private TextView checkAllView;
    private TextView startDownloadView;
    private MissionDownloadAdapter adapter;
    private SimpleDialogFragment networkDialog;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; joinDownloadList skips
     * handing work to it while null.
     */
    private DownloadService downloadService;
    /**
     * Subject of the first mission, set in initToolbar and read only when building the analytics
     * event.
     */
    private int subject = 0;

    /**
     * loadMissions looks up saved states only for the first mission's subject, so the passed
     * missions are read as one subject.
     */
    public static void launch(Activity activity, ArrayList<DownloadVideoBean> videoBeans) {
        Intent intent = new Intent(activity, MissionDownloadActivity.class);
        // This key must match the one read back in loadMissions.
        intent.putParcelableArrayListExtra("extra_download_video_list", videoBeans);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_mission_download);
        // Order matters: the list must be loaded before the toolbar and adapter read it, and the
        // adapter must exist before service callbacks redraw rows through it.
        loadMissions();
        initToolbar();
        setupRecyclerView();
        bindDownloadService();
    }

    // Reads the passed missions and copies the download states stored in the database onto them.
    private void loadMissions() {
        downloadList = getIntent().getParcelableArrayListExtra("extra_download_video_list");
        if (null == downloadList || downloadList.isEmpty()) {
            // finish does not stop onCreate, so the remaining setup steps still run after this.
            exitPage();
            return;
        }
        int subject = downloadList.get(0).getSubject();
        // Saved rows for this subject; if there are none, the missions keep the states they
        // arrived with.
        List<DownloadVideoBean> items = DownloadDbManager.getInstance(this).findByType(subject);
        if (null == items || items.size() == 0) {
            return;
        }
        int missionSize = downloadList.size();
        // Matches each saved row to a passed mission by mission id and copies its state; for
        // example, a saved row with id 7 and state 4096 sets state 4096 on the passed mission with
        // id 7, and a row with no matching mission changes nothing.
        for (int i = 0; i < items.size(); i++) {
            DownloadVideoBean item = items.get(i);
            if (item == null) break;
            for (int j = 0; j < missionSize; j++) {
                DownloadVideoBean downloadVideo = downloadList.get(j);
                if (downloadVideo == null) return;
                if (downloadVideo.getMissionId() == item.getMissionId()) {
                    downloadVideo.setDownloadState(item.getDownloadState());
                    break;
                }
            }
        }
    }

    // Sets up the toolbar from the first mission; without missions the screen is already finishing.
    private void initToolbar() {
        DownloadVideoBean mission = null == downloadList || downloadList.isEmpty() ? null : downloadList.get(0);
        if (null != mission) {
            subject = mission.getSubject();
            setTitleText(mission.getClassTwo());
            setNavigationIcon(R.drawable.icon_back);
            setNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitPage();
                }
            });
        }
    }

    private void setupRecyclerView() {
        MissionRecyclerView recyclerView = (MissionRecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int itemType = adapter.getItemViewType(position);
                // The header view spans both columns.
                if (itemType == 4096) {
                    return 2;
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        // The adapter uses the same margin when sizing items, so the decoration and the computed
        // item width agree.
        int space = (int) this.getResources().getDimension(R.dimen.mission_item_margin);
        recyclerView.addItemDecoration(new MissionItemDecoration(2, space));

        // The span lookup above reads adapter, so the adapter must be assigned before the grid
        // first lays out.
        adapter = new MissionDownloadAdapter(this, downloadList, R.layout.mission_layout);
        View head = LayoutInflater.from(this).inflate(R.layout.layout_mission_download_headview, null);
        adapter.setHeaderView(head);
        adapter.setOnItemClickListener(new BaseRecyclerViewAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                DownloadVideoBean mission = adapter.getItem(position);
                toggleItemSelection(mission);
            }
        });
        recyclerView.setAdapter(adapter);
        checkAllView = (TextView) findViewById(R.id.tv_check_all);
        startDownloadView = (TextView) findViewById(R.id.tv_download_start);
        checkAllView.setOnClickListener(this);
        startDownloadView.setOnClickListener(this);
    }

    /**
     * Only state-0 missions toggle, and the count moves by one with the new selection; for
     * example, selecting a third mission takes selectedCount from 2 to 3 before the label and
     * button are refreshed. States 4096, 4098, 4099 and 4100 show a toast instead, and any other
     * state, including 4097, does nothing.
     */
    private void toggleItemSelection(DownloadVideoBean mission) {
        int state = mission.getDownloadState();
        switch (state) {
            case 0:
                mission.setSelect(!mission.isSelect());
                adapter.notifyDataSetChanged();
                if (mission.isSelect()) {
                    selectedCount += 1;
                } else {
                    selectedCount -= 1;
                }
                updateCheckAllLabel();
                updateStartButton();
                break;
            case 4096:
            case 4098:
            case 4099:
            case 4100:
                Toast.makeText(this, "该关卡已在下载列表中", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_check_all:
                // The label's current text decides the action: if it still reads the check-all
                // string every state-0 mission is selected, otherwise all are cleared.
                String checkAll = getString(R.string.check_all);
                String currentLabel = checkAllView.getText().toString();
                boolean isCheckAll = checkAll.equalsIgnoreCase(currentLabel);
                selectAll(isCheckAll);
                break;
            case R.id.tv_download_start:
                startDownloadFlow();
                break;
        }
    }

    /**
     * Queues every selected state-0 mission. The space check sums only those missions' file sizes;
     * for example, two selected missions of 100 and 250 bytes need 350 bytes free. If there is too
     * little space, a toast is shown and nothing changes.
     */
    private void joinDownloadList() {
        if (null == adapter || null == downloadList) {
            return;
        }
        long fileSizeTotal = 0;
        for (DownloadVideoBean item : downloadList) {
            fileSizeTotal += item.getDownloadState() == 0 && item.isSelect() ? item.getFileSize() : 0;
        }
        boolean memoryNotEnough = !StorageInfo.hasEnoughSpace(fileSizeTotal);
        if (memoryNotEnough) {
            Toast.makeText(this, R.string.memory_is_full, Toast.LENGTH_SHORT).show();
            return;
        }
        List<DownloadVideoBean> selectedList = new ArrayList<>();
        // Moving each queued mission to state 4096 and clearing its selection stops it from being
        // toggled again and makes the adapter draw the downloading icon.
        for (DownloadVideoBean mission : downloadList) {
            if (mission.getDownloadState() == 0 && mission.isSelect()) {
                mission.setDownloadState(4096);
                mission.setSelect(false);
                selectedList.add(mission);
            }
        }
        adapter.notifyDataSetChanged();
        // If the service is not bound yet, the missions are still marked and the count reset, but
        // nothing is tracked or sent to the service.
        if (downloadService != null) {
            trackDownloadStart(selectedList);
            downloadService.startDownloads(selectedList);
        }
        // Every selected mission was just queued, so the count returns to zero and the label goes
        // back to check-all.
        selectedCount = 0;
        updateStartButton();
        checkAllView.setText(R.string.check_all);
        Toast.makeText(this, R.string.already_join_download_list, Toast.LENGTH_SHORT).show();
    }

    /**
     * With no network it shows a toast and stops; on Wi-Fi it queues at once; on any other
     * connection it asks first through the dialog, whose confirm listener does the queuing.
     */
    private void startDownloadFlow() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
            return;
        }
        if (NetworkUtils.isWifiConnected(this)) {
            joinDownloadList();
        } else {
            showNetworkDialog();
        }
    }

    private void showNetworkDialog() {
        // While a dialog is still added, a repeated tap reuses it instead of showing a second one.
        if (networkDialog == null || !networkDialog.isAdded()) {
            networkDialog = SimpleDialogFragment.newInstanceWithListeners(getString(R.string.net_tips), getString(R.string.download_no_wifi_tip), confirmListener, cancelListener);
            networkDialog.show(getSupportFragmentManager(), "mNetworkDialogFragment");
        }
    }

    /**
     * Dismissing without queuing leaves the selection and count as they were.
     */
    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (null != dialog) {
                dialog.dismiss();
            }
        }
    };
    private DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (null != dialog) {
                dialog.dismiss();
            }
            joinDownloadList();
        }
    };

    /**
     * Sets or clears selection on every state-0 mission and counts them when selecting. If
     * selecting finds none, it returns before the label, count or button change, so the label
     * stays on check-all. Clearing resets selectedCount to 0 and the label to check-all.
     */
    private void selectAll(boolean checkAll) {
        if (null == checkAllView || null == adapter) {
            return;
        }
        List<DownloadVideoBean> missions = adapter.getItems();
        if (null == missions || missions.isEmpty()) {
            return;
        }
        int missionSize = missions.size();
        int count = 0;
        for (int i = 0; i < missionSize; i++) {
            DownloadVideoBean mission = missions.get(i);
            if (mission == null) {
                break;
            }
            if (mission.getDownloadState() == 0) {
                if (checkAll) {
                    count += 1;
                    mission.setSelect(true);
                } else {
                    mission.setSelect(false);
                }
            }
        }
        if (count == 0 && checkAll) {
            return;
        }
        checkAllView.setText(checkAll ? R.string.un_check_all : R.string.check_all);
        selectedCount = checkAll ? count : 0;
        adapter.notifyDataSetChanged();
        updateStartButton();
    }

    /**
     * Shows un-check-all only once every downloadable mission is selected; for example, 3 selected
     * out of 5 downloadable keeps the check-all label.
     */
    private void updateCheckAllLabel() {
        int downloadableCount = countDownloadable();
        if (selectedCount < downloadableCount) {
            checkAllView.setText(R.string.check_all);
        } else {
            checkAllView.setText(R.string.un_check_all);
        }
    }

    /**
     * Counts missions still in state 0, the only state that can be selected.
     */
    private int countDownloadable() {
        List<DownloadVideoBean> missions = adapter.getItems();
        int count = 0;
        int missionSize = missions.size();
        for (int i = 0; i < missionSize; i++) {
            DownloadVideoBean mission = missions.get(i);
            if (mission != null && mission.getDownloadState() == 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * The enabled text fills the download_start_num format string with the count, so that string
     * needs one integer placeholder.
     */
    private void updateStartButton() {
        if (selectedCount > 0) {
            startDownloadView.setEnabled(true);
            String text = getString(R.string.download_start_num);
            String display = String.format(text, selectedCount);
            startDownloadView.setText(display);
        } else {
            startDownloadView.setEnabled(false);
            startDownloadView.setText(R.string.download_start);
        }
    }

    private void exitPage() {
        finish();
    }

    /**
     * Starting the service before binding keeps it running after this screen unbinds in onDestroy.
     */
    private void bindDownloadService() {
        Intent intent = new Intent(this, DownloadService.class);
        startService(intent);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * On connect it registers the listener first and then passes the whole mission list to the
     * service.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.e(LOG_TAG, "连接上服务了 大哥");
            downloadService = ((DownloadService.LocalBinder) service).getService();
            if (null != downloadService && null != downloadListener) {
                downloadService.addDownloadListener(downloadListener);
                downloadService.addDownloads(downloadList);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.e(LOG_TAG, "断开服务了 大哥");
            downloadService = null;
        }
    };

    /**
     * Only onItemUpdated changes the screen; the other callbacks just log or do nothing.
     */
    DownloadCallback<DownloadVideoBean> downloadListener = new DownloadCallback<DownloadVideoBean>() {
        @Override
        public void onStateChanged(boolean isConnected, boolean isWifi) {
        }

        @Override
        public void onStart(@NonNull String polyvId) {
            Logger.e(LOG_TAG, "开始了：" + polyvId);
        }

        @Override
        public void onProgress(@NonNull String polyvId, long downloadedSize, long totalSize) {
        }

        @Override
        public void onPaused(@NonNull String polyvId) {
            Logger.e(LOG_TAG, "暂停了：" + polyvId);
        }

        @Override
        public void onItemUpdated(@NonNull DownloadVideoBean missionItem) {
            // Finds the first mission with the same id, sets it to state 4097 and redraws only
            // that row; for example, an update for mission id 7 stored at list index 2 passes
            // index 2 to updateItem.
            int count = downloadList.size();
            for (int i = 0; i < count; i++) {
                DownloadVideoBean item = downloadList.get(i);
                if (null != item && item.getMissionId() == missionItem.getMissionId()) {
                    item.setDownloadState(4097);
                    adapter.updateItem(i, item);
                    break;
                }
            }
        }

        @Override
        public void onError(@NonNull String polyvId, @NonNull PolyvDownloaderErrorReason error) {
            Logger.e(LOG_TAG, "下载失败了：" + polyvId);
        }
    };

    /**
     * Sends one analytics event for the whole batch, with the mission ids joined by commas (ids 3,
     * 5 and 9 give "3,5,9"), plus the current user id and the subject name.
     */
    private void trackDownloadStart(List<DownloadVideoBean> items) {
        if (null == items || items.isEmpty()) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        for (DownloadVideoBean item : items) {
            builder.append(item.getMissionId()).append(",");
        }
        int length = builder.length();
        if (length == 0) {
            return;
        }
        // Drop the trailing comma.
        String missionIds = builder.toString().substring(0, --length);
        HashMap<String, String> params = new HashMap<>();
        params.put("userID", String.valueOf(UserDbManager.getInstance(this).getCurrentUser().getUid()));
        params.put("missionID", missionIds);
        params.put("subjects", LogFilter.getSubjectNameById(subject));
        Analytics.recordEventWithParams(this, "dhvideo0092", params);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is removed before unbinding, and clearing the connection makes any later
        // pass here skip unbindService.
        if (null != downloadService && downloadListener != null) {
            downloadService.removeDownloadListener(downloadListener);
        }
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }
        downloadListener = null;
    }
}
