/*
 * Lets the user confirm an Order passed through start and pay for it by one of three routes,
 * chosen with radio buttons. For WeChat or Alipay, the pay button posts the order id and route to
 * the trade-order endpoint. The returned orderString is turned into a WeChat PayReq, or passed to
 * an Alipay PayTask on a worker thread after a phone-state permission check. The parent route
 * opens ParentPayActivity instead. The Alipay result comes back through the main-thread handler,
 * which opens PayResultActivity on success, and that activity reads the order id saved here in
 * AppPreferences.
 */
package com.norteno.dahai.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.logging.util.Logger;
import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norteno.dahai.R;
import com.norteno.dahai.analytics.Analytics;
import com.norteno.dahai.database.UserDbManager;
import com.norteno.dahai.fragment.dialog.SimpleDialogFragment;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.httprequest.HttpRequestManager;
import com.norteno.dahai.httprequest.RequestTask;
import com.norteno.dahai.httprequest.callback.HttpResultCallback;
import com.norteno.dahai.model.pay.Order;
import com.norteno.dahai.model.pay.PayResult;
import com.norteno.dahai.model.pay.TradeOrder;
import com.norteno.dahai.tools.AppPreferences;
import com.norteno.dahai.tools.PriceFormatter;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;
import permissions.dispatcher.OnPermissionDenied;

/**
 * 描述：订单确认页面
 *
 */
@RuntimePermissions
public class PayActivity extends ToolbarActivity implements View.OnClickListener {
    /**
     * Extra key under which start stores the order and initData reads it back with
     * getSerializableExtra.
     */
    private static final String ORDER_EXTRA = "OrderExtra";
    /**
     * The what value the Alipay worker thread puts on its result message; handler ignores every
     * other value.
     */
    private static final int MSG_PAY_RESULT = 0X01;
    private static final String TAG11 = PayActivity.class.getSimpleName();

    private TextView payPriceView;
    private TextView totalPriceView;
    private TextView originPriceView;
    private TextView memberInfoView;
    private View wechatPayLayout;
    private View alipayLayout;
    private View parentPayLayout;
    private RadioButton wechatRadio;
    private RadioButton alipayRadio;
    private RadioButton parentRadio;
    private Button payButton;

    private Order order;
    private IWXAPI wxApi;
    private int currentPayWay;
    /**
     * Analytics parameters kept across pay-button clicks; each click overwrites the single "pay"
     * entry before the event is recorded.
     */
    private Map<String, String> payParams = new ArrayMap<>();

    /**
     * Puts the order in the intent as an extra, and initData reads it from there; a null order
     * leaves the page without prices and makes requestOrder do nothing.
     */
    public static void start(Context context, Order order) {
        Intent intent = new Intent(context, PayActivity.class);
        intent.putExtra(ORDER_EXTRA, order);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // initViews must run before setListeners, which attaches listeners to the view fields it
        // fills, and initData needs the price views to exist.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        initViews();
        setListeners();
        initData();
    }

    private void initViews() {
        setTitleText("确认支付");
        setNavigationIcon(R.drawable.icon_back);
        // The toolbar back icon goes through onBackPressed, so it shows the same cancel
        // confirmation as the system back key.
        setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        payPriceView = (TextView) findViewById(R.id.tv_pay_price);
        totalPriceView = (TextView) findViewById(R.id.tv_total_price);
        memberInfoView = (TextView) findViewById(R.id.tv_member_info);
        originPriceView = (TextView) findViewById(R.id.tv_origin_price);
        // The original price is drawn struck through, next to the current price shown in two
        // places.
        originPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        wechatPayLayout = findViewById(R.id.layout_wechat_pay);
        alipayLayout = findViewById(R.id.layout_alipay);
        parentPayLayout = findViewById(R.id.layout_parent_pay);
        wechatRadio = (RadioButton) findViewById(R.id.radio_wechat_pay);
        alipayRadio = (RadioButton) findViewById(R.id.radio_alipay);
        parentRadio = (RadioButton) findViewById(R.id.radio_parent_pay);
        payButton = (Button) findViewById(R.id.btn_pay);
    }

