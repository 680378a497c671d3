/*
 * Shows the unfinished downloads read from DownloadDbManager, starts and binds DownloadService,
 * and turns row taps into pause or start calls on the service, checking the network before any
 * start. The service reports back through downloadListener, which finds the row through
 * positionMap (polyvId to index in downloadList), writes the new state into the bean and often the
 * database, and refreshes the adapter. downloadList is the same list object the adapter shows, so
 * it is changed in place, and positionMap must be rebuilt after every removal. Edit mode removes
 * the header row, which shifts ListView positions by one, and shows a bottom bar for select-all
 * and batch delete.
 */
package com.norteno.dahai.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.logging.util.Logger;
import com.easefun.polyvsdk.PolyvDownloader;
import com.easefun.polyvsdk.PolyvDownloaderErrorReason;
import com.easefun.polyvsdk.PolyvDownloaderManager;
import com.norteno.dahai.R;
import com.norteno.dahai.activity.ToolbarActivity;
import com.norteno.dahai.adapter.DownloadingAdapter;
import com.norteno.dahai.database.DownloadDbManager;
import com.norteno.dahai.fragment.dialog.SimpleDialogFragment;
import com.norteno.dahai.model.gson.DownloadVideoBean;
import com.norteno.dahai.service.DownloadService;
import com.norteno.dahai.tools.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DownloadingActivity extends ToolbarActivity {

    private static final String TAG = DownloadingActivity.class.getCanonicalName();
    private View headerView;
    private ImageView startAllImage;

    private ListView listView;
    private DownloadingAdapter adapter;

    private View bottomBar;
    private Button selectAllButton;
    private Button cancelButton;
    /**
     * Cached number of selected beans, recounted by refreshSelection or set directly by selectAll.
     * updateDeleteButton reads it for its label.
     */
    private int selectedCount;
    /**
     * The adapter holds this same reference, so removals are done in place, never by assigning a
     * new list.
     */
    private List<DownloadVideoBean> downloadList; // 未完成列表
    /**
     * Keys are polyvIds and values are indices into downloadList, not ListView positions, so the
     * header offset is not included.
     */
    private Map<String, Integer> positionMap; // 存储下载过程中的 位置
    /**
     * Built once in loadData and handed to the adapter. It is not rebuilt when items are removed.
     */
    private Map<String, Integer> subjectIndexMap;
    /**
     * Chooses the header icon and whether a header tap resumes everything or pauses everything.
     */
    private boolean allPaused; // 是否全部暂停
    private SimpleDialogFragment networkDialog; // 非 WiFi 下载提示


    /**
     * 断点下载
     */
    private DownloadService downloadService;

    /**
     * Opened for a result, and onBackPressed always sets RESULT_OK.
     */
    public static void start(Activity context, int requestCode) {
        context.startActivityForResult(new Intent(context, DownloadingActivity.class), requestCode);
  }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is removed before unbinding so the service stops calling into this
        // activity. Nulling it afterwards also makes a late onServiceConnected skip registration.
        if (downloadService != null && downloadListener != null) {
            downloadService.removeDownloadListener(downloadListener);
        }
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
        downloadListener = null;
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        // initToolbar must run first because it looks up the views that initListeners and loadData
        // use. loadData creates downloadList before the service is bound, so onServiceConnected
        // can pass the list on.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloading);
        initToolbar();
        // 初始化监听器
        initListeners();
        // 获取数据
        loadData();
        // 启动并绑定下载服务
        startDownloadService();
    }



    private void startDownloadService() {
        // 开启下载的 Service
        Intent intent = new Intent(this, DownloadService.class);
        // Starting the service as well as binding it keeps the service running after onDestroy
        // unbinds.
        startService(intent);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /** Toolbar 初始化 */
    private void initToolbar() {
        setTitleText("正在下载");
        setNavigationIcon(R.drawable.icon_back);
        setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        setRightText("编辑");
        setRightTextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles edit mode based on the adapter's current selection state.
                setEditMode(!adapter.isSelectable());
            }
        });

        listView = (ListView) findViewById(R.id.list_downloading);
        // Inflated without a parent. It joins the list only through addHeaderView, and only when
        // the list is not empty.
        headerView = LayoutInflater.from(this).inflate(R.layout.layout_downloading_header, null, false);

        startAllImage = (ImageView) headerView.findViewById(R.id.img_start_and_pause_all);

        bottomBar = findViewById(R.id.layout_cancel_bottom);
        selectAllButton = (Button) findViewById(R.id.btn_select_all);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setEnabled(false);
    }

    /** 弹出非 WiFi 下载提示 */
    private void showNoWifiDialog(DialogInterface.OnClickListener positiveListener) {
        // A new dialog is built only when none is currently added. While one is showing, the new
        // positive listener is dropped.
        if (networkDialog == null || !networkDialog.isAdded()) {
            networkDialog = SimpleDialogFragment.newInstance(
                    getString(R.string.net_tips),
                    getString(R.string.download_no_wifi_tip)
            );
            networkDialog.setPositiveListener(positiveListener);
            networkDialog.show(getSupportFragmentManager(), "mNetworkDialogFragment");
        }
    }

    private void initListeners() {

        // 整个视图的item点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Edit mode has no header, so the ListView position is used directly as the
                // downloadList index.
                if (adapter.isSelectable()) { // 选中模式
                    if (position  > downloadList.size()) {
                        return;
                    }
                    DownloadVideoBean videoBean = downloadList.get(position);
                    videoBean.setSelect(!videoBean.isSelect());
                    adapter.notifyDataSetChanged();
                    refreshSelection();
                    // Recomputed after every toggle. For example, 3 of 3 selected shows the
                    // "deselect all" label, and 2 of 3 shows "select all".
                    selectAllButton.setText(selectedCount == downloadList.size() ? "取消全选" : "全选");
                } else { // 非选中模式
                    // Outside edit mode the header sits at position 0, so index -1 means the
                    // header row. A tap there always pauses everything rather than toggling.
                    int index = position - 1;
                    if (index < 0) {
                        pauseAll();
                    } else {
                        if (index > downloadList.size()) {
                            return;
                        }
                        DownloadVideoBean videoBean = downloadList.get(index);
                        String polyvId = videoBean.getPolyvId();
                        int bitrate = videoBean.getBitrate();

                        // The download queue limit is set to 3 on every row tap, before the
                        // downloader is looked up.
                        PolyvDownloaderManager.setDownloadQueueCount(3);
                        PolyvDownloader downloader = PolyvDownloaderManager.getPolyvDownloader(polyvId, bitrate);
                        downloader.isDownloading();
                        // A row is paused when its downloader is active, when it is waiting in the
                        // manager's queue, or when it has state 4100, the value onError sets.
                        // Every other row is started through the network check.
                        if (downloader.isDownloading() ||
                                PolyvDownloaderManager.isWaitingDownload(polyvId, bitrate) ||
                                4100 == videoBean.getDownloadState()) {
                            // 暂停下载
                            downloadService.pauseDownload(videoBean);
                            // 更新全部开始状态
                            updateStartAllState();
                        } else {
                            startDownload(videoBean);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });


        // 长按事件
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // The header (absent in edit mode) and out-of-range rows get no dialog. Returning
                // true consumes the press so the item click does not also fire.
                final int index = position - listView.getHeaderViewsCount();
                if (index > downloadList.size() || index < 0) {
                    return true;
                }
                new AlertDialog.Builder(DownloadingActivity.this).setTitle("提示")
                        .setMessage("是否删除该任务")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The index was fixed when the dialog opened. The row is deleted
                                // through the service, removed from the list, and the map is
                                // rebuilt so later callbacks hit the right rows.
                                DownloadVideoBean videoBean = downloadList.get(index);
                                downloadService.deleteDownload(videoBean);

                                downloadList.remove(index);
                                rebuildPositionMap(downloadList);
                                adapter.notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null).show();
                return true;
            }

        });

        // 全选
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downloadList != null) {
                    // With fewer than all selected, this selects everything. With all selected, it
                    // clears the selection. An empty list counts as all selected, since 0 equals
                    // 0.
                    if (selectedCount < downloadList.size()) {
						selectAll(true);
                    } else if (selectedCount == downloadList.size()) {
						selectAll(false);
                    }
                }
            }
        });

        // 删除勾选项
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedCount > 0) {
                    new AlertDialog.Builder(DownloadingActivity.this).setTitle("提示")
                            .setMessage("是否删除所选任务")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // deleteSelected runs first. setEditMode(false) then clears
                                    // the selection on the remaining items and re-adds the header
                                    // only if any items are left.
                                    deleteSelected();
									updateDeleteButton(false);
                                    setEditMode(false);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null).show();
                }
            }
        });

        // 全部暂停/开始
        startAllImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header button acts as a toggle driven by allPaused.
                if (allPaused) {
                    confirmResumeAll();
                } else {
                    pauseAll();
                }
            }
        });
    }

    /** 编辑模式 */
    private void setEditMode(boolean editMode) {
        // Entering edit mode removes the header so positions match list indices. Leaving it
        // re-adds the header only for a non-empty list and clears all selections.
        if (editMode) {
            setRightText("取消");
            adapter.setSelectable(true);
            bottomBar.setVisibility(View.VISIBLE);
            listView.removeHeaderView(headerView);
        } else {
            setRightText("编辑");
            adapter.setSelectable(false);
            bottomBar.setVisibility(View.GONE);
            if (!downloadList.isEmpty()) {
                listView.addHeaderView(headerView);
            }
            selectAll(false);
        }
        adapter.notifyDataSetChanged();
    }

    /** 开始单个下载，先检查网络 */
    private void startDownload(final DownloadVideoBean videoBean) {
        // Without a network a toast is shown, on Wi-Fi the download starts at once, and on any
        // other connection it waits for the user to confirm in the dialog.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
        } else if (NetworkUtils.isWifiConnected(this)) {
            resumeDownload(videoBean);
        } else {
            showNoWifiDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    resumeDownload(videoBean);
                }
            });
        }
    }

    /** 开始下载单个任务 */
    private void resumeDownload(DownloadVideoBean videoBean) {
        downloadService.startDownload(videoBean);
        // Starting any one row clears allPaused, so the header icon switches to pause-all.
        allPaused = false;
        startAllImage.setImageResource(allPaused ? R.drawable.ic_start_all : R.drawable.ic_pause_all);
		adapter.notifyDataSetChanged();
    }

    /** 全部 开始下载，先检查网络 */
    private void confirmResumeAll() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
        } else if (NetworkUtils.isWifiConnected(this)) {
            resumeAll();
        } else {
            showNoWifiDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    resumeAll();
                }
            });
        }
    }

    /** 恢复下载 */
    private void resumeAll() {
        // allPaused is cleared even when the service is not bound. In that case the icon and the
        // list are left as they were.
        allPaused = false;
        if (downloadService != null) {
            downloadService.startDownloads(downloadList);
            startAllImage.setImageResource(allPaused ? R.drawable.ic_start_all : R.drawable.ic_pause_all);
			adapter.notifyDataSetChanged();
        }
    }

    /** 全部暂停下载 */
    private void pauseAll() {
        // This mirrors resumeAll. The flag is set first, but the service call and the icon update
        // happen only when the service is bound.
        allPaused = true;
        if (downloadService != null) {
            downloadService.pauseDownloads(downloadList);
            startAllImage.setImageResource(allPaused ? R.drawable.ic_start_all : R.drawable.ic_pause_all);
			adapter.notifyDataSetChanged();
        }
    }

    /** 获取未下载完成列表，已经正在下载 */
    private void loadData() {
        // The list is rebuilt from the database on each creation. allPaused is true when no item's
        // PolyvDownloader reports that it is downloading.
        downloadList = DownloadDbManager.getInstance(this).findUnfinished();
        rebuildPositionMap(downloadList);
        if (downloadList != null && !downloadList.isEmpty()) {
            this.allPaused = isNoneDownloading(downloadList);
            startAllImage.setImageResource(allPaused ? R.drawable.ic_start_all : R.drawable.ic_pause_all);
            listView.addHeaderView(headerView);
        }
        subjectIndexMap = buildSubjectIndexMap(downloadList);
        // The adapter gets the same list object and the subject index map, so changes made in
        // place here show up after notifyDataSetChanged.
        adapter = new DownloadingAdapter(this, downloadList, subjectIndexMap);
        listView.setAdapter(adapter);
        refreshSelection();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.e(TAG, "连接上服务了 大哥");
            downloadService = ((DownloadService.LocalBinder) service).getService();
            // Registering the listener and handing over the unfinished list both happen only while
            // the listener is non-null, which is no longer the case after onDestroy.
            if (downloadService != null && downloadListener != null) {
                downloadService.addDownloadListener(downloadListener);
                downloadService.addDownloads(downloadList);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.e(TAG, "断开服务了 大哥");
            downloadService = null;
        }
    };

    private DownloadCallback<DownloadVideoBean> downloadListener = new DownloadCallback<DownloadVideoBean>() {

        @Override
        public void onStart(@NonNull String polyvId) {
            Logger.e(TAG, "开始了：" + polyvId);
        }

        @Override
        public void onPaused(@NonNull String polyvId) {
            Logger.e(TAG, "暂停了：" + polyvId);
        }

        @Override
        public void onProgress(@NonNull String polyvId, long current, long total) {
            // Ids that are not in the map, such as rows already removed, are ignored.
            if (positionMap.containsKey(polyvId)) {
                int position = positionMap.get(polyvId);
                DownloadVideoBean videoBean = downloadList.get(position);
                // The product is computed as a long. For example, current 3,500,000 and total
                // 10,000,000 give 350,000,000 / 10,000,000 = 35. Each progress event stores state
                // 4096 and saves the bean to the database.
                int percent = (int) ((100 * current) / total);
                if (videoBean != null) {
                    videoBean.setFileSize(videoBean.getFileSize());
                    videoBean.setPercent(percent);
                    videoBean.setDownloadState(4096);
                    DownloadDbManager.getInstance(DownloadingActivity.this).saveDownload(videoBean);
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onStateChanged(boolean isConnected, boolean isWifi) {
            // pauseAll runs in every case except a connection over Wi-Fi.
            if (isConnected && !isWifi) {
                pauseAll();
            } else if (!isConnected) {
                pauseAll();
            }
            // After any pause caused by a network change, the rows are redrawn and the header icon
            // is recomputed from the row states.
            adapter.notifyDataSetChanged();
            updateStartAllState();
        }

        @Override
        public void onItemUpdated(@NonNull DownloadVideoBean item) {
            // On completion the bean is marked 4097 at 100 percent and saved, then removed from
            // the list. The map is rebuilt so the indices of later rows shift down by one.
            if (positionMap.containsKey(item.getPolyvId())) {
                int position = positionMap.get(item.getPolyvId());

                DownloadVideoBean videoBean = downloadList.get(position);
                if (videoBean != null) {
                    videoBean.setDownloadState(4097);
                    videoBean.setPercent(100L);
                    DownloadDbManager.getInstance(DownloadingActivity.this).saveDownload(videoBean);
                    if (position < downloadList.size()) {
                        downloadList.remove(position);
						rebuildPositionMap(downloadList);
                        Logger.log(TAG, "onDownloadSuccess updateStartAll");
                        updateStartAllState();
                        adapter.notifyDataSetChanged();
                    }
                    refreshSelection();
                    // Once the last row finishes, the header is removed so an empty list shows no
                    // pause or start control.
                    if (headerView != null && downloadList.isEmpty()) {
                        listView.removeHeaderView(headerView);
                    }
                }
            }
        }

        @Override
        public void onError(@NonNull String polyvId, @NonNull PolyvDownloaderErrorReason reason) {
            Logger.e(TAG, "下载失败了：" + polyvId + ", reason: " + reason.getType().name());
            // The error state 4100 is set only in memory, unlike progress and completion, which
            // are saved. A later row tap treats 4100 as pausable.
            if (positionMap.containsKey(polyvId)) {
                int position = positionMap.get(polyvId);
                DownloadVideoBean videoBean = downloadList.get(position);
                if (videoBean != null) {
                    videoBean.setDownloadState(4100);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    /** 更新全部暂停/开始状态 */
    private void updateStartAllState() {
        if (downloadList != null) {
            int pausedCount = 0;
            // Only state 4098 counts as paused. allPaused is set to true here when every row has
            // that state, which also includes an empty list, but it is never cleared here. For
            // example, 2 paused rows out of 3 keep the previous value.
            for (DownloadVideoBean videoBean : downloadList) {
                if (4098 == videoBean.getDownloadState()) {
                    pausedCount++;
                }
            }
            if (pausedCount == downloadList.size()) {
                allPaused = true;
            }
            startAllImage.setImageResource(allPaused ? R.drawable.ic_start_all : R.drawable.ic_pause_all);
        }
    }

    /** 没有正在下载的任务时返回 true，否则 false */
    private boolean isNoneDownloading(List<DownloadVideoBean> items) {
        // A null or empty list yields true, which means nothing is downloading.
        if (items != null) {
            for (DownloadVideoBean info : items) {
                if (PolyvDownloaderManager.getPolyvDownloader(info.getPolyvId(), info.getBitrate()).isDownloading()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 构建位置关联
     */
    private void rebuildPositionMap(List<DownloadVideoBean> items) {
        // The map is created lazily and cleared on each call. If a polyvId appears twice, its
        // later index wins.
        if (positionMap == null) {
            positionMap = new ArrayMap<>();
        }
        positionMap.clear();
        for (int i = 0; i < items.size(); i++) {
            positionMap.put(items.get(i).getPolyvId(), i);
        }
    }

    /**
     * 构建图片 下标
     */
    private Map<String, Integer> buildSubjectIndexMap(List<DownloadVideoBean> items) {
        Map<String, Integer> map = new ArrayMap<>();
        if (items != null) {
            // Each subject has its own counter, wrapped modulo 8 and keyed by mission name, so a
            // repeated name keeps the later index. For example, subjects 2, 2, 1, 2 give Chinese
            // indices 0 and 1, English index 0, then Chinese index 2.
            int chinese = 0, english = 0, math = 0;
            for (DownloadVideoBean bean : items) {
                if (bean.getSubject() == 1) {
                    map.put(bean.getMissionName(), english++ % 8);
                } else if (bean.getSubject() == 2) {
                    map.put(bean.getMissionName(), chinese++ % 8);
                } else if (bean.getSubject() == 3) {
                    map.put(bean.getMissionName(), math++ % 8);
                }
            }
        }
        return map;
    }

	// 全选
    private void selectAll(boolean isSelect) {
        if (downloadList != null) {
            selectAllButton.setText(isSelect?"取消全选":"全选");
            // The count is set directly instead of being recounted, and this must happen before
            // updateDeleteButton builds its label.
            selectedCount = isSelect ? downloadList.size() : 0;
            updateDeleteButton(isSelect);
            for (DownloadVideoBean videoBean : downloadList) {
                videoBean.setSelect(isSelect);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /** 删除勾选项 */
    private void deleteSelected() {
        if (downloadList != null) {
            List<DownloadVideoBean> remainingList = new ArrayList<DownloadVideoBean>();
            // remainingList collects the items that stay. Selected items are deleted through the
            // service only when it is bound.
            for (int i = 0; i < downloadList.size(); i++) {
                DownloadVideoBean videoBean = downloadList.get(i);
                if (videoBean.isSelect()) {
                    if (downloadService != null) {
                        downloadService.deleteDownload(videoBean);
                    }
                } else {
                    remainingList.add(videoBean);
                }
            }
            // The list is cleared and refilled rather than replaced, so the adapter's reference
            // stays valid. The map is then rebuilt for the new indices.
            downloadList.clear();
            downloadList.addAll(remainingList);
            rebuildPositionMap(downloadList);
            adapter.notifyDataSetChanged();
        }
    }

    /** 更新删除按钮 */
    private void updateDeleteButton(boolean isEnable) {
        cancelButton.setEnabled(isEnable);
        // The label shows selectedCount, so callers update the count first. For example, 2
        // selected gives "删除(2)".
        cancelButton.setText(isEnable ? "删除(" + selectedCount + ")" : "删除");
    }

    private void refreshSelection() {
        // Recounts from the beans' flags, so it stays correct after rows are removed or toggled
        // one by one.
        selectedCount = countSelected();
        updateDeleteButton(selectedCount > 0);
    }

    /**
     * 已经选中数量
     */
    private int countSelected() {
        int count = 0;
        if (downloadList != null) {
            for (DownloadVideoBean videoBean : downloadList) {
                if (videoBean.isSelect()) {
                    count++;
                }
            }
        }
        return count;
    }

    @Override
    public void onBackPressed() {
        // Clears every selection before returning RESULT_OK to the activity that started this one.
        selectAll(false);
        setResult(RESULT_OK);
        super.onBackPressed();
    }

}
