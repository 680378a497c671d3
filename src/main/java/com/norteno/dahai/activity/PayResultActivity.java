/*
 * Confirms a finished payment with the server. It records a pay-way analytics event, waits two
 * seconds, then queries the status of the order id that PayActivity saved in AppPreferences. A
 * paid status hides the loading page and shows PaySuccessFragment. An unpaid answer is queried
 * again after three seconds and a failed request is retried at once, with retryCount limiting the
 * total to two queries before PayFailFragment is shown. The pay way passed to start only chooses
 * the analytics parameters.
 */
package com.norteno.dahai.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.logging.util.Logger;
import com.norteno.dahai.R;
import com.norteno.dahai.analytics.Analytics;
import com.norteno.dahai.fragment.PayFailFragment;
import com.norteno.dahai.fragment.PaySuccessFragment;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.httprequest.HttpRequestManager;
import com.norteno.dahai.httprequest.RequestTask;
import com.norteno.dahai.httprequest.callback.FinalTypeCaptureCallback;
import com.norteno.dahai.model.HttpResult;
import com.norteno.dahai.model.pay.OrderStatus;
import com.norteno.dahai.tools.AppPreferences;

import java.util.Map;

import okhttp3.Request;

/**
 * 描述：支付结果页面
 *
 */
public class PayResultActivity extends ToolbarActivity {
    private static final String TAG12 = PayResultActivity.class.getSimpleName();
    private static final String PAY_WAY_EXTRA = "PayWayExtra";
    /**
     * Default used when the intent has no pay-way extra; no pay name is then added to any event.
     */
    private static final int NO_PAY_WAY = -1;

    /**
     * Pay-way codes for start: initData gives 0 and 1 a pay name at once, while 2 is reported only
     * after a successful query.
     */
    public static final int PAY_WAY_WECHAT = 0;
    public static final int PAY_WAY_ALIPAY = 1;
    public static final int PAY_WAY_PARENT = 2;

    private LinearLayout loadingLayout;

    /**
     * Number of status queries sent so far; both callbacks stop retrying once it reaches 2.
     */
    private int retryCount;
    private int payWay;
    /**
     * Shared by the opening event and the success events; each use clears it first.
     */
    private Map<String, String> resultParams = new ArrayMap<>();

    public static void start(Context context, int payWay) {
        Intent intent = new Intent(context, PayResultActivity.class);
        intent.putExtra(PAY_WAY_EXTRA, payWay);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_result);
        showLoading();
        initData();
    }

    private void showLoading() {
        setTitleText("正在生成订单");
        setNavigationIcon(R.drawable.icon_back);
        setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar back icon goes to MainActivity instead of back to the payment page.
                MainActivity.startWithFlags(PayResultActivity.this, false, false);
            }
        });
        loadingLayout = (LinearLayout) findViewById(R.id.layout_loading_page);
        loadingLayout.setVisibility(View.VISIBLE);
    }

    private void initData() {
        payWay = getIntent().getIntExtra(PAY_WAY_EXTRA, NO_PAY_WAY);
        resultParams.clear();
        // For the parent code or a missing extra, the event below is still recorded, with no pay
        // entry.
        if (payWay != NO_PAY_WAY && payWay == PAY_WAY_WECHAT) {
            Logger.log(TAG12, "pay: 微信");
            resultParams.put("pay", "微信");
        } else if (payWay != NO_PAY_WAY && payWay == PAY_WAY_ALIPAY){
            Logger.log(TAG12, "pay: 支付宝");
            resultParams.put("pay", "支付宝");
        }
        Analytics.recordEventWithParams(this, "dhpay0026", resultParams);
        // Read once here; the delayed first query and every retry use this same id.
        final String orderId = AppPreferences.getCurrentOrderId(this);
        // Posted on loadingLayout, so the first query runs on the main thread two seconds later.
        loadingLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                queryOrderStatus(orderId);
            }
        }, 2000L);
    }

    private void queryOrderStatus(final String orderId) {
        // An empty or missing id sends nothing, so the loading page stays shown with no result
        // fragment.
        if (!TextUtils.isEmpty(orderId)) {
            // Counted before post: offline, onFailure runs inside post and retries at once.
            retryCount++;
            ArrayMap<String, Object> parameters = new ArrayMap<>();
            parameters.put("order_id", orderId);
            HttpRequestManager.post(ApiUrls.URL_PAY_ORDER_STATUS, parameters, new FinalTypeCaptureCallback<HttpResult<OrderStatus>>() {
                @Override
                public void onSuccess(RequestTask request, @Nullable HttpResult<OrderStatus> data) {
                    // A null body sends no retry and shows no result.
                    if (data != null) {
                        if (data.getStatus() == 1) {
                            loadingLayout.setVisibility(View.GONE);
                            showResultFragment(true, data.getResult());
                            // Only analytics follows, and a missing pay way skips it. Example: for
                            // PAY_WAY_PARENT, dhpay0026 is sent with pay=家长扫码支付; then pay is
                            // overwritten with the order title and money is added for dhpay0027.
                            if (payWay != NO_PAY_WAY) {
                                resultParams.clear();
                                if (payWay == PAY_WAY_PARENT) {
                                    resultParams.put("pay", "家长扫码支付");
                                    Analytics.recordEventWithParams(PayResultActivity.this, "dhpay0026", resultParams);
                                }
                                if (data.getResult() != null && data.getResult().getDesc() != null) {
                                    resultParams.put("pay", data.getResult().getDesc().getTitle());
                                    resultParams.put("money", data.getResult().getDesc().getCurrentPrice());
                                    Analytics.recordEventWithParams(PayResultActivity.this, "dhpay0027", resultParams);
                                }
                            }
                        } else {
                            // The first query leaves retryCount at 1, one retry raises it to 2,
                            // and the next unpaid answer shows the failure page. At most two
                            // queries go out.
                            if (retryCount < 2) {
                                loadingLayout.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        queryOrderStatus(orderId);
                                    }
                                }, 3000L);
                            } else {
                                loadingLayout.setVisibility(View.GONE);
                                showResultFragment(false, null);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Request response, Exception exception) {
                    super.onFailure(response, exception);
                    // Retries with no delay. Example: after the first failed query retryCount is
                    // 1, so one more query runs and raises it to 2; if that also fails, the
                    // failure page is shown.
                    if (retryCount < 2) {
                        Logger.log(TAG12, "retryCount: " + retryCount);
                        queryOrderStatus(orderId);
                    } else {
                        Logger.log(TAG12, "error");
                        loadingLayout.setVisibility(View.GONE);
                        showResultFragment(false, null);
                    }
                }
            });
        }
    }

    /**
     * Sets the title for the outcome and adds a result fragment to layout_container unless one is
     * already there; a fragment already in the container is kept whatever the outcome. A success
     * with a null OrderStatus and an empty container only changes the title.
     */
    private void showResultFragment(boolean isSuccess, OrderStatus orderStatus) {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.layout_container);
        if (isSuccess) {
            setTitleText("支付成功");
            if (currentFragment == null) {
                if (orderStatus == null) {
                    return;
                }
                currentFragment = PaySuccessFragment.newInstance(orderStatus);
            }
        } else {
            setTitleText("支付异常");
            if (currentFragment == null) {
                currentFragment = PayFailFragment.newInstance();
            }
        }
        // Allows state loss because the result may arrive after the activity saved its state.
        // Nothing is added once the activity is finishing, nor a fragment already in the container.
        if (!isFinishing() && !currentFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().add(R.id.layout_container, currentFragment).commitNowAllowingStateLoss();
        }
    }
}
