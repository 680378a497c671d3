/*
 * Wraps the list array of the download list and download detail replies; it is null if the key is
 * absent.
 */
package com.norteno.dahai.model.gson;

import java.util.ArrayList;

/**
 * 下载列表/下载详情接口的结果
 */
public class DownloadVideoResultBean {

    private ArrayList<DownloadVideoBean> list;

    public ArrayList<DownloadVideoBean> getList() {
        return list;
    }
}
