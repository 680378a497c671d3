/*
 * Lists one subject's finished downloads in a two-column grid and lets the user open, re-download
 * or delete them. onCreate loads finished and pending rows from DownloadDbManager, requests
 * current mission details from the server, builds the adapter and binds DownloadService, which
 * then gets the pending rows and reports newly finished items. A tap compares the item with the
 * server details: absent means deleted, another polyvId means re-download, otherwise the video
 * opens online, or offline after a dialog. Edit mode turns taps into selection for batch delete;
 * onDestroy cancels the request, dismisses dialogs and unbinds.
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
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.GridLayoutManager;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.logging.util.Logger;
import com.norteno.dahai.R;
import com.norteno.dahai.activity.ToolbarActivity;
import com.norteno.dahai.activity.VideoActivity;
import com.norteno.dahai.analytics.Analytics;
import com.norteno.dahai.database.DownloadDbManager;
import com.norteno.dahai.database.UserDbManager;
import com.norteno.dahai.fragment.dialog.BaseDialogFragment;
import com.norteno.dahai.fragment.dialog.MissionDeleteDialog;
import com.norteno.dahai.fragment.dialog.NeedUpdateVideoDialog;
import com.norteno.dahai.fragment.dialog.NetworkErrorDialog;
import com.norteno.dahai.fragment.dialog.SimpleDialogFragment;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.httprequest.HttpRequestManager;
import com.norteno.dahai.httprequest.RequestTask;
import com.norteno.dahai.httprequest.callback.HttpResultCallback;
import com.norteno.dahai.model.LogFilter;
import com.norteno.dahai.model.gson.DownloadVideoBean;
import com.norteno.dahai.model.gson.DownloadVideoResultBean;
import com.norteno.dahai.service.DownloadService;
import com.norteno.dahai.tools.NetworkUtils;
import com.norteno.dahai.ui.widget.MissionItemDecoration;
import com.norteno.dahai.ui.widget.MissionRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 描述：下载结束界面
 */

public class DownloadOverActivity extends ToolbarActivity implements View.OnClickListener {

    public static final String TAG = DownloadOverActivity.class.getSimpleName();

    /**
     * Read by onNewIntent to update one mission's level; the subject travels under the separate
     * literal key EXTRA_SUBJECT, which every subject lookup here uses.
     */
    private static final String EXTRA_MISSION_ID = "MissionIdExtra";
    private static final String EXTRA_MISSION_LEVEL = "MissionLevelExtra";

    /**
     * 课题列表适配器
     */
    private DownloadOverAdapter adapter;

    /**
     * Rows with status 4097 for the intent's subject, given to the adapter as its initial data.
     */
    private List<DownloadVideoBean> finishedMissions;

    /**
     * Rows with status 4096 for any subject, handed to the service through addDownloads once it is
     * bound.
     */
    private List<DownloadVideoBean> pendingMissions;

    private DownloadService downloadService;

    private RequestTask detailRequest;

    /**
     * 服务端返回的关卡的详情数据
     */
    private SparseArray<DownloadVideoBean> missionDetails;

    /**
     * 选中的关卡
     */
    private SparseArray<DownloadVideoBean> selectedMissions;

    /**
     * 编辑模式，默认否
     */
    private boolean editMode = false;

    private LinearLayout bottomLayout;
    private View bottomDivider;

    private TextView checkAllButton;

    private TextView deleteButton;

    /**
     * 无网络提示对话框
     */
    private NetworkErrorDialog networkErrorDialog;

    /**
     * 关卡需要升级对话框
     */
    private NeedUpdateVideoDialog needUpdateDialog;

    /**
     * 关卡被删除对话框
     */
    private MissionDeleteDialog missionDeleteDialog;

    private SimpleDialogFragment noWifiDialog;

    /**
     * 服务链接，监听以操作下载服务
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Logger.e(TAG, "连接上服务了 大哥");
            downloadService = ((DownloadService.LocalBinder) iBinder).getService();
            if (downloadService != null && downloadListener != null) {
                downloadService.addStateListener(downloadListener);
                downloadService.addDownloads(pendingMissions);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Logger.e(TAG, "断开服务了 大哥");
            downloadService = null;
        }
    };

    /**
     * A finished item joins the grid only when its subject equals the subject extra, read from the
     * intent on each call with 0 as the default.
     */
    DownloadRefreshListener<DownloadVideoBean> downloadListener = new DownloadRefreshListener<DownloadVideoBean>() {
        @Override
        public void onStateChanged(boolean isConnected, boolean isWifi) {

        }

        @Override
        public void onItemChanged(@NonNull DownloadVideoBean downloadVideoBean) {
            int downloadSubject = downloadVideoBean.getSubject();
            int finishSubject = getIntent().getIntExtra("EXTRA_SUBJECT", 0);
            if (downloadSubject == finishSubject){
                adapter.addItemAnimated(downloadVideoBean, true);
            }
        }
    };

