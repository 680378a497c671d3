/*
 * Static helpers that keep no state; each reads the Context's resources, package manager or build
 * information on every call. The version lookups share getPackageInfo and fall back to "" or 0
 * when the package cannot be found.
 */
package com.norteno.dahai.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.TabLayout;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 屏幕、版本、签名等工具方法
 */
public class ScreenUtils {

    /**
     * Null when the package manager cannot find this package; the callers then return their
     * defaults.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 请求参数 app_version
     */
    public static String getAppVersion(Context context) {
        return getVersionName(context);
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * 签名：UTF-8 字节的 MD5，小写十六进制
     */
    public static String sign(String text) {
        try {
            // Null text throws NullPointerException.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns a negative byte into 0 to 255 so it prints as two
                // digits, e.g. byte -1 becomes 255 and prints as "ff"; %02x pads 0x0a to "0a", so
                // the result is always 32 characters.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Rethrown unchecked, so callers need no catch.
            throw new IllegalStateException(e);
        }
    }

    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the system resource is absent, and the height is then 0.
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * 设备信息，仅用于日志
     */
    public static String getDeviceInfo(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + ", " + metrics.widthPixels + "x" + metrics.heightPixels + ", density " + metrics.density;
    }

    /**
     * 精确到毫秒的时间戳，如 20240610123045123
     */
    public static String formatTimestamp(long millis) {
        // A new formatter on each call keeps calls on different threads independent, since
        // SimpleDateFormat is not thread-safe; the time uses the default time zone and the result
        // has 17 digits.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * 安装apk；Android 7.0 起经 FileProvider 提供文件
     */
    public static void installApk(Activity activity, Uri uri, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android 7.0 the uri argument is replaced, so file must be given; below that
            // version uri is used as given and file is ignored. The authority must match a
            // FileProvider declared for the package name plus ".fileprovider".
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 3dp at density 1.5 gives
        // 4.5 + 0.5 = 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 去除选项卡左右缝隙，使各选项卡等宽；之后加入的选项卡（如 setupWithViewPager 重建的）同样处理
     */
    public static void adjustTabLayout(Context context, TabLayout tabLayout) {
        // Assumes the TabLayout's first child is the LinearLayout holding the tab views; otherwise
        // the cast fails.
        LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            evenOutTab(tabStrip.getChildAt(i));
        }
        // Replaces any hierarchy listener already set on the strip.
        tabStrip.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                evenOutTab(child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
    }

    private static void evenOutTab(View tabView) {
        tabView.setPadding(0, 0, 0, 0);
        // Width 0 with weight 1 splits the strip equally among the tabs, whatever the width of
        // their text.
        tabView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
    }
}
