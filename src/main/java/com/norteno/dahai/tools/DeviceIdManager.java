/*
 * Produces an identifier that stays the same for the app on one device, kept in three places: a
 * private SharedPreferences entry and two plain files under the public Android and DCIM external
 * directories. getDeviceId reads the preference first. When it is missing, the id comes from
 * either file, or generateDeviceId creates one; whichever file exists is then copied into the
 * other, and the result is stored in the preference. When the preference is present, only missing
 * files are rewritten. The single instance is created lazily through getInstance.
 */
package com.norteno.dahai.tools;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.UUID;

/**
 * 获取设备唯一标识
 */

public class DeviceIdManager {

    // 单例设计模式
    private volatile static DeviceIdManager instance;

    // SharedPreferences文件名
    private static final String PREFS_NAME = "system_device_id";
    // 本地存储文件名
    private static final String FILE_NAME = "system_device_id";

    // 保存设备ID的key
    private static final String KEY_DEVICE_ID = "dervice_id";
    // 日志标志
    private static final String LOG_TAG = DeviceIdManager.class.getName();

    // 设备唯一标识存储路径
    private static final String androidDeviceIdFile = Environment.getExternalStoragePublicDirectory("Android")
            + File.separator + FILE_NAME;
    /**
     * Second copy of the id; getDeviceId fills either file from the other when only one can be
     * read.
     */
    private static final String dcimDeviceIdFile = Environment.getExternalStoragePublicDirectory("DCIM")
            + File.separator + FILE_NAME;

    public static DeviceIdManager getInstance() {
        // Double-checked locking: the volatile field makes the instance written inside the lock
        // visible to threads that skip the lock on the first null check.
        if (instance == null) {
            synchronized (DeviceIdManager.class) {
                if (instance == null) {
                    instance = new DeviceIdManager();
                }
            }
        }
        return instance;
    }

    /**
     * 获取设备ID
     */
    public String getDeviceId(Activity context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String deviceId = preferences.getString(KEY_DEVICE_ID, null);

        // With no stored preference, an id from either file is reused before a new one is
        // generated.
        if (deviceId == null) { //没有读取到保存的值
            String generatedId = null;
            //尝试读取本地文件中的内容
            if (readAndroidDeviceIdFile() == null) {
                if (readDcimDeviceIdFile() == null) {
                    // generateDeviceId writes both files itself and returns the id, which is used
                    // when the files can't be written.
                    generatedId = generateDeviceId(context);
                }
            }
            //两个文件互相补齐
            if (readAndroidDeviceIdFile() == null) {
                // If neither file can be read here, the argument is null, and Writer.write(null)
                // throws a NullPointerException that the write method's catch absorbs, leaving the
                // file unwritten.
                writeAndroidDeviceIdFile(readDcimDeviceIdFile());
            }

            if (readDcimDeviceIdFile() == null) {
                writeDcimDeviceIdFile(readAndroidDeviceIdFile());
            }

            //保存到偏好设置文件中
            deviceId = readAndroidDeviceIdFile();
            // The Android file is read first, so an id already on disk takes precedence over
            // generatedId.
            if (deviceId == null) {
                deviceId = generatedId;
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(KEY_DEVICE_ID, deviceId);
            // apply writes to disk asynchronously, but the in-memory value is visible at once to
            // later getDeviceId calls.
            editor.apply();
        } else {
            //deviceid不为null而文件为null时重新写入
            if (readAndroidDeviceIdFile() == null) {
                writeAndroidDeviceIdFile(deviceId);
            }
            if (readDcimDeviceIdFile() == null) {
                writeDcimDeviceIdFile(deviceId);
            }
        }
        return deviceId;
    }

    /**
     * 生成设备ID
     */
    @SuppressLint("HardwareIds")
    private String generateDeviceId(Activity context) {
        // A random UUID is the default, kept when the phone-state permission is missing or the
        // telephony service is unavailable.
        String deviceId = UUID.randomUUID().toString();
        //读取设备ID
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager
                .PERMISSION_GRANTED) {
            // The permission request is asynchronous, with request code 1000. This call still
            // returns the UUID, and once it is stored in the preference, a permission granted
            // later doesn't replace it.
            ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.READ_PHONE_STATE}, 1000);
        } else {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    deviceId = telephonyManager.getDeviceId();
                }
                // Empty results and any of the listed placeholder strings are replaced with a
                // fresh UUID.
                if (TextUtils.isEmpty(deviceId) || "0000000000000".equals(deviceId) || "zeros".equals(deviceId)
                        || "asterisks".equals(deviceId)) {
                    deviceId = UUID.randomUUID().toString();
                }
            } catch (Exception e) {
                // An exception keeps whatever value deviceId held at that point.
                e.printStackTrace();
            }
        }
        //写入文件
        writeAndroidDeviceIdFile(deviceId);
        writeDcimDeviceIdFile(deviceId);
        return deviceId;
    }

    /**
     * 读取本地存储设备ID文件内容
     */
    private String readAndroidDeviceIdFile() {
        // Returns only the first line, or null when the file can't be opened or is empty. The
        // reader is closed in finally whether or not reading succeeded.
        BufferedReader bufferedReader = null;
        String deviceId = null;

        try {
            File desFile = new File(androidDeviceIdFile);
            bufferedReader = new BufferedReader(new FileReader(desFile));
            deviceId = bufferedReader.readLine();
        } catch (Exception e) {
            //非法读取此文件，无需处理
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return deviceId;
    }

    /**
     * 保存设备ID到本地文件
     */
    private void writeAndroidDeviceIdFile(String deviceId) {
        // FileWriter truncates any existing file, and the id is written without a line ending, so
        // readLine returns it whole. try-with-resources closes the writer, and failures are only
        // printed.
        try (FileWriter fileWriter = new FileWriter(new File(androidDeviceIdFile))) {
            fileWriter.write(deviceId);
            fileWriter.flush();
        } catch (Exception e) {
            //非法写此文件，无需处理
            e.printStackTrace();
        }
    }

    /**
     * 读取本地存储设备ID文件内容
     */
    private String readDcimDeviceIdFile() {
        // Same logic as readAndroidDeviceIdFile, on the DCIM path.
        BufferedReader bufferedReader = null;
        String deviceId = null;

        try {
            File desFile = new File(dcimDeviceIdFile);
            bufferedReader = new BufferedReader(new FileReader(desFile));
            deviceId = bufferedReader.readLine();
        } catch (Exception e) {
            //非法读取此文件，无需处理
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return deviceId;
    }

    /**
     * 保存设备ID到本地文件
     */
    private void writeDcimDeviceIdFile(String deviceId) {
        // Same as writeAndroidDeviceIdFile but on the DCIM path, overwriting any existing content.
        try (FileWriter fileWriter = new FileWriter(new File(dcimDeviceIdFile))) {
            fileWriter.write(deviceId);
            fileWriter.flush();
        } catch (Exception e) {
            //非法写此文件，无需处理
            e.printStackTrace();
        }
    }
}
