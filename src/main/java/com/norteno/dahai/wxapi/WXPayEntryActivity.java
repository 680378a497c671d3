/*
 * Receives the pay SDK's answer. onCreate passes the starting intent to the SDK's handleIntent
 * with this activity as the handler, which delivers the answer to onResp. onResp either opens the
 * result screen or shows a toast, and it always finishes, so this activity never stays on screen.
 */
package com.norteno.dahai.wxapi;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.norteno.dahai.activity.BaseActivity;
import com.norteno.dahai.activity.PayResultActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat answers the app's pay request by starting this activity. The answer is handled as
 * PayActivity handles Alipay's: 0 paid, -2 cancelled, anything else failed.
 */
public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, null).handleIntent(getIntent(), this);
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only errCode 0 opens the result screen, marked as paid through this channel; cancel and
        // failure only show a toast.
        if (resp.errCode == 0) {
            PayResultActivity.start(this, PayResultActivity.PAY_WAY_WECHAT);
        } else if (resp.errCode == -2) {
            Toast.makeText(this, "支付取消", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show();
        }
        // Runs on every branch, after the result screen is started, so the user lands on that
        // screen or back where the pay request began.
        finish();
    }
}
