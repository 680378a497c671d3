/*
 * Runs a phone call from PayFailActivity behind the runtime CALL_PHONE permission.
 * requestCallPhone calls straight away when the permission is already held; otherwise it parks the
 * number in a pending request and asks the system. The activity's permission result must be passed
 * to handleCallPhonePermissionResult, which makes the parked call on grant or reports refusal,
 * then clears the parked request. The request holds the activity only through a WeakReference, so
 * the static field does not keep a finished activity alive, and a collected activity is simply
 * skipped.
 */
package com.norteno.dahai.activity;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class CallPhonePermissionHelper {

  private static final String[] CALL_PHONE_PERMISSIONS = new String[] { "android.permission.CALL_PHONE" };

  /**
   * Must match the case in handleCallPhonePermissionResult; results with any other request code
   * are ignored there.
   */
  private static final int REQUEST_CODE_CALL_PHONE = 4;
  // Call request kept until the permission result arrives
  private static GrantableRequest pendingRequest;

  private CallPhonePermissionHelper() {
  }

  static void requestCallPhone(PayFailActivity target, String phoneNumber) {
    if (PermissionUtils.hasSelfPermissions(target, CALL_PHONE_PERMISSIONS)) {
      target.callServiceTel(phoneNumber);
    } else {
      // The field is static, so only one call can wait at a time: a second request before the
      // result arrives replaces the first number.
      pendingRequest = new CallPhonePermissionRequest(target, phoneNumber);
      ActivityCompat.requestPermissions(target, CALL_PHONE_PERMISSIONS, REQUEST_CODE_CALL_PHONE);
    }
  }

  static void handleCallPhonePermissionResult(PayFailActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CODE_CALL_PHONE:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          if (pendingRequest != null) {
            pendingRequest.grant();
          }
        } else {
          target.onCallPhonePermissionRefused();
        }
        pendingRequest = null;
        break;
      default:
        break;
    }
  }

  private static final class CallPhonePermissionRequest implements GrantableRequest {
    private final WeakReference<PayFailActivity> weakTarget;
    private final String phoneNumber;

    private CallPhonePermissionRequest(PayFailActivity target, String phoneNumber) {
      this.weakTarget = new WeakReference<>(target);
      this.phoneNumber = phoneNumber;
    }

    @Override
    public void proceed() {
      PayFailActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, CallPhonePermissionHelper.CALL_PHONE_PERMISSIONS, REQUEST_CODE_CALL_PHONE);
    }

    @Override
    public void cancel() {
      PayFailActivity target = weakTarget.get();
      if (target == null) return;
      target.onCallPhonePermissionRefused();
    }

    @Override
    public void grant() {
      PayFailActivity target = weakTarget.get();
      if (target == null) {
        return;
      }
      target.callServiceTel(phoneNumber);
    }
  }
}
