/*
 * Asks for fine location for SelectSchoolActivity and routes the outcome: start locating when
 * granted, otherwise tell the activity whether the user blocked further prompts or only denied
 * this one. No state is kept between the request and its result.
 */
package com.norteno.dahai.activity;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class LocationPermissionHelper {

  private static final String[] LOCATION_PERMISSIONS = new String[] { "android.permission.ACCESS_FINE_LOCATION" };

  private static final int REQUEST_CODE_LOCATION = 1;

  private LocationPermissionHelper() {
  }

  static void requestLocationPermission(SelectSchoolActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, LOCATION_PERMISSIONS)) {
      target.startLocating();
    } else {
      ActivityCompat.requestPermissions(target, LOCATION_PERMISSIONS, REQUEST_CODE_LOCATION);
    }
  }

  static void handleLocationPermissionResult(SelectSchoolActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CODE_LOCATION:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.startLocating();
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, LOCATION_PERMISSIONS)) {
          target.onLocationNeverAskAgain();
        } else {
          target.onLocationDenied();
        }
        break;
      default:
        break;
    }
  }

}