    /**
     * Carries no subject extra, so loadMissions and initToolbar fall back to subject 0.
     */
    public static void start(Activity activity, String missionId, int missionLevel) {
        Intent intent = new Intent(activity, DownloadOverActivity.class);
        intent.putExtra(EXTRA_MISSION_ID, missionId);
        intent.putExtra(EXTRA_MISSION_LEVEL, missionLevel);
        activity.startActivity(intent);
    }

    /**
     * Started for a result; every exit goes through finishWithResult, which sets RESULT_OK.
     */
    public static void startForSubject(Activity activity, int subject, int requestCode){
        Intent intent = new Intent(activity, DownloadOverActivity.class);
        intent.putExtra("EXTRA_SUBJECT", subject);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A relaunch with mission extras updates that one mission's level in place; without
        // EXTRA_MISSION_ID updateMissionLevel returns at once.
        updateMissionLevel(intent.getStringExtra(EXTRA_MISSION_ID), intent.getIntExtra(EXTRA_MISSION_LEVEL, 0));
    }

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.layout_download_over);
        // loadMissions runs before initViews because the adapter is built from finishedMissions.
        loadMissions();
        initToolbar();
        initViews();
        startDownloadService();
    }

    private void loadMissions() {
        missionDetails = new SparseArray<>();
        selectedMissions = new SparseArray<>();

        final int subjectId = getIntent().getIntExtra("EXTRA_SUBJECT", 0);

        finishedMissions = DownloadDbManager.getInstance(this).findByStatusAndType(4097, subjectId);

        pendingMissions = DownloadDbManager.getInstance(this).findByStatus(4096);

        // A null result closes the screen before any detail request is sent.
        if (finishedMissions == null) {
            finishWithResult();
            return;
        }

        fetchMissionDetails();
    }

    private void initToolbar() {

        final int subjectId = getIntent().getIntExtra("EXTRA_SUBJECT", 0);
        final String subjectName = LogFilter.getSubjectNameById(subjectId);

        setTitleText(subjectName);
        setNavigationIcon(R.drawable.icon_back);
        setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithResult();
            }
        });
        setRightTextResource(R.string.edit);
        setRightTextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleEditMode();
            }
        });
    }

    private void initViews() {
        MissionRecyclerView recyclerView = (MissionRecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);

        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Two spans per row: items whose view type is 4096 take both columns, all others
                // take one.
                return adapter.getItemViewType(position) == 4096 ? 2 : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        int spacing = (int) getResources().getDimension(R.dimen.mission_item_margin);
        recyclerView.addItemDecoration(new MissionItemDecoration(2, spacing));
        adapter = new DownloadOverAdapter(this, finishedMissions, R.layout.mission_layout);
        // Starts non-selectable; toggleEditMode switches this together with editMode.
        adapter.setSelectable(false);
        adapter.setItemClickListener(new DownloadOverAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int pos, DownloadVideoBean mission) {
                DownloadOverActivity.this.onItemClick(pos, mission);
            }
        });
        recyclerView.setAdapter(adapter);

        bottomLayout = (LinearLayout) findViewById(R.id.ll_bottom);
        bottomDivider = findViewById(R.id.view_bottom);
        checkAllButton = (TextView) findViewById(R.id.tv_check_all);
        deleteButton = (TextView) findViewById(R.id.tv_delete);

        checkAllButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    private void startDownloadService() {
        Intent serviceIntent = new Intent(this, DownloadService.class);
        // Started as well as bound, so by Android's service rules it keeps running after onDestroy
        // unbinds.
        startService(serviceIntent);
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * 关卡Item点击事件处理
     *
     * @param pos     点击的位置
     * @param mission 点击的Item关卡
     */
    private void onItemClick(int pos, DownloadVideoBean mission) {
        if (adapter == null || mission == null || pos < 0) {
            return;
        }

        if (editMode) {
            // In edit mode a tap only flips selection: the position is put into or removed from
            // selectedMissions, then both bottom buttons and the grid are refreshed.
            mission.setSelect(!mission.isSelect());
            if (mission.isSelect()) {
                selectedMissions.put(pos, mission);
            } else {
                selectedMissions.remove(pos);
            }
            updateCheckAllButton();
            updateDeleteButton();
            adapter.notifyDataSetChanged();

        } else {

            // 关卡详情数据和关卡都存在
            if (missionDetails != null && missionDetails.size() != 0) {
                DownloadVideoBean detail = missionDetails.get(mission.getMissionId());
                // 已删除的关卡
                if (detail == null) {
                    showMissionDeletedDialog(mission);
                    return;
                }
                // 需要更新下载关卡
                if (!mission.getPolyvId().equalsIgnoreCase(detail.getPolyvId())) {
                    showNeedUpdateDialog(detail, mission);
                    return;
                }
                // 可以正常打开的关卡 ，继续后面的打开
            }

            // 有网络时在线打开，无网络弹出提示
            if (NetworkUtils.isNetworkConnected(this)) {
                openVideo(0, mission);
            } else {
                showNetworkErrorDialog(mission);
            }

        }
    }

     /**
      * type 0 opens the mission online by id and subject, type 1 plays the local file by polyvId;
      * the click is logged as online only for type 0.
      */
     private void openVideo(int type, DownloadVideoBean bean){

         if (type == 0){
             VideoActivity.startMissionWithOptions(this, bean.getMissionId(), bean.getSubject(), false, false);
         }else if (type == 1) {
             VideoActivity.startOffline(this, bean.getPolyvId());
         }

         logMissionClick(bean, type == 0);
     }

    /**
     * 从服务器获取的关卡详情数据，和本地存储的数据比较，以验证是否有更新
     */
    private void fetchMissionDetails() {
        // Builds a comma-separated id list, e.g. ids 12, 15 and 20 give "12,15,20"; each item's
        // select flag is also reset here.
        StringBuilder missionIds = new StringBuilder();
        for (int i = 0; i < finishedMissions.size(); i++) {
            DownloadVideoBean mission = finishedMissions.get(i);
            if (mission != null) {
                mission.setSelect(false);
                if (i == 0) {
                    missionIds.append(mission.getMissionId());
                } else {
                    missionIds.append(",").append(mission.getMissionId());
                }
            }
        }

        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("missionIds", missionIds.toString());

        // The handle is kept so onDestroy can cancel it; a null result or empty list leaves
        // missionDetails empty, which turns off the checks in onItemClick.
        detailRequest = HttpRequestManager.post(ApiUrls.URL_DOWNLOAD_DETAIL, params, new HttpResultCallback<DownloadVideoResultBean>() {
            @Override
            public void onHttpResult(RequestTask task, @Nullable DownloadVideoResultBean result) {
                if (result == null) return;
                ArrayList<DownloadVideoBean> data = result.getList();
                if (data != null && !data.isEmpty()) {
                    for (DownloadVideoBean item : data) {
                        if(item != null) {
                            missionDetails.put(item.getMissionId(), item);
                        }
                    }

                   // Server level and progress are written into the shown items, then redrawn.
                   List<DownloadVideoBean> videoBeans = adapter.getItems();

                    if(videoBeans != null && !videoBeans.isEmpty()) {
                        for (DownloadVideoBean item : videoBeans) {
                            // Items the server no longer returns keep their stored level, and
                            // onItemClick later treats them as deleted.
                            DownloadVideoBean bean = missionDetails.get(item.getMissionId());
                            if (bean != null) {
                                item.setLevel(bean.getLevel());
                                item.setDoing(bean.getDoing());
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }

                }
            }
        });
    }

    /**
     * 更新关卡等级
     *
     * @param missionId    关卡ID
     * @param missionLevel 关卡最新等级
     */
    private void updateMissionLevel(@Nullable String missionId, int missionLevel) {
        if (missionId == null || adapter == null) {
            return;
        }

        List<DownloadVideoBean> missions = adapter.getItems();
        if (missions != null && !missions.isEmpty()) {
            for (DownloadVideoBean mission : missions) {
                // Ids are compared as text because the extra is a String; only the first match
                // gets the new level and doing set to 1, and is saved to the database and redrawn.
                if (missionId.equalsIgnoreCase(String.valueOf(mission.getMissionId()))) {
                    mission.setLevel(missionLevel);
                    mission.setDoing(1);
                    DownloadDbManager.getInstance(this).saveDownload(mission);
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
        super.onBackPressed();
    }

    /**
     * 设置返回结果并关闭界面
     */
    private void finishWithResult() {
        // Every exit path sets RESULT_OK, including the back key and the navigation icon.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * 切换编辑状态
     */
    private void toggleEditMode() {
        if (adapter == null) {
            return;
        }

        // Leaving edit mode clears each item's select flag and the map, so the next session starts
        // empty; entering clears the map and resets both button labels.
        if (editMode) {
            bottomLayout.setVisibility(View.GONE);
            bottomDivider.setVisibility(View.GONE);
            editMode = false;
            setRightTextResource(R.string.edit);

            List<DownloadVideoBean> items = adapter.getItems();
            for (int i = 0; i < items.size(); i++) {
                items.get(i).setSelect(false);
            }
            selectedMissions.clear();
        } else {
            bottomLayout.setVisibility(View.VISIBLE);
            bottomDivider.setVisibility(View.VISIBLE);
            editMode = true;
            selectedMissions.clear(); // 关卡编辑模式，删除以前的选中
            updateCheckAllButton();
            updateDeleteButton();
            setRightTextResource(R.string.cancel);
        }
        // The adapter's selectable flag follows editMode on both paths, and the redraw shows or
        // hides the check marks.
        adapter.setSelectable(editMode);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_check_all:
                // The button's current label picks the action: while it reads check_all the tap
                // selects every item, otherwise it clears them all.
                selectAll(getString(R.string.check_all).equalsIgnoreCase(checkAllButton.getText().toString()));
                break;
            case R.id.tv_delete:
                showDeleteConfirm();
                break;
        }
    }

    /**
     * 删除确认对话框
     */
    private void showDeleteConfirm() {

        // Has no title; confirming runs deleteSelected through deleteConfirmListener, and
        // cancelling only dismisses.
        SimpleDialogFragment fragment = SimpleDialogFragment.newInstanceWithListeners(
                null,
                getResources().getString(R.string.delete_mission),
                deleteConfirmListener,
                dismissClickListener);

        fragment.show(getSupportFragmentManager(), "deleteDialog");
    }

    /**
     * 无网络下点击关卡时显示的网络错误对话框，确认后离线打开
     *
     * @param data 点击的关卡数据
     */
    private void showNetworkErrorDialog(final DownloadVideoBean data) {
        // A new dialog is built only when none is attached, so a double tap does not stack two
        // copies; confirming opens the downloaded video of the tapped mission.
        if (networkErrorDialog == null || !networkErrorDialog.isAdded()) {
            networkErrorDialog = NetworkErrorDialog.newInstance("请连接网络！\n 做题时，需要消耗少量流量哦～");
            networkErrorDialog.setOnButtonClickListener(new BaseDialogFragment.OnButtonClickListener() {
                @Override
                public void onPositiveClick(View view) {
                    networkErrorDialog.dismiss();
                    openVideo(1, data);
                }

                @Override
                public void onCancelClick(View view) {
                    networkErrorDialog.dismiss();
                }
            });
            networkErrorDialog.show(getSupportFragmentManager(), NetworkErrorDialog.TAG);
        }
    }

    /**
     * 点击关卡检查到有更新时，显示的更新对话框
     *
     * @param serverMission 服务器返回的关卡数据
     * @param localMission  本地的关卡数据
     */
    private void showNeedUpdateDialog(final DownloadVideoBean serverMission, final DownloadVideoBean localMission) {
        // Same guard as the network dialog; confirming leads to the network check and then, if
        // allowed, to replacing the download.
        if (needUpdateDialog == null || !needUpdateDialog.isAdded()) {
            needUpdateDialog = NeedUpdateVideoDialog.newInstance("温馨提示 \n 关卡内容已更新，请重新下载～");
            needUpdateDialog.setOnButtonClickListener(new BaseDialogFragment.OnButtonClickListener() {
                @Override
                public void onPositiveClick(View view) {
                    needUpdateDialog.dismiss();
                    // The local mission goes first and the server copy second, matching the
                    // parameter order of checkNetworkForUpdate.
                    checkNetworkForUpdate(localMission, serverMission);
                }

                @Override
                public void onCancelClick(View view) {
                    needUpdateDialog.dismiss();
                }
            });
            needUpdateDialog.show(getSupportFragmentManager(), NeedUpdateVideoDialog.TAG);
        }
    }

    /**
     * 点击一个已被删除的关卡时，弹出的关卡已删除对话框
     *
     * @param invalidMission 无效的即可删除的关卡
     */
    private void showMissionDeletedDialog(final DownloadVideoBean invalidMission) {
        // Confirming removes the item from the grid and, when the service is bound, deletes its
        // download; without the service only the grid changes.
        if (missionDeleteDialog == null || !missionDeleteDialog.isAdded()) {
            missionDeleteDialog = MissionDeleteDialog.newInstance("温馨提示 \n 关卡内容已删除，无法打开～");
            missionDeleteDialog.setOnButtonClickListener(new BaseDialogFragment.OnButtonClickListener() {
                @Override
                public void onPositiveClick(View view) {
                    missionDeleteDialog.dismiss();
                    adapter.removeItem(invalidMission);
                    if (downloadService != null) {
                        downloadService.deleteDownload(invalidMission);
                    }
                }

                @Override
                public void onCancelClick(View view) {
                    missionDeleteDialog.dismiss();
                }
            });
           missionDeleteDialog.show(getSupportFragmentManager(), MissionDeleteDialog.TAG);
        }
    }

    /**
     * 更新时，检测网络，
     *
     * @param localMission  本地，需要删除的老的数据
     * @param serverMission 新的下载数据
     */
    private void checkNetworkForUpdate(final DownloadVideoBean localMission, final DownloadVideoBean serverMission) {
        // Wi-Fi replaces the download at once, mobile data asks first through showNoWifiDialog,
        // and no connection only shows a toast.
        if(NetworkUtils.isNetworkConnected(this)) {
            if (NetworkUtils.isWifiConnected(this)) {
                replaceDownloadTask(localMission, serverMission);
            } else {
                showNoWifiDialog(localMission, serverMission);
            }
        }else{
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 更新时，显示非WIFI环境下的网络提示对话框
     *
     * @param localMission  本地，需要删除的老的数据
     * @param serverMission 新的下载数据
     */
    private void showNoWifiDialog(final DownloadVideoBean localMission, final DownloadVideoBean serverMission) {
        if (noWifiDialog == null || !noWifiDialog.isAdded()) {
            noWifiDialog = SimpleDialogFragment.newInstanceWithListeners(
                    getString(R.string.net_tips),
                    getString(R.string.download_no_wifi_tip),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            replaceDownloadTask(localMission, serverMission);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    });
            noWifiDialog.show(getSupportFragmentManager(), "mNetworkDialogFragment");
        }
    }

    /**
     * 使用新的下载关卡数据，替换PolyId不同的本地关卡数据
     *
     * @param localMission  本地，需要删除的老的数据
     * @param serverMission 新的下载数据
     *             <p/>
     *             关卡Id不变，更新polyvId后重新下载，并删除掉老的关卡数据。
     */
    private void replaceDownloadTask(DownloadVideoBean localMission, DownloadVideoBean serverMission) {
        // Keeps the same bean and mission id: the old download is deleted, the bean takes the
        // server polyvId, and it is queued, started and taken out of this grid; without a bound
        // service nothing happens, not even the toast.
        if (downloadService != null && adapter != null) {
            downloadService.deleteDownload(localMission);
            localMission.setPolyvId(serverMission.getPolyvId());
            downloadService.addDownload(localMission);
            downloadService.startDownload(localMission);
            adapter.removeItem(localMission);

            Toast.makeText(downloadService, R.string.already_join_download_list, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 全选或者全不选
     */
    private void selectAll(boolean isAll) {
        if (adapter == null || checkAllButton == null) {
            return;
        }

        List<DownloadVideoBean> adapterMissions = adapter.getItems();

        if (adapterMissions.size() == 0) {
            return;
        }
        // Selection is keyed by index, e.g. three items give keys 0, 1 and 2; select-all puts each
        // key, clear-all removes each, then the labels follow the new count.
        for (int i = 0; i < adapterMissions.size(); i++) {
            DownloadVideoBean mission = adapterMissions.get(i);
            mission.setSelect(isAll);
            if (isAll) {
                selectedMissions.put(i, mission);
            } else {
                selectedMissions.remove(i);
            }
        }

        updateCheckAllButton();
        updateDeleteButton();
        adapter.notifyDataSetChanged();
    }

    /**
     * 删除选中的关卡
     */
    private void deleteSelected() {
        if (adapter == null) return;

        deleteButton.setEnabled(false);
        deleteButton.setText(R.string.delete);

        checkAllButton.setText(R.string.check_all);

        List<DownloadVideoBean> missions = adapter.getItems();

        List<DownloadVideoBean> deleteMissions = new ArrayList<>();

        // Walks from the end so that removing index i does not shift indices still to be visited,
        // e.g. with items 0 to 4 and 1 and 3 selected, 3 goes first, then 1.
        for (int i = missions.size() - 1; i >= 0; i--) {
            DownloadVideoBean mission = missions.get(i);
            if (mission.isSelect()) {
                deleteMissions.add(mission);
                adapter.removeItemAtAnimated(i, true);
            }
        }

        // The collected missions go to the service in one batch; without a bound service only the
        // grid changes.
        if (downloadService != null) {
            downloadService.deleteDownloads(deleteMissions);
        }

        this.selectedMissions.clear();

        // Once the list is empty the right toolbar text and bottom bar are hidden and editMode is
        // set to false.
        if (adapter.getDataSize() == 0) {
            hideRightText();
            bottomLayout.setVisibility(View.GONE);
            bottomDivider.setVisibility(View.GONE);
            editMode = false;
        }
    }

    /**
     * 删除按钮的文字状态和可用状态，需要根据选中的个数决定
     */
    private void updateDeleteButton() {
        int count = selectedMissions.size();
        if (count == 0) {
            deleteButton.setEnabled(false);
            deleteButton.setText(R.string.delete);
        } else {
            deleteButton.setEnabled(true);
            String text = getString(R.string.delete_num);
            // delete_num is a format string filled with the count, so the label shows how many
            // items are selected.
            deleteButton.setText(String.format(text, count));
        }
    }

    /**
     * 全选按钮的文字状态，需要根据选中的个数和可以选中的总个数进行作比较来决定
     */
    private void updateCheckAllButton() {
        int totalCount = adapter.getDataSize();
        // The label switches to un_check_all when the selection count equals the item count; with
        // no items and no selection both counts are 0, so it also reads un_check_all.
        if (selectedMissions.size() == totalCount) {
            checkAllButton.setText(R.string.un_check_all);
        } else {
            checkAllButton.setText(R.string.check_all);
        }
    }

    /**
     * 关闭对话框
     */
    DialogInterface.OnClickListener dismissClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    };

    /**
     * 确认后删除选中的关卡
     */
    DialogInterface.OnClickListener deleteConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (dialog != null) {
                dialog.dismiss();
                deleteSelected();
            }
        }
    };

    /**
     * 记录学生点击关卡行为
     *
     * @param missionBean 下载的关卡
     */
    private void logMissionClick(DownloadVideoBean missionBean, boolean isNetwork) {
        HashMap<String, String> map = new HashMap<>();
        // The current user is read from the user database on each click, and the network flag
        // tells online from offline opening.
        map.put("userID", String.valueOf(UserDbManager.getInstance(this).getCurrentUser().getUid()));
        map.put("missionID", String.valueOf(missionBean.getMissionId()));
        map.put("subjects", LogFilter.getSubjectNameById(missionBean.getSubject()));
        map.put("network", isNetwork ? "有网进入" : "无网进入");

        Analytics.recordEventWithParams(this, "dhvideo0094", map);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The detail request is cancelled here, before missionDetails, which its callback writes
        // into, is set to null.
        if (detailRequest != null) {
            detailRequest.cancel();
            detailRequest = null;
        }

        if(missionDetails != null){
            missionDetails.clear();
            missionDetails = null;
        }

        if(selectedMissions != null){
            selectedMissions.clear();
            selectedMissions = null;
        }

        if(networkErrorDialog != null){
            networkErrorDialog.dismiss();
            networkErrorDialog = null;
        }
        if(needUpdateDialog != null){
            needUpdateDialog.dismiss();
            needUpdateDialog = null;
        }
        if(missionDeleteDialog != null){
            missionDeleteDialog.dismiss();
            missionDeleteDialog = null;
        }

        // The listener is removed while downloadService is still set, before the service is
        // unbound.
        if (downloadService != null && downloadListener != null) {
            downloadService.removeStateListener(downloadListener);
        }
        downloadListener = null;

        if(serviceConnection != null){
            unbindService(serviceConnection);
        }
        serviceConnection = null;
    }
}
