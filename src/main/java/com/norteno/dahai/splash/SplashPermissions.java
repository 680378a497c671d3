/*
 * Runs the permission flow for SplashActivity. It checks the three required permissions, shows a
 * rationale or asks the system for them, and then calls back into the activity's start or denied
 * handler.
 */
package com.norteno.dahai.splash;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class SplashPermissions {

  /**
   * The same three permissions named in the activity's annotations; both lists have to match.
   */
  private static final String[] REQUIRED_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
          Manifest.permission.WRITE_EXTERNAL_STORAGE};
  /**
   * The only request code handled in handlePermissionResult; results with any other code are
   * ignored.
   */
  private static final int REQUEST_CODE = 0;

  private SplashPermissions() {}

  /**
   * If all are already granted it starts at once. If any needs an explanation it shows the
   * rationale dialog; otherwise it asks the system, and the answer comes back through
   * onRequestPermissionsResult.
   */
  static void requestPermissions(SplashActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, REQUIRED_PERMISSIONS)) {
      target.startAfterPermissions();
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, REQUIRED_PERMISSIONS)) {
      target.showPermissionRationale(new ShowRationaleRequest(target));
    } else {
      ActivityCompat.requestPermissions(target, REQUIRED_PERMISSIONS, REQUEST_CODE);
    }
  }

  /**
   * The splash starts only if every result in grantResults is a grant; a single refusal closes it.
   */
  static void handlePermissionResult(SplashActivity target,  int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CODE:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.startAfterPermissions();
        } else {
          target.onPermissionDenied();
        }
        break;
      default:
        break;
    }
  }

  /**
   * Handed to the rationale dialog so that the proceed and cancel buttons can resume the flow.
   */
  private static final class ShowRationaleRequest implements PermissionRequest {
    /**
     * A weak reference, so a dialog outliving the activity does not keep it in memory; if the
     * activity is gone, both methods do nothing.
     */
    private final WeakReference<SplashActivity> weakTarget;

    private ShowRationaleRequest(SplashActivity target) {
      this.weakTarget = new WeakReference<>(target);
    }

    @Override
    public void proceed() {
      SplashActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, REQUIRED_PERMISSIONS, REQUEST_CODE);
    }

    @Override
    public void cancel() {
      SplashActivity target = weakTarget.get();
      if (target == null) return;
      target.onPermissionDenied();
    }
  }
}
