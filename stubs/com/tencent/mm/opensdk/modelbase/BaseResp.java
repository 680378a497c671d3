// Stand-in for the WeChat OpenSDK response base class (the field the app reads).
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {
    /**
     * Only errCode; the OpenSDK class also holds errStr, transaction and openId.
     */
    public int errCode;
}
