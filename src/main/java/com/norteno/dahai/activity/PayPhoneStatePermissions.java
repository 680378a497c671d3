/*
 * Gates an Alipay payment in PayActivity on the phone-state permission. requestPhoneState pays
 * immediately when the permission is held; otherwise it parks the payment in a static pending
 * request and asks the system. PayActivity must forward its permission result to
 * handleRequestResult. On a grant that method replays the parked payment, on refusal it reports
 * the refusal, and in both cases it then clears the pending request.
 */
package com.norteno.dahai.activity;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class PayPhoneStatePermissions {

    private static final String[] PHONE_STATE_PERMISSIONS = new String[]{
            Manifest.permission.READ_PHONE_STATE};
    private static final int REQUEST_CODE = 3;
    /**
     * One slot shared by all PayActivity instances: a second request made before the first result
     * arrives replaces the first payment's info.
     */
    private static GrantableRequest pendingRequest;

    private PayPhoneStatePermissions() {
    }

    static void requestPhoneState(final PayActivity target, final String payInfo) {
        if (PermissionUtils.hasSelfPermissions(target, PHONE_STATE_PERMISSIONS)) {
            target.payWithAlipay(payInfo);
        } else {
            pendingRequest = new PhoneStatePermissionRequest(target,payInfo);
            ActivityCompat.requestPermissions(target, PHONE_STATE_PERMISSIONS, REQUEST_CODE);
        }
    }

    static void handleRequestResult(PayActivity target, int requestCode, int[] grantResult) {
        switch (requestCode) {
            case REQUEST_CODE:
                if (PermissionUtils.verifyPermissions(grantResult)) {
                    // Null if no request is parked when a result for this code arrives, in which
                    // case a grant pays nothing.
                    if (pendingRequest != null) {
                        pendingRequest.grant();
                    }
                } else {
                    target.onPhoneStatePermissionRefused();
                }
                // Cleared after both grant and refusal so a later result cannot replay an old
                // payment.
                pendingRequest = null;
                break;
            default:
                break;
        }
    }

    /**
     * Carries the payment info alongside a weak activity reference. grant pays with the stored
     * info and cancel reports refusal; each method does nothing once the activity is gone.
     */
    private static final class PhoneStatePermissionRequest implements GrantableRequest {

        private final WeakReference<PayActivity> weakTarget;
        private final String payInfo;

        private PhoneStatePermissionRequest(PayActivity target,String payInfo) {
            weakTarget = new WeakReference<>(target);
            this.payInfo = payInfo;
        }

        @Override
        public void proceed() {
            PayActivity payActivity = weakTarget.get();
            if (payActivity==null){
                return;
            }
            ActivityCompat.requestPermissions(payActivity, PHONE_STATE_PERMISSIONS, REQUEST_CODE);
        }

        @Override
        public void cancel() {
            PayActivity payActivity = weakTarget.get();
            if (payActivity==null){
                return;
            }
            payActivity.onPhoneStatePermissionRefused();
        }

        @Override
        public void grant() {
            PayActivity payActivity = weakTarget.get();
            if (payActivity==null){
                return;
            }
            payActivity.payWithAlipay(payInfo);
        }
    }
}
