/*
 * Runs the runtime check for fine location on behalf of MainActivity and routes each outcome back
 * to it. requestLocationPermission starts locating at once when the permission is held. Otherwise
 * it either shows the activity's rationale with a request object or asks the system directly. The
 * system's answer comes back through handleRequestResult, which the activity must forward from its
 * permission-result callback. Both paths use REQUEST_CODE, and results arriving under any other
 * code are ignored here.
 */
package com.norteno.dahai.activity;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class MainActivityLocationPermissions {

    private static final String[] LOCATION_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION};
    private static final int REQUEST_CODE = 2;

    private MainActivityLocationPermissions() {
    }

    static void requestLocationPermission(MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, LOCATION_PERMISSIONS)) {
            target.startLocating();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target,LOCATION_PERMISSIONS)) {
            target.showLocationRationale(new LocationPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, LOCATION_PERMISSIONS, REQUEST_CODE);
        }
    }

    /**
     * A granted result starts locating. On denial, a false rationale flag means the user chose not
     * to be asked again, so that case is reported apart from a plain denial.
     */
    static void handleRequestResult(MainActivity target,int requestCode, int[] grantResult) {
        switch (requestCode) {
            case REQUEST_CODE:
                if (PermissionUtils.verifyPermissions(grantResult)) {
                    target.startLocating();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target,LOCATION_PERMISSIONS)) {
                    target.onLocationNeverAskAgain();
                } else {
                    target.onLocationDenied();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handed to the rationale UI. proceed sends the same system request again, and cancel reports
     * a denial.
     */
    private static final class LocationPermissionRequest implements PermissionRequest {

        /**
         * Weak so the pending rationale does not keep a destroyed activity reachable; once the
         * activity is cleared, proceed and cancel do nothing.
         */
        private final WeakReference<MainActivity> weakTarget;

        private LocationPermissionRequest(MainActivity target) {
            weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            MainActivity mainActivity = weakTarget.get();
            if (mainActivity==null){
                return;
            }
            ActivityCompat.requestPermissions(mainActivity, LOCATION_PERMISSIONS, REQUEST_CODE);
        }

        @Override
        public void cancel() {
            MainActivity mainActivity = weakTarget.get();
            if (mainActivity==null){
                return;
            }
            mainActivity.onLocationDenied();
        }
    }
}
