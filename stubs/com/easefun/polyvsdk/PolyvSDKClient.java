// Stand-in for the Polyv video SDK client: a plain holder of the settings the app gives it.
package com.easefun.polyvsdk;

import android.content.Context;

import java.io.File;

public class PolyvSDKClient {
    private static final PolyvSDKClient INSTANCE = new PolyvSDKClient();

    private File downloadDir;

    public static PolyvSDKClient getInstance() {
        return INSTANCE;
    }

    /**
     * Does nothing in this stub; the real client keeps these account settings.
     */
    public void setConfig(String userId, String readToken, String writeToken, Context context) {
    }

    public void initSetting(Context context) {
    }

    public void setDownloadDir(File downloadDir) {
        this.downloadDir = downloadDir;
    }

    public File getDownloadDir() {
        return downloadDir;
    }
}
