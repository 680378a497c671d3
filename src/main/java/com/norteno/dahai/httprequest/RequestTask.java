/*
 * Read-only handle for one request, holding the id HttpRequestManager assigned and the full url
 * string; cancel passes the id back to the manager.
 */
package com.norteno.dahai.httprequest;

/**
 * 网络请求任务对象
 */
public class RequestTask {

    private int id;
    private String url;

    protected RequestTask(int id, String url) {
        this.id = id;
        this.url = url;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public void cancel() {
        HttpRequestManager.cancel(id);
    }

    @Override
    public String toString() {
        return "Id: " + id + " Url: " + url;
    }
}
