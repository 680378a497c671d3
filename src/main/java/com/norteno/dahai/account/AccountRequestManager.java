/*
 * Keeps one shared instance that posts an account request through HttpRequestManager and holds on
 * to the returned task so it can be cancelled later. requestLogin builds a form map and stores the
 * new task on every call, and cancelRequest cancels only the task stored most recently.
 */
package com.norteno.dahai.account;

import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;

import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.httprequest.HttpRequestManager;
import com.norteno.dahai.httprequest.RequestTask;
import com.norteno.dahai.httprequest.callback.HttpResultCallback;

import okhttp3.Request;

public class AccountRequestManager {
    private RequestTask request;

    public static final int TYPE_1 = 1, TYPE_2 = 2, TYPE_3 = 3, TYPE_4 = 4;

    private static AccountRequestManager instance;

    /**
     * Creates the instance on first use. The second null check inside the lock stops two threads
     * that both passed the first check from each creating an instance.
     */
    public static AccountRequestManager getInstance() {
        if (instance == null) {
            synchronized (AccountRequestManager.class) {
                if (instance == null) {
                    instance = new AccountRequestManager();
                }
            }
        }
        return instance;
    }

    public void requestLogin(String missionId, final String remark) {
        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("", "");
        map.put("", "");
        map.put("", "");
        // Each call overwrites the stored task, so cancelRequest can no longer reach a request
        // sent by an earlier call.
        request = HttpRequestManager.post(ApiUrls.URL_MISSION_LIST, map
                , new HttpResultCallback() {
                    @Override
                    public void onHttpResult(RequestTask request, @Nullable Object object) {

                    }

                    @Override
                    public void onFailure(Request request, Exception e) {
                        super.onFailure(request, e);
                    }
                });
    }

    public void cancelRequest() {
        if (request != null) {
            request.cancel();
            // Clearing the field makes later calls do nothing until another request is sent.
            request = null;
        }
    }

    interface AccountCallback {

        void onSuccess();

        void onFailure();
    }
}
