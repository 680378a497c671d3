// Stand-in for the WeChat OpenSDK request base class.
package com.tencent.mm.opensdk.modelbase;

/**
 * Empty, unlike the OpenSDK class, which holds transaction and openId and declares getType.
 */
public abstract class BaseReq {
}
