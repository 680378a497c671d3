/*
 * Runs a bound Android service that tracks video downloads carried out by the Polyv SDK, keyed by
 * each video's Polyv ID. Callers bind through LocalBinder, register DownloadCallback and
 * DownloadRefreshListener observers, and then call the add, start, pause and delete methods. Each
 * of these drives the SDK downloader for that ID and bitrate, and updates the bean's state code,
 * the in-memory map and the database. SDK events come back through per-video progress and start
 * listeners, which update their bean and notify the registered observers. Network changes from the
 * WifiReceiver registered in onCreate go to both observer lists, and onDestroy unregisters it and
 * drops all state.
 */
package com.norteno.dahai.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;

import com.logging.util.Logger;
import com.easefun.polyvsdk.PolyvDownloader;
import com.easefun.polyvsdk.PolyvDownloaderErrorReason;
import com.easefun.polyvsdk.PolyvDownloaderManager;
import com.easefun.polyvsdk.download.listener.IPolyvDownloaderBeforeStartListener;
import com.easefun.polyvsdk.download.listener.IPolyvDownloaderProgressListener;
import com.easefun.polyvsdk.download.listener.IPolyvDownloaderStartListener;
import com.norteno.dahai.database.DownloadDbManager;
import com.norteno.dahai.download.DownloadCallback;
import com.norteno.dahai.download.DownloadRefreshListener;
import com.norteno.dahai.model.gson.DownloadVideoBean;
import com.norteno.dahai.receiver.WifiReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DownloadService extends Service implements WifiReceiver.OnNetworkChangeListener {
    /**
     * Videos tracked by Polyv ID. A later put for the same ID replaces the bean here, while a
     * listener built earlier keeps the bean it was constructed with.
     */
    private ArrayMap<String, DownloadVideoBean> downloadMap;
    /**
     * One progress listener per Polyv ID, kept so that addDownloads can reuse an existing one
     * instead of attaching a new one for the same video.
     */
    private ArrayMap<String, DownloadProgressListener> progressListeners;
    private ArrayMap<String, DownloadStartListener> startListeners;
    /**
     * Observers for progress, start, pause, error and network events. Null entries are allowed and
     * are skipped on every loop.
     */
    private List<DownloadCallback<DownloadVideoBean>> downloadListeners;
    /**
     * Refresh observers, told only of finished items and network changes.
     */
    private List<DownloadRefreshListener<DownloadVideoBean>> stateListeners;
    private WifiReceiver wifiReceiver;
    public static final String TAG = DownloadService.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        // All collections are created here, so the add and remove listener methods, which do
        // nothing while their list is null, only take effect between onCreate and onDestroy.
        initialize();
    }

    private void initialize() {
        Logger.e(TAG, "服务开始了 大哥 onCreate");
        downloadMap = new ArrayMap<>();
        progressListeners = new ArrayMap<>();
        startListeners = new ArrayMap<>();
        downloadListeners = new ArrayList<>();
        stateListeners = new ArrayList<>();
        PolyvDownloaderManager.setDownloadQueueCount(3); // 设置同时下载的视频的数目。超过该数目的视频等待下载。需要在下载之前，进行设置。
        registerWifiReceiver(); // 启动网络监听
    }

    /**
     * 注册网络状态监听
     */
    private void registerWifiReceiver() {
        Logger.e(TAG, "已经注册网络监听了 大哥");
        IntentFilter filter = new IntentFilter();
        // These three actions cover a Wi-Fi connection change, the Wi-Fi radio being switched on
        // or off, and a general connectivity change.
        filter.addAction("android.net.wifi.STATE_CHANGE");
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        wifiReceiver = new WifiReceiver();
        wifiReceiver.setOnNetworkChangeListener(this);
        // Registered on the service context, so unregisterWifiReceiver must run in onDestroy to
        // release it.
        registerReceiver(wifiReceiver, filter);
    }

    /**
     * Attaches SDK listeners for a batch of videos without starting them. Finished videos are left
     * out of the map and get no listeners.
     */
    public void addDownloads(List<DownloadVideoBean> downloadVideos) {
        if (downloadVideos == null || downloadVideos.isEmpty()) return;
        if (downloadMap == null) {
            downloadMap = new ArrayMap<>();
        }
        for (DownloadVideoBean video : downloadVideos) {
            // This is return, not continue, so a null element also stops every video after it from
            // being processed.
            if (video == null) return;
            // 4097: 下载完成
            if (video.getDownloadState() != 4097) {
                downloadMap.put(video.getPolyvId(), video);
                // 从保利威的SDK中获取下载实例
                PolyvDownloader polyvDownloader = PolyvDownloaderManager.getPolyvDownloader(
                        video.getPolyvId(), video.getBitrate());
                DownloadProgressListener progressListener;
                if (progressListeners == null) {
                    progressListeners = new ArrayMap<>();
                    progressListener = new DownloadProgressListener(video);
                    progressListeners.put(video.getPolyvId(), progressListener);
                } else {
                    // An existing listener is reused, so it keeps updating the bean it was first
                    // built with, even when this call passes a new bean for the same ID.
                    progressListener = progressListeners.get(video.getPolyvId());
                    if (progressListener == null) {
                        progressListener = new DownloadProgressListener(video);
                        progressListeners.put(video.getPolyvId(), progressListener);
                    }
                }
                DownloadStartListener startListener;
                if (startListeners == null) {
                    startListeners = new ArrayMap<>();
                    startListener = new DownloadStartListener(video);
                    startListeners.put(video.getPolyvId(), startListener);
                } else {
                    startListener = startListeners.get(video.getPolyvId());
                    if (startListener == null) {
                        startListener = new DownloadStartListener(video);
                        startListeners.put(video.getPolyvId(), startListener);
                    }
                }
                startListeners.put(video.getPolyvId(), startListener);
                // 设置下载事件的监听
                polyvDownloader.setPolyvDownloadProressListener(progressListener);
                polyvDownloader.setPolyvDownloadStartListener(startListener);
            }
        }
    }

    /**
     * Unlike addDownloads, this always builds fresh listeners and replaces earlier ones for this
     * ID, and it does not skip finished videos.
     */
    public void addDownload(DownloadVideoBean video) {
        if (video != null) {
            if (downloadMap == null) {
                downloadMap = new ArrayMap<>();
            }
            downloadMap.put(video.getPolyvId(), video);
            PolyvDownloader polyvDownloader = PolyvDownloaderManager.getPolyvDownloader(video.getPolyvId(), video.getBitrate());
            DownloadProgressListener progressListener = new DownloadProgressListener(video);
            DownloadStartListener startListener = new DownloadStartListener(video);
            if (progressListeners == null) {
                progressListeners = new ArrayMap<>();
            }
            if (startListeners == null) {
                startListeners = new ArrayMap<>();
            }
            progressListeners.put(video.getPolyvId(), progressListener);
            startListeners.put(video.getPolyvId(), startListener);
            // 设置下载事件的监听
            polyvDownloader.setPolyvDownloadProressListener(progressListener);
            polyvDownloader.setPolyvDownloadStartListener(startListener);
        }

    }

    /**
     * 开始下载一个视频
     */
    public void startDownload(DownloadVideoBean video) {
        // The bean is marked waiting and put in the map before the SDK is asked to start, so the
        // map shows it even if start fails. The database is written only when start() returned
        // without throwing. The start listener later moves the bean to downloading.
        if (video != null) {
            Logger.e(TAG, "已经开始下载了 大哥");
            if (downloadMap == null) {
                downloadMap = new ArrayMap<>();
            }
            String polyvId = video.getPolyvId();
            if (polyvId != null) {
                // 4099: 等待下载
                video.setDownloadState(4099);
                downloadMap.put(polyvId, video);
                if (startPolyvDownload(video)) {
                    // 标记为已开启下载状态
                    DownloadDbManager.getInstance(this).saveDownload(video);
                }
            }
        }
    }

    /**
     * 开启集体下载
     */
    public void startDownloads(List<DownloadVideoBean> videos) {
        if (videos == null || videos.isEmpty()) return;
        Logger.e(TAG, "已经开始集体下载了 大哥");
        for (DownloadVideoBean video : videos) {
            // As in addDownloads, a null element or a null Polyv ID ends the whole loop, so any
            // later videos are not started.
            if (video == null) return;
            if (downloadMap == null) {
                downloadMap = new ArrayMap<>();
            }
            String polyvId = video.getPolyvId();
            if (polyvId == null) return;
            // 4099: 等待下载
            video.setDownloadState(4099);
            // 添加到下载集合 数据以保利威的ID为主
            downloadMap.put(polyvId, video);
            // Each video is started on its own, and the SDK decides which ones run and which wait,
            // using the queue count set in initialize.
            if (startPolyvDownload(video)) {
                // 标记为已开启下载状态
                DownloadDbManager.getInstance(this).saveDownload(video);
            }
        }

    }

    /**
     * 暂停一个视频
     */
    public void pauseDownload(DownloadVideoBean video) {
        if (video != null) {
            // The state, the map and the database only change if stop() did not throw. In that
            // case callbacks get onPaused with the Polyv ID.
            if (stopPolyvDownload(video)) {
                if (downloadMap == null) {
                    downloadMap = new ArrayMap<>();
                }
                // 4098: 已暂停
                video.setDownloadState(4098);
                downloadMap.put(video.getPolyvId(), video);
                // 只修改数据库
                DownloadDbManager.getInstance(this).saveDownload(video);
                // onPaused is sent only from this method. The batch pause path notifies no
                // DownloadCallback.
                if (downloadListeners != null) {
                    for (DownloadCallback<DownloadVideoBean> listener : downloadListeners) {
                        if (listener != null) {
                            listener.onPaused(video.getPolyvId());
                        }
                    }
                }
            }
        }
    }

    /**
     * 暂停多个视频
     */
    public void pauseDownloads(List<DownloadVideoBean> videos) {
        // 先全部暂停
        if (videos == null || videos.isEmpty()) return;
        // stopAll halts every SDK download, not just the listed ones. Only the listed videos are
        // marked paused, stored and saved, and nothing changes if stopAll throws.
        if (stopAllPolyvDownloads()) {
            for (DownloadVideoBean video : videos) {
                // 4098: 已暂停
                video.setDownloadState(4098);
                downloadMap.put(video.getPolyvId(), video);
                // 只修改数据库
                DownloadDbManager.getInstance(this).saveDownload(video);
            }
        }
    }

    /**
     * 删除多个视频
     */
    public void deleteDownloads(List<DownloadVideoBean> videos) {
        if (videos == null || videos.isEmpty()) return;
        for (DownloadVideoBean video : videos) {
            // Each item is handled on its own. If one fails to delete, it stays tracked and the
            // rest are still processed.
            deleteDownload(video);
        }
    }

    /**
     * 删除下载项目
     */
    public void deleteDownload(DownloadVideoBean video) {
        if (video != null) {
            // The map entry, the database row and both listeners are dropped only after the SDK
            // cleared the downloader and deleted the file without throwing. Otherwise everything
            // stays as it was.
            if (deleteVideoFile(video)) {
                downloadMap.remove(video.getPolyvId());
                // 删除数据库
                DownloadDbManager.getInstance(this).deleteByMissionId(video);
                if (progressListeners != null) {
                    progressListeners.remove(video.getPolyvId());
                }
                if (startListeners != null) {
                    startListeners.remove(video.getPolyvId());
                }
            }
        }
    }

    /**
     * 开启一个下载
     */
    private boolean startPolyvDownload(DownloadVideoBean video) {
        // Returns true only when start() returned normally. Any exception is logged and reported
        // as false, so callers skip the database write.
        boolean isOk = false;
        if (video != null) {
            String polyvId = video.getPolyvId();
            int bitrate = video.getBitrate();
            try {
                PolyvDownloader polyvDownloader = PolyvDownloaderManager.getPolyvDownloader(polyvId, bitrate);
                polyvDownloader.start();
                isOk = true;
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e();
            }
        }
        return isOk;
    }

    /**
     * 停止一个下载
     */
    private boolean stopPolyvDownload(DownloadVideoBean video) {
        // Same pattern as startPolyvDownload. False means stop() threw, and pauseDownload then
        // changes nothing.
        boolean isOk = false;
        if (video != null) {
            String polyvId = video.getPolyvId();
            int bitrate = video.getBitrate();
            try {
                PolyvDownloader polyvDownloader = PolyvDownloaderManager.getPolyvDownloader(polyvId, bitrate);
                polyvDownloader.stop();
                isOk = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isOk;
    }

    /**
     * 停止所有下载
     */
    private boolean stopAllPolyvDownloads() {
        // Returns true only when stopAll() did not throw, which is all that pauseDownloads checks.
        boolean isOk = false;
        try {
            PolyvDownloaderManager.stopAll();
            isOk = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isOk;
    }

    /**
     * 删除下载的文件
     */
    private boolean deleteVideoFile(DownloadVideoBean video) {
        boolean isOk = false;
        if (video != null) {
            try {
                // The downloader comes from clearPolyvDownload instead of getPolyvDownloader, and
                // its deleteVideo removes the file. An exception from either call yields false.
                PolyvDownloader polyvDownloader = PolyvDownloaderManager.clearPolyvDownload(
                        video.getPolyvId(), video.getBitrate());
                polyvDownloader.deleteVideo();
                isOk = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isOk;
    }

    @Override
    public void onNetworkChanged(boolean isConnected, boolean isWifi) {
        // Passes the receiver's result unchanged to both observer lists. Downloads are not paused
        // or resumed here.
        Logger.e(TAG, "网络连接了吗：" + isConnected + "   是WIFI吗： " + isWifi);
        if (downloadListeners != null) {
            for (DownloadCallback<DownloadVideoBean> listener : downloadListeners) {
                if (listener != null) {
                    listener.onStateChanged(isConnected, isWifi);
                }
            }
        }
        if (stateListeners != null) {
            for (DownloadRefreshListener<DownloadVideoBean> listener : stateListeners) {
                if (listener != null) {
                    listener.onStateChanged(isConnected, isWifi);
                }
            }
        }
    }

    @Override
    public void onWifiStateChanged(boolean isConnected) {
        // Only logged. Observers hear of network changes solely through onNetworkChanged.
        Logger.e(TAG, "是WIFI连接吗：" + isConnected);
    }

    /**
     * 删除网络状态监听
     */
    private void unregisterWifiReceiver() {
        Logger.e(TAG, "网络监听已经移除了 大哥");
        // The null check and the reset make a second call harmless, since unregisterReceiver
        // throws for a receiver that is not registered.
        if (wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
    }

    /***********************************下载进度监听***************************************/
    /**
     * 正在下载的进度监听接口
     */
    class DownloadProgressListener implements IPolyvDownloaderProgressListener {
        /**
         * The bean this listener updates. It is fixed at construction, so it can differ from the
         * bean later stored in downloadMap for the same ID.
         */
        private DownloadVideoBean video;

        DownloadProgressListener(DownloadVideoBean video) {
            this.video = video;
        }

        @Override
        public void onDownload(long current, long total) {
            // Only total is stored on the bean. current goes to observers but is not kept, and
            // nothing is written to the database on each tick.
            if (video != null) {
                Logger.e(TAG, video.getMissionName() + "    " + current);
                video.setTotal(total);
                if (downloadListeners != null) {
                    for (DownloadCallback<DownloadVideoBean> listener : downloadListeners) {
                        if (listener != null) {
                            listener.onProgress(video.getPolyvId(), current, total);
                        }
                    }
                }
            }
        }

        @Override
        public void onDownloadSuccess() {
            //下载完成
            Logger.e(TAG, " 下载成功了： " + video.getMissionName());
            // 4097: 下载完成
            video.setDownloadState(4097);
            // The finished state is saved before the item is forgotten, so when the list is loaded
            // again, addDownloads skips it.
            DownloadDbManager.getInstance(DownloadService.this).saveDownload(video);
            if (downloadMap != null) {
                // With the map entry and both listeners removed, later batch pauses and failure
                // sweeps no longer see this item.
                downloadMap.remove(video.getPolyvId());
            }
            if (progressListeners != null) {
                progressListeners.remove(video.getPolyvId());
            }
            if (startListeners != null) {
                startListeners.remove(video.getPolyvId());
            }
            if (downloadListeners != null) {
                for (DownloadCallback<DownloadVideoBean> listener : downloadListeners) {
                    if (listener != null) {
                        // Download observers get onItemUpdated, and refresh observers get
                        // onItemChanged, both with the same finished bean.
                        listener.onItemUpdated(video);
                    }
                }
            }
            if (stateListeners != null) {
                for (DownloadRefreshListener<DownloadVideoBean> listener : stateListeners) {
                    if (listener != null) {
                        listener.onItemChanged(video);
                    }
                }
            }
        }

        @Override
        public void onDownloadFail(@NonNull PolyvDownloaderErrorReason error) {
            //下载失败
            Logger.e(TAG, " 下载失败了-_-了： " + video.getMissionName() + " | " + video.getDownloadState() + " | " + error.getType().name());
            // 4097: 下载完成
            if (video.getDownloadState() == 4097) return;
            // The listed error types are treated as affecting every download, not just this one,
            // so this video is not marked failed and no onError is sent. Any other type falls to
            // default, which fails only this video.
            switch (error.getType()) {
                case ZIP_DOWNLOAD_ERROR:
                case ZIP_HTTP_CODE_ERROR:
                case DOWNLOAD_ZIP_FILE_LENGTH_ERROR:
                case NETWORK_DENIED:
                case VIDEO_DOWNLOAD_ERROR:
                case DOWNLOAD_VIDEO_FILE_LENGTH_ERROR:
                case VIDEO_HTTP_CODE_ERROR:
                case QUESTION_FORMAT_JSON_ERROR:
                case GET_VIDEO_INFO_ERROR:
                case M3U8_NOT_DATA:
                    // 暂停所有正在下载、等待或已暂停的项目
                    if (downloadMap != null && !downloadMap.isEmpty()) {
                        // Example: with tracked states downloading, paused and failed, the first
                        // two are collected and re-saved as paused, while the failed one keeps its
                        // state.
                        ArrayList<DownloadVideoBean> pausableVideos = new ArrayList<>();
                        for (Map.Entry<String, DownloadVideoBean> entry : downloadMap.entrySet()) {
                            DownloadVideoBean value = entry.getValue();
                            // 4096: 下载中, 4099: 等待下载, 4098: 已暂停
                            if (value != null && (value.getDownloadState() == 4096 ||
                                    value.getDownloadState() == 4099 || value.getDownloadState() == 4098)) {
                                pausableVideos.add(value);
                            }
                        }
                        // pauseDownloads stops all SDK downloads and sends no per-item callback,
                        // so observers see only the saved state.
                        pauseDownloads(pausableVideos);
                    }
                    break;
                default:
                    // 4100: 下载失败
                    video.setDownloadState(4100);
                    if (downloadMap != null) {
                        // The failed bean replaces the map entry. Since failed is not one of the
                        // pausable states, a later sweep after a listed error leaves it alone.
                        downloadMap.put(video.getPolyvId(), video);
                    }
                    DownloadDbManager.getInstance(DownloadService.this).saveDownload(video);
                    if (downloadListeners != null) {
                        for (DownloadCallback<DownloadVideoBean> listener : downloadListeners) {
                            if (listener != null) {
                                listener.onError(video.getPolyvId(), error);
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Turns the SDK's start event for one video into the downloading state, a database save and an
     * onStart call to each observer.
     */
    class DownloadStartListener implements IPolyvDownloaderStartListener {
        /**
         * Fixed at construction, like the progress listener's bean, so it may not be the bean
         * currently in downloadMap.
         */
        private DownloadVideoBean video;

        DownloadStartListener(DownloadVideoBean video) {
            this.video = video;
        }


        @Override
        public void onStart() {
            if (video != null) {
                //开始下载
                // 4096: 下载中
                video.setDownloadState(4096);
                DownloadDbManager.getInstance(DownloadService.this).saveDownload(video);
                if (downloadListeners != null) {
                    for (DownloadCallback<DownloadVideoBean> listener : downloadListeners) {
                        if (listener != null) {
                            listener.onStart(video.getPolyvId());
                        }
                    }
                }
            }
        }
    }

    /**
     * Answers the SDK's before-start query for one video. It only logs and always returns true, so
     * the start goes ahead.
     */
    class DownloadBeforeStartListener implements IPolyvDownloaderBeforeStartListener {
        private DownloadVideoBean video;

        public DownloadBeforeStartListener(DownloadVideoBean video) {
            this.video = video;
        }

        @Override
        public boolean onBeforeStart() {
            if (video != null) {
                Logger.e(TAG, "我是等待 开始下载了: " + " " + video.getMissionName());
            }
            return true;
        }
    }

    /***********************************注册监听***************************************/

    /**
     * 注册下载状态监听
     */
    public void addDownloadListener(DownloadCallback<DownloadVideoBean> listener) {
        // A listener added before onCreate or after onDestroy is dropped because the list is null
        // then. Duplicates are kept and each copy is notified.
        if (downloadListeners != null) {
            downloadListeners.add(listener);
        }
    }

    /**
     * 删除下载状态监听
     */
    public void removeDownloadListener(DownloadCallback<DownloadVideoBean> listener) {
        if (downloadListeners != null) {
            // Removes only the first matching entry, so a listener added twice needs two calls.
            downloadListeners.remove(listener);
        }
    }

    /**
     * 注册列表下载状态刷新监听
     */
    public void addStateListener(DownloadRefreshListener<DownloadVideoBean> listener) {
        if (stateListeners != null) {
            stateListeners.add(listener);
        }
    }

    /**
     * 删除列表下载状态刷新监听
     */
    public void removeStateListener(DownloadRefreshListener<DownloadVideoBean> listener) {
        if (stateListeners != null) {
            stateListeners.remove(listener);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // it is started or bound again. The intent itself is ignored.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Logger.e(TAG, "听说你不会走第二次onBind");
        // Each bind gets a binder whose getService returns this instance, giving callers in the
        // same process direct access to its methods.
        return new LocalBinder();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Logger.e(TAG, "听说你在第二次执行onRebind");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.e(TAG, "onUnbind");
        // Returns the superclass result, which is false, so the system will not call onRebind for
        // later binds.
        return super.onUnbind(intent);
    }

    /**
     * Hands the running service to clients that bind from the same process.
     */
    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    @Override
    public void onDestroy() {
        // Nulling every collection after unregistering makes the add and remove listener methods
        // no-ops. The null-guarded steps in SDK callbacks that arrive later are then skipped.
        super.onDestroy();
        Logger.e("服务已经关闭了 大哥");
        unregisterWifiReceiver();
        if (progressListeners != null) {
            progressListeners.clear();
            progressListeners = null;
        }
        if (startListeners != null) {
            startListeners.clear();
            startListeners = null;
        }
        if (downloadMap != null) {
            downloadMap.clear();
            downloadMap = null;
        }
        if (stateListeners != null) {
            stateListeners.clear();
            stateListeners = null;
        }
        if (downloadListeners != null) {
            downloadListeners.clear();
            downloadListeners = null;
        }
    }

}
