/*
 * Turns system network broadcasts into calls on one listener. Wi-Fi radio changes go to
 * onWifiStateChanged. Network-state and connectivity actions both lead to notifyNetwork, which
 * reads the active network and calls onNetworkChanged, so one change can reach the listener more
 * than once. Callers set a listener, call register, and later call unregister with the same
 * context.
 */
package com.norteno.dahai.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Reports network changes: connectivity (connected, on Wi-Fi) and the Wi-Fi radio being switched
 * on or off.
 */
public class WifiReceiver extends BroadcastReceiver {

    public interface OnNetworkChangeListener {
        void onNetworkChanged(boolean isConnected, boolean isWifi);

        void onWifiStateChanged(boolean isEnabled);
    }

    public interface WifiStateListener extends OnNetworkChangeListener {
    }

    /**
     * Both setters write this one field, so whichever was called last receives events; while it is
     * null, events are dropped.
     */
    private OnNetworkChangeListener listener;
    /**
     * Bound to the main looper, so the initial state post runs on the main thread whatever thread
     * called register.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept so that unregister can cancel the initial post if it has not run yet.
     */
    private Runnable postState;

    public void setOnNetworkChangeListener(OnNetworkChangeListener listener) {
        this.listener = listener;
    }

    public void setStateListener(WifiStateListener listener) {
        this.listener = listener;
    }

    /**
     * Registers for the three network actions. Without a sticky connectivity broadcast to deliver
     * at once, the current state is posted to the listener.
     */
    public void register(final Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // registerReceiver returns the last sticky broadcast matching the filter, which is also
        // delivered to onReceive; null means nothing arrives until the next change.
        if (context.registerReceiver(this, filter) == null) {
            postState = new Runnable() {
                @Override
                public void run() {
                    notifyNetwork(context);
                }
            };
            handler.post(postState);
        }
    }

    public void unregister(Context context) {
        // Cancelling first stops a pending initial post from reaching the listener after
        // unregistration; unregisterReceiver expects this receiver to be registered on that
        // context.
        handler.removeCallbacks(postState);
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            // A missing extra reads as WIFI_STATE_UNKNOWN, and only ENABLED counts as on, so
            // ENABLING, DISABLING and UNKNOWN all report false.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            if (listener != null) {
                listener.onWifiStateChanged(state == WifiManager.WIFI_STATE_ENABLED);
            }
        } else {
            notifyNetwork(context);
        }
    }

    private void notifyNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        if (listener != null) {
            // isWifi is only true when connected, and the short-circuit keeps info from being read
            // when it is null.
            listener.onNetworkChanged(connected, connected && info.getType() == ConnectivityManager.TYPE_WIFI);
        }
    }
}