    private void setListeners() {
        wechatPayLayout.setOnClickListener(this);
        alipayLayout.setOnClickListener(this);
        parentPayLayout.setOnClickListener(this);
        // Each radio gets its own listener instance, and each one keeps at most one route checked.
        wechatRadio.setOnCheckedChangeListener(new PayWayCheckedListener());
        alipayRadio.setOnCheckedChangeListener(new PayWayCheckedListener());
        parentRadio.setOnCheckedChangeListener(new PayWayCheckedListener());
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first checked radio in this order counts. With none checked, no payment
                // starts, but an empty pay name is still logged and sent with the analytics event.
                String payWayName = "";
                if (wechatRadio.isChecked()) {
                    payWayName = "微信";
                    requestOrder("wxpay");
                } else if (alipayRadio.isChecked()) {
                    payWayName = "支付宝";
                    requestOrder("alipay");
                } else if (parentRadio.isChecked()) {
                    payWayName = "家长扫码支付";
                    // The parent route skips requestOrder, so no order id is saved here and no
                    // trade order is requested.
                    ParentPayActivity.start(PayActivity.this, order);
                }
                Logger.log(TAG11, "payWay: " + payWayName);
                payParams.put("pay", payWayName);
                Analytics.recordEventWithParams(PayActivity.this, "dhpay0025", payParams);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Clearing first means tapping a row leaves only that row's radio checked; a view id not
        // matched below leaves all three unchecked.
        clearPaySelection();
        switch (v.getId()) {
            case R.id.layout_wechat_pay:
                wechatRadio.setChecked(true);
                break;
            case R.id.layout_alipay:
                alipayRadio.setChecked(true);
                break;
            case R.id.layout_parent_pay:
                parentRadio.setChecked(true);
                break;
        }
    }

    private void clearPaySelection() {
        wechatRadio.setChecked(false);
        alipayRadio.setChecked(false);
        parentRadio.setChecked(false);
    }

