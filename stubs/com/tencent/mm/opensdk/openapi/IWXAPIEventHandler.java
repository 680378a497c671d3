// Stand-in for the WeChat OpenSDK handler of WeChat's answers (the member the app implements).
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * Lacks onReq, which the OpenSDK interface also declares.
 */
public interface IWXAPIEventHandler {
    void onResp(BaseResp resp);
}
