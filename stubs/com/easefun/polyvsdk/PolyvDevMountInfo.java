// Stand-in for the Polyv video SDK's storage lookup: reports the external storage path.
package com.easefun.polyvsdk;

import android.content.Context;
import android.os.Environment;

public class PolyvDevMountInfo {
    private static final PolyvDevMountInfo INSTANCE = new PolyvDevMountInfo();

    public interface OnLoadCallback {
        void callback();
    }

    public static PolyvDevMountInfo getInstance() {
        return INSTANCE;
    }

    public void init(Context context, OnLoadCallback callback) {
        callback.callback();
    }

    /**
     * Always true in this stub; the real lookup checks whether the storage is mounted.
     */
    public boolean isSDCardAvaiable() {
        return true;
    }

    public String getInternalSDCardPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }
}