    private void initData() {
        // When the extra is missing, the title and price views keep their layout text.
        order = (Order) getIntent().getSerializableExtra(ORDER_EXTRA);
        if (order != null) {
            memberInfoView.setText(order.getTitle());
            payPriceView.setText(PriceFormatter.formatPrice(order.getCurrentPrice()));
            totalPriceView.setText(PriceFormatter.formatPrice(order.getCurrentPrice()));
            originPriceView.setText(PriceFormatter.formatPrice(order.getOriginPrice()));
        }
        // wxApi is created and registered on every creation, and payWithWechat needs it to be set
        // here before any order is paid.
        wxApi = WXAPIFactory.createWXAPI(this, null);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    private void requestOrder(final String payWay) {
        if (order != null) {
            // Saved before the request is sent, so that PayResultActivity, which reads the id back
            // from AppPreferences, queries this order.
            AppPreferences.saveCurrentOrderId(this, order.getOrderId());
            ArrayMap<String, Object> params = new ArrayMap<>();
            params.put("order_id", order.getOrderId());
            params.put("payway", payWay);
            params.put("trade_type", "APP");
            HttpRequestManager.post(ApiUrls.URL_PAY_TRADE_ORDER, params, new HttpResultCallback<String>() {
                @Override
                public void onSuccess(RequestTask request, @Nullable String data) {
                    Logger.log(TAG11, data);
                    try {
                        JSONObject httpResult = new JSONObject(data);
                        int status = httpResult.getInt("status");
                        // Status 1 carries result.orderString and status 0 carries a message for
                        // the user; any other status is ignored. Malformed JSON shows the network
                        // error.
                        if (status == 1) {
                            JSONObject result = httpResult.getJSONObject("result");
                            String orderString = result.getString("orderString");
                            // The same orderString is parsed as JSON into a TradeOrder for WeChat
                            // but passed on unchanged for Alipay.
                            if ("wxpay".equals(payWay)) {
                                Gson gson = new GsonBuilder().create();
                                TradeOrder tradeOrder = gson.fromJson(orderString, TradeOrder.class);
                                payWithWechat(tradeOrder);
                            } else if ("alipay".equals(payWay)) {
                                // Goes through the permission helper, not straight to
                                // payWithAlipay, so the phone-state permission is checked first.
                                PayPhoneStatePermissions.requestPhoneState(PayActivity.this, orderString);
                            }
                            Logger.log(TAG11, orderString);
                        } else if (status == 0) {
                            String message = httpResult.getString("message");
                            Toast.makeText(PayActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(PayActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private void payWithWechat(TradeOrder tradeOrder) {
        if (tradeOrder != null) {
            // Compares the API level reported by the installed app with a fixed minimum; below it
            // only a toast is shown and no request is sent.
            boolean isPaySupported = wxApi.getWXAppSupportAPI() >= 570425345;
            if (!isPaySupported) {
                Toast.makeText(this, "您还没有安装微信或您的微信版本太低～", Toast.LENGTH_SHORT).show();
            } else {
                PayReq request = new PayReq();
                request.appId = tradeOrder.getAppId();
                request.partnerId = tradeOrder.getPartnerId();
                request.prepayId = tradeOrder.getPrepayId();
                // packageValue is a fixed string; every other field is copied from the TradeOrder
                // the server returned.
                request.packageValue = "Sign=WXPay";
                request.nonceStr = tradeOrder.getNonceStr();
                request.timeStamp = tradeOrder.getTimeStamp();
                request.sign = tradeOrder.getSign();
                wxApi.sendReq(request);
            }
        }
    }

    /**
     * Called through PayPhoneStatePermissions, which checks the permission first. An empty
     * orderString does nothing.
     */
    @NeedsPermission(Manifest.permission.READ_PHONE_STATE)
    protected void payWithAlipay(final String orderString) {
        if (!TextUtils.isEmpty(orderString)){
            // The PayTask call runs on a new thread. Its result map is sent to handler, so the
            // toasts and the next activity start on the main thread.
            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    PayTask alipay = new PayTask(PayActivity.this);
                    Map<String, String> result = alipay.payV2(orderString, true);
                    Log.d(TAG11, result.toString());
                    Message msg = new Message();
                    msg.what = MSG_PAY_RESULT;
                    msg.obj = result;
                    handler.sendMessage(msg);
                }
            };

            Thread payThread = new Thread(payRunnable);
            payThread.start();
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PAY_RESULT:
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(PayActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                        PayResultActivity.start(PayActivity.this, PayResultActivity.PAY_WAY_ALIPAY);
                    } else if (TextUtils.equals(resultStatus, "6001")) {
                        // 用户中途取消
                        Toast.makeText(PayActivity.this, "支付取消", Toast.LENGTH_SHORT).show();
                    } else {
                        // Any status other than the two checked above is logged with its result
                        // text and shown as a failure.
                        Logger.log(TAG11, "error: " + resultStatus + "-" + resultInfo);
                        Toast.makeText(PayActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Only the positive button acts: it records the cancel event with the current user id and
        // then finishes through super.onBackPressed. Otherwise the page stays open.
        SimpleDialogFragment dialogFragment = SimpleDialogFragment.newInstance(null, "支付未完成，确定取消？");
        dialogFragment.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Map<String, String> params = new ArrayMap<>();
                // Expects UserDbManager to have a current user when the dialog is confirmed.
                params.put("userID", String.valueOf(UserDbManager.getInstance(PayActivity.this).getCurrentUser().getUid()));
                params.put("page", "开通会员");
                Analytics.recordEventWithParams(PayActivity.this, "dhother0121", params);
                PayActivity.super.onBackPressed();
            }
        });
        dialogFragment.show(getSupportFragmentManager(), "CancelPayDialog");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the grant result to PayPhoneStatePermissions, the helper that requestOrder used to
        // ask for the permission.
        PayPhoneStatePermissions.handleRequestResult(this, requestCode, grantResults);
    }

    // Nothing is done when the phone state permission is refused.
    @OnPermissionDenied(Manifest.permission.READ_PHONE_STATE)
    void onPhoneStatePermissionRefused() {}

    /**
     * Any change clears all three radios and then restores the changed button's new state.
     * Checking wechat unchecks the rest, and unchecking a button leaves none checked.
     */
    private class PayWayCheckedListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            clearPaySelection();
            buttonView.setChecked(isChecked);
        }
    }
}
