/*
 * Callback contract for a download screen: reports network connectivity changes and single-item
 * updates.
 */
package com.norteno.dahai.download;

import android.support.annotation.NonNull;

public interface DownloadRefreshListener<T> {
	/**
	 * 网络状态改变回调
	 */
	public void onStateChanged(boolean isConnected, boolean isWifi);
	
	/**
	 * 下载项更新回调
	 * @param bean 更新的下载项实体
	 */
	public void onItemChanged(@NonNull T bean);
}
