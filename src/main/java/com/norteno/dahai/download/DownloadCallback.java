package com.norteno.dahai.download;

import android.support.annotation.NonNull;

import com.easefun.polyvsdk.PolyvDownloaderErrorReason;

/**
 * 下载回调
 */
public interface DownloadCallback<T> {
    /**
     * 开始下载
     */
    void onStart(@NonNull String polyvId);

    /**
     * 下载中
     * @param polyvId 视频ID
     */
    void onProgress(@NonNull String polyvId, long current, long total);

    /**
     * 下载出错
     */
    void onError(@NonNull String polyvId, @NonNull PolyvDownloaderErrorReason reason);

    /**
     * 暂停完成
     * @param polyvId 视频ID
     */
    void onPaused(@NonNull String polyvId);

    /**
     * 下载项更新回调
     * @param bean 更新的下载项实体
     */
    void onItemUpdated(@NonNull T bean);

    /**
     * 网络状态改变回调
     * @param isConnected 是否连接了网络
     * @param isWifi 是否是 WiFi
     */
    void onStateChanged(boolean isConnected, boolean isWifi);
}
