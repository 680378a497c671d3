/*
 * Static checks on the active network from ConnectivityManager; each returns false when there is
 * no manager, no active network, or a network that is not connected.
 */
package com.norteno.dahai.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态工具类
 */
public class NetworkUtils {

    /**
     * Null when the connectivity service is unavailable or no network is active; every public
     * check treats null as offline.
     */
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * 是否有可用的网络连接
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * Gives the same answer as isNetworkAvailable.
     */
    public static boolean isNetworkConnected(Context context) {
        return isNetworkAvailable(context);
    }

    /**
     * 当前连接是否为WiFi
     */
    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * True whenever Wi-Fi is not the connected network, including when offline or on mobile data.
     */
    public static boolean isNotWifi(Context context) {
        return !isWifiConnected(context);
    }

    /**
     * 当前连接是否为移动网络
     */
    public static boolean isMobileNetwork(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
