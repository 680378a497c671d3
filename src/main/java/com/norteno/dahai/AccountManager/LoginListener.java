/*
 * Callback contract through which a login helper reports start, success with a user-info map,
 * failure or cancellation, each tagged with the platform.
 */
package com.norteno.dahai.AccountManager;

import java.util.Map;

public interface LoginListener {

    int LOGIN_STATE_IDLE = 0;
    int LOGIN_STATE_PENDING = 1;
    int LOGIN_STATE_DONE = 2;

    void onStart(LOGIN_OAUTH_ENUM loginOauthEnum);

    void onComplete(LOGIN_OAUTH_ENUM loginOauthEnum, Map<String, String> info);

    void onError(LOGIN_OAUTH_ENUM loginOauthEnum, Throwable t);

    void onCancel(LOGIN_OAUTH_ENUM loginOauthEnum);
}
