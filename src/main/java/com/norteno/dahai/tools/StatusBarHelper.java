/*
 * Static window changes chosen by API level: from Marshmallow the bar is coloured with matching
 * dark or light icons, Lollipop colours it, KitKat can only make it translucent, and older
 * versions are left unchanged. Colouring and the transparent full-screen layout both clear the
 * translucent flag, so the last call decides the look.
 */
package com.norteno.dahai.tools;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.norteno.dahai.R;

/**
 * Colours the status bar or makes it translucent, as far as the platform version allows.
 */
public class StatusBarHelper {

    /**
     * From Marshmallow the bar takes colorPrimaryDark here; older versions are handled by the
     * caller.
     */
    public static void setupStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setStatusBarColor(activity, R.color.colorPrimaryDark);
        }
    }

    /**
     * Lollipop and above only. From Marshmallow a light colour also gets dark status bar icons.
     */
    public static void setStatusBarColor(Activity activity, @ColorRes int colorRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int color = ContextCompat.getColor(activity, colorRes);
            Window window = activity.getWindow();
            // The translucent flag would override the colour, and
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for setStatusBarColor to take effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View decorView = window.getDecorView();
                // Reads the current flags and changes only the light-status-bar bit, so other
                // system UI flags are kept.
                int flags = decorView.getSystemUiVisibility();
                // Luminance runs from 0 to 1: white (1.0) gets dark icons, while black (0) or a
                // mid-dark colour keeps light ones; the cut is strictly above 0.5.
                if (ColorUtils.calculateLuminance(color) > 0.5) {
                    flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                decorView.setSystemUiVisibility(flags);
            }
        }
    }

    /**
     * KitKat's translucent status flag.
     */
    public static void setTranslucentFlag(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * The content is laid out under a transparent status bar (translucent on KitKat).
     */
    public static void setTranslucentStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // setSystemUiVisibility replaces all flags, so a light-status-bar bit set earlier is
            // dropped; LAYOUT_FULLSCREEN with LAYOUT_STABLE lets content draw under the bar.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else {
            // Below KitKat this does nothing.
            setTranslucentFlag(activity);
        }
    }

    public static void setTranslucent(Activity activity) {
        setTranslucentStatusBar(activity);
    }
}
