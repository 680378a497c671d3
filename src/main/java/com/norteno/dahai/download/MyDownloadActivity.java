/*
 * Shows a summary of the user's video downloads and keeps it current while a download service
 * runs. refreshList loads every stored download, resolves the live state of each unfinished one
 * from PolyvDownloaderManager, and sorts them into active, paused and failed lists, with completed
 * items split by subject. updateCounts then turns those lists into row visibility and count
 * labels. onCreate binds DownloadService and registers downloadListener, whose callbacks recompute
 * the labels or reload the whole list. Tapping a row opens a detail screen with request code 4097,
 * and a RESULT_OK return triggers another refreshList.
 */
package com.norteno.dahai.download;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.logging.util.Logger;
import com.easefun.polyvsdk.PolyvDownloaderManager;
import com.norteno.dahai.R;
import com.norteno.dahai.activity.ToolbarActivity;
import com.norteno.dahai.database.DownloadDbManager;
import com.norteno.dahai.model.gson.DownloadVideoBean;
import com.norteno.dahai.service.DownloadService;
import com.norteno.dahai.tools.NetworkUtils;
import com.norteno.dahai.ui.view.MemoryView;

import java.util.ArrayList;
import java.util.List;

public class MyDownloadActivity extends ToolbarActivity implements View.OnClickListener {

