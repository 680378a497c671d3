// Stand-in for the WeChat OpenSDK factory: a WeChat that takes pay requests and answers each one, as WeChat does, by
// starting the app's <package>.wxapi.WXPayEntryActivity; the answer is "cancelled" (-2), unless a test set the next one.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public class WXAPIFactory {

    /** The pay-capable API level the app checks for. */
    private static final int PAY_SUPPORTED_SDK_INT = 570425345;

    private static final String EXTRA_ERR_CODE = "wxapi_resp_errcode";
    private static final int ERR_USER_CANCEL = -2;

    private static volatile BaseReq lastRequest;
    private static volatile Integer nextErrCode;

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(final Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                // Always true, whereas the OpenSDK reports false when WeChat is missing.
                return true;
            }

            @Override
            public int getWXAppSupportAPI() {
                // Fixed here, where the OpenSDK reports the installed WeChat's level.
                return PAY_SUPPORTED_SDK_INT;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                lastRequest = req;
                Integer errCode = nextErrCode;
                nextErrCode = null;
                context.startActivity(new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity")
                        .putExtra(EXTRA_ERR_CODE, errCode == null ? ERR_USER_CANCEL : errCode));
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                BaseResp resp = new BaseResp() {
                };
                // Any intent is read as WeChat's answer; the OpenSDK returns false for intents
                // WeChat did not send.
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, ERR_USER_CANCEL);
                handler.onResp(resp);
                return true;
            }
        };
    }

    /** Test hook, never called by the app: the last request sent. */
    public static BaseReq lastRequestForTest() {
        return lastRequest;
    }

    /** Test hook, never called by the app: the errCode of the answer to the next request (once; 0 is paid). */
    public static void setNextErrCodeForTest(int errCode) {
        nextErrCode = errCode;
    }
}
