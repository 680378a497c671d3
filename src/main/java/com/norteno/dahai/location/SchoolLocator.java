/*
 * Finds schools near the device. A location fix from the Baidu location client is posted as
 * lat/lng to the school-location API, and the parsed list or an error message goes to the
 * registered SchoolCallback. It is a lazily created singleton: callers use getInstance, then
 * setCallback, then start. destroy stops the client, cancels a pending request and drops the
 * singleton, so the next getInstance builds a fresh client.
 */
package com.norteno.dahai.location;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;

import com.logging.util.Logger;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.httprequest.HttpRequestManager;
import com.norteno.dahai.httprequest.RequestTask;
import com.norteno.dahai.httprequest.callback.HttpResultCallback;
import com.norteno.dahai.model.SchoolBean;
import com.norteno.dahai.model.SchoolListBean;

import java.util.ArrayList;

import okhttp3.Request;

/**
 * <pre>
 *     desc   :	通过定位获取学校列表
 * </pre>
 */
public class SchoolLocator {


    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private static volatile SchoolLocator instance = null;

    /**
     * Static and assigned by initClient; once destroy sets it to null, start on any reference does
     * nothing until getInstance builds a new client.
     */
    private static LocationClient locationClient = null;

    /**
     * Field initializers run before the constructor body, so initClient registers a listener that
     * is already non-null.
     */
    private BDLocationListener locationListener = new LocationReceiver();

    /**
     * Holds the latest request so destroy can cancel it; each new fix replaces it.
     */
    private RequestTask request;

    private SchoolCallback callback;

    private ArrayList<SchoolBean> schools;

    private SchoolLocator(Context context) {
        initClient(context);
    }

    public static SchoolLocator getInstance(Context context) {
        if (instance == null) {
            synchronized (SchoolLocator.class) {
                if (instance == null) {
                    // Passes the application context so the singleton holds no Activity; the
                    // context given on later calls is ignored.
                    instance = new SchoolLocator(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /*
     * 定位回调，获取学校列表
     */
    private class LocationReceiver implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // A null fix is reported as a failure, and no request is sent.
            if (location == null) {
                if (callback != null)
                    callback.onFailure("location is null");
            } else {
                double lat = location.getLatitude();
                double lng = location.getLongitude();
                Logger.e("cityName: " + location.getCity() + "   lat:  " + lat + "lng:  " + lng);
                requestSchools(lat, lng);
            }
        }
    }

    private void requestSchools(double lat, double lng) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("lng", lng);
        params.put("lat", lat);
        request = HttpRequestManager.post(ApiUrls.URL_SCHOOL_LOCATION, params, new HttpResultCallback<SchoolListBean>() {
            @Override
            public void onSuccess(RequestTask task, @Nullable SchoolListBean schoolList) {
                // The callback is read when the response arrives, so one set or cleared after
                // start() is the one used; schoolList may be null.
                if (callback != null)
                    callback.onSuccess(schoolList);
            }

            @Override
            public void onError(int errorCode, String msg) {
                if (callback != null)
                    callback.onFailure(msg);
            }

            @Override
            public void onFailure(Request request, Exception e) {
                // A failure without an exception falls back to a fixed message, so the callback
                // never receives a null message from this path.
                if (callback != null)
                    callback.onFailure(e == null ? "network error" : e.getMessage());
            }
        });
    }

    /**
     * 注册回调
     */
    public SchoolLocator setCallback(SchoolCallback callback) {
        // Returns this so calls chain as getInstance(ctx).setCallback(cb).start().
        this.callback = callback;
        return this;
    }

    private void initClient(Context context) {
        locationClient = new LocationClient(context.getApplicationContext());
        locationClient.registerLocationListener(locationListener);

        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式为高精度
        option.setCoorType("bd09ll");//设置返回的定位结果坐标系
        // A span of 0 asks for one fix per start() instead of repeated updates.
        option.setScanSpan(0);//设置发起定位请求的间隔
        option.setIsNeedAddress(true);//设置需要地址信息
        option.setOpenGps(true);//设置使用gps
        option.setLocationNotify(false);
        option.setIsNeedLocationDescribe(false);
        option.setIsNeedLocationPoiList(false);//设置不需要POI结果
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        option.setEnableSimulateGps(false);

        locationClient.setLocOption(option);
    }


    public SchoolLocator start() {
        if (locationClient != null) {
            locationClient.start();
            Logger.e("开始定位");
        }

        // Returns the static instance rather than this, so after destroy it returns null.
        return instance;
    }


    public void destroy() {
        if (request != null) {
            request.cancel();
            request = null;
        }
        // Stops the client before unregistering the listener, and nulls both fields so a second
        // destroy skips this block.
        if (locationClient != null && locationListener != null) {
            locationClient.stop();
            locationClient.unRegisterLocationListener(locationListener);
            locationClient = null;
            locationListener = null;
        }
        // Clearing the callback drops any response that arrives later, and clearing instance makes
        // the next getInstance rebuild the client.
        callback = null;
        instance = null;
    }

    /**
     * onSuccess may receive a null list; onFailure receives the error message.
     */
    public interface SchoolCallback {
        void onSuccess(SchoolListBean schoolList);

        void onFailure(String msg);
    }

}
