// Stand-in for Umeng share's UMShareAPI: every platform counts as installed; sign-in answers asynchronously on
// the main looper with ids derived from the platform and this device, so each platform/device pair keeps its own ids.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UMShareAPI {

    private static UMShareAPI instance;

    private final Context appContext;

    private UMShareAPI(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI(context);
        }
        return instance;
    }

    public void setShareConfig(UMShareConfig config) {
    }

    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        return true;
    }

    /**
     * Never leaves the app or asks the user, unlike Umeng, which signs in through the platform;
     * onError and onCancel never come.
     */
    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        if (listener == null) {
            return;
        }
        final Map<String, String> info = profileOf(platform);
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(platform);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete(platform, 2, info); // 2: a profile fetch
                    }
                });
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void release() {
    }

    /**
     * Gender and the empty icon URL are fixed, and the name is the first six hex digits of the
     * uid, where Umeng returns the account's own profile.
     */
    private Map<String, String> profileOf(SHARE_MEDIA platform) {
        String device = deviceId();
        String uid = idOf(platform + "/uid/" + device);
        Map<String, String> info = new HashMap<>();
        info.put("uid", uid);
        info.put("unionid", idOf(platform + "/unionid/" + device));
        info.put("name", "用户" + uid.substring(0, 6));
        info.put("gender", "男");
        info.put("iconurl", "");
        return info;
    }

    private static String idOf(String seed) {
        return UUID.nameUUIDFromBytes(seed.getBytes(Charset.forName("UTF-8"))).toString().replace("-", "");
    }

    /** ANDROID_ID, or a random id stored on first use when the device gives none. */
    private String deviceId() {
        String androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(androidId)) {
            return androidId;
        }
        SharedPreferences prefs = appContext.getSharedPreferences("umeng_socialize_stand_in", Context.MODE_PRIVATE);
        String stored = prefs.getString("device_id", null);
        if (stored == null) {
            stored = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", stored).apply();
        }
        return stored;
    }
}
