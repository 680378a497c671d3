/*
 * Shows the payment-failure page with a customer service number. Tapping the number asks for the
 * call permission through CallPhonePermissionHelper, and once it is granted callServiceTel dials
 * the number shown. The system's permission answer is forwarded back to that helper, and a refusal
 * does nothing.
 */
package com.norteno.dahai.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.TextView;

import com.norteno.dahai.R;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;
import permissions.dispatcher.OnPermissionDenied;

/**
 * 描述：支付异常页面
 *
 */
@RuntimePermissions
public class PayFailActivity extends ToolbarActivity {
    private TextView serviceTelView;

    public static void start(Context context) {
        Intent intent = new Intent(context, PayFailActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_fail);
        initViews();
        setListeners();
    }

    private void initViews() {
        setTitleText("支付异常");
        setNavigationIcon(R.drawable.icon_back);
        setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The text of this view is the number that gets dialled.
        serviceTelView = (TextView) findViewById(R.id.tv_service_tel);
    }

    private void setListeners() {
        serviceTelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whatever text the layout shows is put after "tel:" in the call URI.
                CallPhonePermissionHelper.requestCallPhone(PayFailActivity.this,
                        serviceTelView.getText().toString());
            }
        });
    }

    @NeedsPermission(Manifest.permission.CALL_PHONE)
    void callServiceTel(String number) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        // ACTION_CALL needs CALL_PHONE, so the permission is checked again here; without it the
        // intent is built but never started.
        boolean isPermissionGranted = ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED;
        if (isPermissionGranted) {
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Lets the helper act on the user's answer to the call permission request made from the
        // click listener.
        CallPhonePermissionHelper.handleCallPhonePermissionResult(this, requestCode, grantResults);
    }

    // Nothing is done when the call permission is refused.
    @OnPermissionDenied(Manifest.permission.CALL_PHONE)
    void onCallPhonePermissionRefused() {}
}
