/*
 * Shows the success page built from the OrderStatus passed to start. Its message names the
 * purchased title in a bold, coloured span, and the button opens MainActivity.
 */
package com.norteno.dahai.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.logging.util.Logger;
import com.norteno.dahai.R;
import com.norteno.dahai.model.pay.OrderStatus;
import com.norteno.dahai.tools.SpanUtils;

/**
 * 描述：支付成功页面
 *
 */
public class PaySuccessActivity extends ToolbarActivity {
    private static final String TAG = PaySuccessActivity.class.getSimpleName();

    private TextView successTextView;
    private Button successButton;

    private static final String ORDER_STATUS_EXTRA = "OrderStatusExtra";

    public static void start(Context context, OrderStatus orderStatus) {
        Intent intent = new Intent(context, PaySuccessActivity.class);
        intent.putExtra(ORDER_STATUS_EXTRA, orderStatus);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_success);
        initViews();
        setListeners();
        showSuccessMessage();
    }

    private void initViews() {
        setTitleText("支付成功");
        setNavigationIcon(R.drawable.icon_back);
        setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        successTextView = (TextView) findViewById(R.id.tv_pay_success);
        successButton = (Button) findViewById(R.id.btn_pay_success);
    }

    private void setListeners() {
        successButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button opens MainActivity, while the toolbar icon only goes back through
                // onBackPressed.
                MainActivity.start(PaySuccessActivity.this);
            }
        });
    }

    private void showSuccessMessage() {
        // Expects the extra to hold an OrderStatus; a null desc leaves only the six-character
        // prefix in the message.
        OrderStatus orderStatus = (OrderStatus) getIntent().getSerializableExtra(ORDER_STATUS_EXTRA);
        StringBuilder successMessage = new StringBuilder("您成功开通了");
        if (orderStatus.getDesc() != null) {
            successMessage.append(orderStatus.getDesc().getTitle()).append("，账号即当日起可用183天！");
        }
        // The span runs from just after the prefix to the first full-width comma. Example: the
        // prefix has six characters, so start is 6; with a two-character title the comma is at 8,
        // and characters 6 and 7 are styled. Without a desc there is no comma, so end is -1.
        int start = successMessage.indexOf("了") + 1;
        int end = successMessage.indexOf("，");
        int color = getResources().getColor(R.color.colorPaySuccessMemberInfo);
        Logger.log(TAG, "start: " + start + ", end: " + end);
        successTextView.setText(SpanUtils.setForegroundAndStyle(successMessage, color, start, end, Typeface.BOLD));
    }
}
