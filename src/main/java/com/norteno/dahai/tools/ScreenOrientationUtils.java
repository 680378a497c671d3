/*
 * Thin wrappers that read the Activity's current configuration or request a fixed landscape or
 * portrait orientation.
 */
package com.norteno.dahai.tools;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

/**
 * Reads and requests the screen orientation of an Activity.
 */
public class ScreenOrientationUtils {

    public static boolean isLandscape(Activity activity) {
        // Reports the current configuration, not the requested one, so right after setLandscape it
        // can still read portrait until the change is applied.
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static void setLandscape(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    public static void setPortrait(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
