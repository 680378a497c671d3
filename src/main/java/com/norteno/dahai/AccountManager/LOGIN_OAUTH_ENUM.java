/*
 * Enumerates the login sources, a default plus three third-party platforms, each tagged with an
 * integer code.
 */
package com.norteno.dahai.AccountManager;

public enum LOGIN_OAUTH_ENUM {
    LOGIN_DEFALUT(0),
    LOGIN_QQ(1),
    LOGIN_WEIXIN(2),
    LOGIN_WEIBO(3),
    ;

    private LOGIN_OAUTH_ENUM(int mLoginType){
        this.mLoginType = mLoginType;
    }

    private int mLoginType;
}
