/*
 * Turns sensor tilt into screen orientation requests for an Activity. An OrientationEventListener
 * reports the device angle; near 90 or 270 degrees the helper may switch the Activity to
 * landscape, and near 0 or 180 it may switch back to portrait. Two flags set by setRotationFlags
 * decide whether switching is allowed and track whether landscape has been reached. The listener
 * reports nothing until enable is called and stops after disable.
 */
package com.norteno.dahai.tools;

import android.app.Activity;
import android.view.OrientationEventListener;

import java.lang.ref.WeakReference;

public class OrientationHelper {

    private OrientationEventListener orientationListener;
    /**
     * When false the helper never requests a change, but it still updates landscapeActive.
     */
    private boolean rotationEnabled;
    /**
     * Becomes true once the Activity is actually landscape after a tilt to its side, and false
     * once it is portrait again after a tilt upright.
     */
    private boolean landscapeActive;

    public OrientationHelper(Activity activity) {
        // The listener holds the Activity only weakly and is built on the application context, so
        // it does not keep a finished Activity alive; once the Activity is gone, callbacks return
        // at once.
        final WeakReference<Activity> activityRef = new WeakReference<>(activity);
        orientationListener = new OrientationEventListener(activity.getApplicationContext()) {
            @Override
            public void onOrientationChanged(int degree) {
                Activity activity = activityRef.get();
                if (activity == null) {
                    return;
                }

                final boolean activityIsLandscape = ScreenOrientationUtils.isLandscape(activity);
                // -1 (orientation unknown) is excluded. Within 10° of 90 or 270 (device on its side)
                // the helper requests landscape. Within 10° of 0 or 180 (device upright) it requests
                // portrait. Angles between these bands change nothing.
                if ((degree <= 100 && degree >= 80) || (degree <= 280 && degree >= 260)) {
                    // For example, at 95 degrees with a portrait Activity, rotation enabled and
                    // landscapeActive false, landscape is requested; a later callback that sees
                    // the Activity in landscape then sets landscapeActive to true.
                    if (!activityIsLandscape && rotationEnabled && !landscapeActive) {
                        ScreenOrientationUtils.setLandscape(activity);
                    }
                    if (activityIsLandscape && !landscapeActive) {
                        landscapeActive = !landscapeActive;
                    }
                } else if ((degree > -1 && degree <= 10) || degree >= 350 || (degree <= 190 && degree >= 170)) {
                    // Returning to portrait needs the Activity in landscape with landscapeActive
                    // true, so portrait is only requested after a landscape change has been
                    // recorded.
                    if (activityIsLandscape && rotationEnabled && landscapeActive) {
                        ScreenOrientationUtils.setPortrait(activity);
                    }
                    if (!activityIsLandscape && landscapeActive) {
                        landscapeActive = !landscapeActive;
                    }
                }
            }
        };
    }

    public void enable() {
        orientationListener.enable();
    }

    public void disable() {
        orientationListener.disable();
    }

    /**
     * Overwrites both flags at once, so callers also reset the landscape state here.
     */
    public void setRotationFlags(boolean rotationEnabled, boolean landscapeActive) {
        this.rotationEnabled = rotationEnabled;
        this.landscapeActive = landscapeActive;
    }
}
