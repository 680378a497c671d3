// Stand-in for Baidu's LocationClient: after start() it posts one fix to the main looper, taken from the system
// properties dahai.location.lat / dahai.location.lng / dahai.location.city (default: Beijing).
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final List<BDLocationListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean started;

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    /**
     * The option is ignored in this stub, while the real client applies the mode, scan span and
     * the other settings to its fixes.
     */
    public void setLocOption(LocationClientOption option) {
    }

    /**
     * Only one fix follows each start() in this stub, whatever scan span was set; the real client
     * keeps reporting at that span.
     */
    public void start() {
        started = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                BDLocation location = new BDLocation(
                        Double.parseDouble(System.getProperty("dahai.location.lat", "39.9042")),
                        Double.parseDouble(System.getProperty("dahai.location.lng", "116.4074")),
                        System.getProperty("dahai.location.city", "北京市"));
                for (BDLocationListener listener : new ArrayList<>(listeners)) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }

    public void stop() {
        started = false;
    }
}
