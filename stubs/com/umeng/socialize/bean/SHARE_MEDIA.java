// Stand-in for Umeng share's platform enum (the platforms the app names).
package com.umeng.socialize.bean;

/**
 * Five platforms only; Umeng's enum lists many more.
 */
public enum SHARE_MEDIA {
    QQ, WEIXIN, WEIXIN_CIRCLE, SINA, MORE
}