    public static final String TAG = MyDownloadActivity.class.getSimpleName();
    private ImageView statusImage;
    private TextView statusText;
    private TextView downloadingText;
    private LinearLayout downloadOverLayout;
    private LinearLayout downloadingLayout;
    private LinearLayout statusLayout;
    private RelativeLayout contentLayout;
    private RelativeLayout chineseLayout;
    private RelativeLayout englishLayout;
    private RelativeLayout mathLayout;
    private MemoryView memoryView;
    /**
     * These six lists are created lazily and cleared on every refreshList, and updateCounts reads
     * all six, so updateCounts may run only after refreshList has filled them.
     */
    private ArrayList<DownloadVideoBean> activeBeans;
    private ArrayList<DownloadVideoBean> pausedBeans;
    private ArrayList<DownloadVideoBean> failedBeans;
    private ArrayList<DownloadVideoBean> chineseBeans;
    private ArrayList<DownloadVideoBean> englishBeans;
    private ArrayList<DownloadVideoBean> mathBeans;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; onDestroy needs it to remove
     * the listener before unbinding.
     */
    private DownloadService downloadService;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, MyDownloadActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_my_download);
        initToolbar();
        // initViews must run before refreshList, because refreshList and updateCounts write into
        // the layouts and text views looked up here.
        initViews();
        refreshList();
        // The list is drawn from the database first, so the screen has content before the service
        // connects and the live listener takes over.
        bindDownloadService();
    }

    private void initToolbar() {
        setTitle(R.string.my_download);
        setNavigationIcon(R.drawable.icon_back);
        setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    private void initViews() {
        downloadingText = (TextView) findViewById(R.id.tv_downloading);
        statusImage = (ImageView) findViewById(R.id.status_image_view);
        statusText = (TextView) findViewById(R.id.status_text_view);
        statusLayout = (LinearLayout) findViewById(R.id.ll_status_layout);
        contentLayout = (RelativeLayout) findViewById(R.id.ll_content);
        downloadingLayout = (LinearLayout) findViewById(R.id.ll_downloading);
        downloadOverLayout = (LinearLayout) findViewById(R.id.ll_download_over);
        englishLayout = (RelativeLayout) findViewById(R.id.rl_english);
        mathLayout = (RelativeLayout) findViewById(R.id.rl_math);
        chineseLayout = (RelativeLayout) findViewById(R.id.rl_chinese);
        memoryView = (MemoryView) findViewById(R.id.memeory_view);
        downloadingLayout.setOnClickListener(this);
        englishLayout.setOnClickListener(this);
        mathLayout.setOnClickListener(this);
        chineseLayout.setOnClickListener(this);
    }

    /**
     * A null or empty result shows the empty-state panel, and nothing is sorted. The memory view
     * is refreshed in both branches.
     */
    private void refreshList() {
        List<DownloadVideoBean> videoBeans = DownloadDbManager.getInstance(this).loadAll();
        if (videoBeans != null && !videoBeans.isEmpty()) {
            showContent();
            // Only the in-memory beans are changed here and nothing writes them back. The sort
            // below therefore uses live downloader status instead of whatever state was last
            // stored.
            updateDownloadStates(videoBeans);
            if (activeBeans == null) {
                activeBeans = new ArrayList<>();
            }
            activeBeans.clear();
            if (pausedBeans == null) {
                pausedBeans = new ArrayList<>();
            }
            pausedBeans.clear();
            if (failedBeans == null) {
                failedBeans = new ArrayList<>();
            }
            failedBeans.clear();
            if (englishBeans == null) {
                englishBeans = new ArrayList<>();
            }
            englishBeans.clear();
            if (chineseBeans == null) {
                chineseBeans = new ArrayList<>();
            }
            chineseBeans.clear();
            if (mathBeans == null) {
                mathBeans = new ArrayList<>();
            }
            mathBeans.clear();
            // A bean lands in at most one list. A completed bean whose subject is not 1, 2 or 3,
            // or a bean with any other state, is counted nowhere. For example, a completed bean
            // with subject 4 adds to no count.
            for (int i = 0; i < videoBeans.size(); i++) {
                DownloadVideoBean downloadVideoBean = videoBeans.get(i);
                if (downloadVideoBean != null) {
                    // 4097: 下载完成
                    if (downloadVideoBean.getDownloadState() == 4097) {
                        int subject = downloadVideoBean.getSubject();
                        if (subject == 1) {
                            englishBeans.add(downloadVideoBean);
                        } else if (subject == 2) {
                            chineseBeans.add(downloadVideoBean);
                        } else if (subject == 3) {
                            mathBeans.add(downloadVideoBean);
                        }
                        // 4096: 下载中, 4099: 等待下载
                    } else if (downloadVideoBean.getDownloadState() == 4096 ||
                            downloadVideoBean.getDownloadState() == 4099) {
                        activeBeans.add(downloadVideoBean);
                        // 4098: 暂停
                    } else if (downloadVideoBean.getDownloadState() == 4098) {
                        pausedBeans.add(downloadVideoBean);
                        // 4100: 下载失败
                    } else if (downloadVideoBean.getDownloadState() == 4100) {
                        failedBeans.add(downloadVideoBean);
                    }
                }
            }
            updateCounts();
        } else {
            showEmpty();
        }

        if (memoryView != null) {
            memoryView.refresh();
        }
    }

    /**
     * 更新未完成的每一项的状态
     */
    private void updateDownloadStates(List<DownloadVideoBean> beans) {
        for (DownloadVideoBean bean : beans) {
            // Completed and failed beans keep their stored state. Every other bean is reassigned:
            // downloading takes precedence over waiting, and anything else becomes paused. For
            // example, a bean stored as waiting whose downloader is neither downloading nor queued
            // becomes 4098.
            if (bean != null && bean.getDownloadState() != 4097 && bean.getDownloadState() != 4100) {
                boolean isDownloading = PolyvDownloaderManager
                        .getPolyvDownloader(bean.getPolyvId(), bean.getBitrate())
                        .isDownloading();
                boolean isWaitingDownload = PolyvDownloaderManager.isWaitingDownload(bean
                        .getPolyvId(), bean.getBitrate());

                if (isDownloading) {
                    bean.setDownloadState(4096);
                } else if (isWaitingDownload) {
                    bean.setDownloadState(4099);
                } else {
                    bean.setDownloadState(4098);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 4097 is the request code that onClick passes to both detail screens, so returning OK
        // from either one reloads the lists.
        if (requestCode == 4097 && resultCode == RESULT_OK) {
            refreshList();
        }
    }

    /**
     * The downloading row shows one label, chosen in priority order: active, then paused, then
     * failed. For example, 2 active and 3 paused items show the downloading label with 2. The
     * paused label changes to the no-Wi-Fi text when NetworkUtils reports a non-Wi-Fi network.
     */
    private void updateCounts() {
        int pausedCount = pausedBeans.size();
        int failedCount = failedBeans.size();
        int activeCount = activeBeans.size();
        int englishCount = englishBeans.size();
        int mathCount = mathBeans.size();
        int chineseCount = chineseBeans.size();
        if (activeCount > 0 || pausedCount > 0 || failedCount > 0) {
            downloadingLayout.setVisibility(View.VISIBLE);
            if (activeCount > 0) {
                showDownloadingCount(activeCount);
            } else if (pausedCount > 0) {
                boolean notWifi = NetworkUtils.isNotWifi(this);
                if (notWifi) {
                    showNoWifiPausedCount(pausedCount);
                } else {
                    showPausedCount(pausedCount);
                }
            } else if (failedCount > 0) {
                showFailedCount(failedCount);
            }
        } else {
            downloadingLayout.setVisibility(View.GONE);
        }

        // The completed section appears if any subject has items, and each subject row is hidden
        // when its own count is zero.
        if (englishCount > 0 || mathCount > 0 || chineseCount > 0) {
            downloadOverLayout.setVisibility(View.VISIBLE);
            englishLayout.setVisibility(englishCount > 0 ? View.VISIBLE : View.GONE);
            chineseLayout.setVisibility(chineseCount > 0 ? View.VISIBLE : View.GONE);
            mathLayout.setVisibility(mathCount > 0 ? View.VISIBLE : View.GONE);
            setCountText(R.id.tv_englisth_num, englishCount);
            setCountText(R.id.tv_chinese_num, chineseCount);
            setCountText(R.id.tv_math_num, mathCount);
        } else {
            downloadOverLayout.setVisibility(View.GONE);
        }
    }

    private void showEmpty() {
        statusLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        statusImage.setImageResource(R.drawable.icon_no_download);
        statusText.setText(R.string.havnot_download);
    }

    private void showContent() {
        statusLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Each of the four label helpers writes to the same tv_downloading_num view and does nothing
     * if downloadingText was not found.
     */
    private void showDownloadingCount(int count) {
        if (downloadingText != null) {
            downloadingText.setText(R.string.downloading);
            setCountText(R.id.tv_downloading_num, count);
        }
    }

    private void showPausedCount(int count) {
        if (downloadingText != null) {
            downloadingText.setText(R.string.pause_download);
            setCountText(R.id.tv_downloading_num, count);
        }
    }

    private void showNoWifiPausedCount(int count) {
        if (downloadingText != null) {
            downloadingText.setText(R.string.no_wifi_pause_download);
            setCountText(R.id.tv_downloading_num, count);
        }
    }

    private void showFailedCount(int count) {
        if (downloadingText != null) {
            downloadingText.setText(R.string.download_fail);
            setCountText(R.id.tv_downloading_num, count);
        }
    }

    /**
     * The count is formatted with the num_string resource. The id must refer to a TextView, or the
     * cast fails.
     */
    private void setCountText(int id, int count) {
        String countText = getString(R.string.num_string);
        ((TextView) findViewById(id)).setText(String.format(countText, count));
    }

    private void goBack() {
        finish();
    }

    /**
     * Subject codes 1, 2 and 3 match the English, Chinese and math buckets in refreshList. Every
     * launch uses request code 4097, which onActivityResult checks.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_downloading:
                DownloadingActivity.start(this, 4097);
                break;
            case R.id.rl_english:
                DownloadOverActivity.startForSubject(this, 1, 4097);
                break;
            case R.id.rl_chinese:
                DownloadOverActivity.startForSubject(this, 2, 4097);
                break;
            case R.id.rl_math:
                DownloadOverActivity.startForSubject(this, 3, 4097);
                break;
        }
    }

    /**
     * The service is started as well as bound, so under Android rules it keeps running after
     * onDestroy unbinds it, until it is stopped.
     */
    private void bindDownloadService() {
        Intent downloadServiceIntent = new Intent(this, DownloadService.class);
        startService(downloadServiceIntent);
        bindService(downloadServiceIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * The cast to LocalBinder relies on the service handing back its in-process binder.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.error(TAG, "连接上服务了 大哥");
            DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
            downloadService = binder.getService();
            // downloadListener becomes null in onDestroy, so a connection that arrives after
            // teardown registers nothing. After registering, the unfinished beans from the
            // database are handed to the service.
            if (downloadListener != null) {
                downloadService.addStateListener(downloadListener);
                // 刷新一次状态
                List<DownloadVideoBean> unfinishedBeans = DownloadDbManager.getInstance
                        (MyDownloadActivity.this).findUnfinished();
                downloadService.addDownloads(unfinishedBeans);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.error(TAG, "断开服务了 大哥");
            downloadService = null;
        }
    };
    DownloadRefreshListener<DownloadVideoBean> downloadListener = new
            DownloadRefreshListener<DownloadVideoBean>() {

                @Override
                public void onStateChanged(boolean isConnected, boolean isWifi) {
                    // 相应的下载项的状态改变后
                    // 需要重新计算各个项的状态
                    List<DownloadVideoBean> beans = DownloadDbManager.getInstance
                            (MyDownloadActivity.this).findUnfinished();
                    int size = beans.size();
                    if (size == 0) {
                        return;
                    }

                    int activeCount = 0;
                    int failedCount = 0;
                    int pausedCount = 0;
                    for (int i = 0; i < size; i++) {
                        DownloadVideoBean bean = beans.get(i);
                        if (bean == null) {
                            continue;
                        }
                        boolean isDownloading = PolyvDownloaderManager.getPolyvDownloader
                                (bean.getPolyvId(), bean.getBitrate()).isDownloading();
                        boolean isWaiting = PolyvDownloaderManager.isWaitingDownload
                                (bean.getPolyvId(), bean.getBitrate());

                        // A bean that is neither downloading nor queued counts as failed only if
                        // its stored state is 4100, and otherwise as paused. For example, a stored
                        // 4096 that has stopped counts as paused.
                        if (isDownloading || isWaiting) {
                            activeCount++;
                        } else {
                            if (bean.getDownloadState() == 4100) {
                                failedCount++;
                            } else {
                                pausedCount++;
                            }
                        }
                    }

                    // 正在下载的项有
                    if (activeCount > 0) {
                        showDownloadingCount(activeCount);
                        // 暂停的项有
                    } else if (pausedCount > 0) {
                        // The no-Wi-Fi label is used only when isConnected is true and
                        // isWifi is false.
                        if (!isConnected || isWifi) {
                            showPausedCount(pausedCount);
                        } else {
                            showNoWifiPausedCount(pausedCount);
                        }
                    } else if (failedCount > 0) {
                        showFailedCount(failedCount);
                    }
                }

                @Override
                public void onItemChanged(@NonNull DownloadVideoBean bean) {
                    // 相应的下载项的状态改变后
                    // 需要重新计算各个项的状态
                    refreshList();
                }
            };

    /**
     * 解绑服务
     */
    @Override
    protected void onDestroy() {
        // The listener is removed while the service reference is still valid. It is then nulled so
        // a late onServiceConnected cannot register it. The connection is nulled after unbinding
        // so it is unbound only once.
        super.onDestroy();
        if (downloadService != null && downloadListener != null) {
            downloadService.removeStateListener(downloadListener);
        }
        downloadListener = null;
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }
    }
}
