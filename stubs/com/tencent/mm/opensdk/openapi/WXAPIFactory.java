// Stand-in for the WeChat OpenSDK factory: a WeChat that takes pay requests and never pays (billing is not reachable).
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class WXAPIFactory {

    /** The pay-capable API level the app checks for. */
    private static final int PAY_SUPPORTED_SDK_INT = 570425345;

    private static volatile BaseReq lastRequest;

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public int getWXAppSupportAPI() {
                return PAY_SUPPORTED_SDK_INT;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                lastRequest = req;
                return true;
            }
        };
    }

    /**
     * Test hook, never called by the app: the last request sent. The app has no WeChat result receiver, so there is
     * no success to report back to it.
     */
    public static BaseReq lastRequestForTest() {
        return lastRequest;
    }
}
