// Stand-in for Umeng share's ShareAction: every share is reported done, asynchronously on the main looper; the last
// share is kept for tests to read.
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {

    private static volatile ShareAction lastShare;

    private SHARE_MEDIA platform;
    private UMShareListener callback;
    private UMWeb media;

    public ShareAction(Activity activity) {
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    public ShareAction withMedia(UMWeb media) {
        this.media = media;
        return this;
    }

    /**
     * Nothing reaches any platform, and the listener only ever gets onStart then onResult, never
     * onError or onCancel as Umeng sends on failure or cancel.
     */
    public void share() {
        lastShare = this;
        final SHARE_MEDIA sharedPlatform = platform;
        final UMShareListener listener = callback;
        if (listener == null) {
            return;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(sharedPlatform);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(sharedPlatform);
                    }
                });
            }
        });
    }

    /** Test hook, never called by the app: the last action shared. */
    public static ShareAction lastShareForTest() {
        return lastShare;
    }

    public SHARE_MEDIA getPlatform() {
        return platform;
    }

    public UMWeb getMedia() {
        return media;
    }
}
