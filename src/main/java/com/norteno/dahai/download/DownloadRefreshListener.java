package com.norteno.dahai.download;

import android.support.annotation.NonNull;

/**
 * Callbacks that report download changes to screens. T is the type of the download item.
 */
public interface DownloadRefreshListener<T> {
	/**
	 * 状态改变监听回调(全部暂停 或者 开始)
	 */
	public void onStateChanged(boolean isAllPaused, boolean isClickStart);
	
	/**
	 * 下载项更新回调
	 * @param bean 更新的下载项实体
	 */
	public void onItemChanged(@NonNull T bean);
}
