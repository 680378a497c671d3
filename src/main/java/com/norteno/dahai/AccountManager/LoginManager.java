/*
 * Runs a third-party OAuth login through the Umeng share SDK behind a lazily created singleton.
 * login builds a config that asks for authorization when fetching user info, maps the enum to a
 * SHARE_MEDIA, and requests platform info. The SDK callbacks are translated back through
 * toLoginOauth and forwarded to the listener registered with setListener. The host activity must
 * pass its onActivityResult calls on so the SDK can finish the flow, and release drops the SDK
 * handle.
 */
package com.norteno.dahai.AccountManager;

import android.app.Activity;
import android.content.Intent;

import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareConfig;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

public class LoginManager implements LoginProvider {

    private UMShareAPI shareApi;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private volatile static LoginManager instance;

    private LoginListener listener;

    /**
     * The first null check skips locking once the instance exists; the second, under the lock,
     * stops two racing threads from each creating one.
     */
    public static LoginManager getInstance() {
        if (instance == null) {
            synchronized (LoginManager.class) {
                if (instance == null) {
                    instance = new LoginManager();
                }
            }
        }
        return instance;
    }

    @Override
    public LoginManager login(Activity activity,LOGIN_OAUTH_ENUM loginOauthEnum) {
        UMShareConfig mShareConfig = new UMShareConfig();
        mShareConfig.isNeedAuthOnGetUserInfo(true);
        // Kept in a field so onActivityResult can forward results to it; each login call replaces
        // it.
        shareApi = UMShareAPI.get(activity);
        shareApi.setShareConfig(mShareConfig);
        // QQ is the fallback, so LOGIN_DEFALUT or null starts a QQ login here, whereas
        // toShareMedia maps those to MORE.
        SHARE_MEDIA type = SHARE_MEDIA.QQ;
        if (LOGIN_OAUTH_ENUM.LOGIN_QQ == loginOauthEnum) {
            type = SHARE_MEDIA.QQ;
        } else if (LOGIN_OAUTH_ENUM.LOGIN_WEIXIN == loginOauthEnum) {
            type = SHARE_MEDIA.WEIXIN;
        } else if (LOGIN_OAUTH_ENUM.LOGIN_WEIBO == loginOauthEnum) {
            type = SHARE_MEDIA.SINA;
        }
        // Each callback reads listener when it fires, so a listener set or cleared after login
        // still applies, and a null listener silently drops the event; the SDK's action code is
        // not passed on.
        shareApi.getPlatformInfo(activity, type, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA media) {
                if (listener != null) {
                    listener.onStart(toLoginOauth(media));
                }
            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> info) {
                if (listener != null) {
                    listener.onComplete(toLoginOauth(platform), info);
                }
            }

            @Override
            public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                if (listener != null) {
                    listener.onError(toLoginOauth(platform), t);
                }
            }

            @Override
            public void onCancel(SHARE_MEDIA platform, int action) {
                if (listener != null) {
                    listener.onCancel(toLoginOauth(platform));
                }
            }
        });
        // Returns the singleton so calls can be chained.
        return this;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // shareApi is null before the first login and after release, and results are then ignored.
        if (shareApi != null) {
            shareApi.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    @Override
    public void release() {
        // Only the SDK handle is cleared; the listener stays registered.
        shareApi = null;
    }

    /**
     * Example: LOGIN_WEIBO gives SINA, while LOGIN_DEFALUT or null gives MORE.
     */
    public static SHARE_MEDIA toShareMedia(LOGIN_OAUTH_ENUM loginOauthEnum) {
        SHARE_MEDIA type = SHARE_MEDIA.MORE;
        if (LOGIN_OAUTH_ENUM.LOGIN_QQ == loginOauthEnum) {
            type = SHARE_MEDIA.QQ;
        } else if (LOGIN_OAUTH_ENUM.LOGIN_WEIXIN == loginOauthEnum) {
            type = SHARE_MEDIA.WEIXIN;
        } else if (LOGIN_OAUTH_ENUM.LOGIN_WEIBO == loginOauthEnum) {
            type = SHARE_MEDIA.SINA;
        }
        return type;
    }

    /**
     * Reverse mapping; any other media, including null, gives LOGIN_DEFALUT.
     */
    public static LOGIN_OAUTH_ENUM toLoginOauth(SHARE_MEDIA shareMedia) {
        LOGIN_OAUTH_ENUM type = LOGIN_OAUTH_ENUM.LOGIN_DEFALUT;
        if (SHARE_MEDIA.QQ == shareMedia) {
            type = LOGIN_OAUTH_ENUM.LOGIN_QQ;
        } else if (SHARE_MEDIA.WEIXIN == shareMedia) {
            type = LOGIN_OAUTH_ENUM.LOGIN_WEIXIN;
        } else if (SHARE_MEDIA.SINA == shareMedia) {
            type = LOGIN_OAUTH_ENUM.LOGIN_WEIBO;
        }
        return type;
    }
}
