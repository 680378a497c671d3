/*
 * Builds and creates the app's folders on external storage: a root folder, with a .nomedia file so
 * the media scanner skips it, and video cache, photo and download paths. getAppDir returns null
 * when external storage can't be written, and the folder getters built on it pass that null on;
 * getDownloadFile returns an empty string instead. getDownloadDir instead builds its path from the
 * filesystem root.
 */
package com.norteno.dahai.tools;

import android.os.Environment;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;

public class StoragePaths {
    public static final String PHOTO_DIR_NAME = "Photo";
    public static final String APK_SUFFIX = ".apk";
    public static final String DOWNLOAD_DIR_NAME = "download";
    private static final String APP_DIR_NAME = "Dahai";
    private static final String VIDEO_CACHE_DIR_NAME = "VideoCache";

    /**
     * 获取视频缓存的存储路径
     */
    @Nullable
    public static String getVideoCacheDir() {
        String videoCacheDir = null;
        // 获取APP根目录
        String appDir = getAppDir();
        // Depends on getAppDir, so the cache folder exists only when external storage is writable;
        // otherwise null is returned.
        if (appDir != null) {
            videoCacheDir = appDir + File.separator + VIDEO_CACHE_DIR_NAME;
            File dir = new File(videoCacheDir);
            if (!dir.exists()) {
                dir.mkdir();
            }
        }
        return videoCacheDir;
    }

    /**
     * 获取APP根目录
     */
    public static String getAppDir() {
        String dahaiDir = null;

        File root = Environment.getExternalStorageDirectory();
        // Everything below, folder creation included, runs only when the external storage root can
        // be written.
        if (root.canWrite()) {
            dahaiDir = root.toString() + File.separator + APP_DIR_NAME;
            File dir = new File(dahaiDir);
            if (!dir.exists()) {
                // mkdir creates one level, which is enough because the external storage root
                // already exists.
                dir.mkdir();
            }

            // 添加no media
            File noMediaFile = new File(dahaiDir + File.separator + ".nomedia");
            if (!noMediaFile.exists()) {
                try {
                    noMediaFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return dahaiDir;
    }

    public static String getPhotoDir() {
        String photoDir = null;

        String appDir = getAppDir();
        if (appDir != null) {
            photoDir = appDir + File.separator + PHOTO_DIR_NAME;
            File dir = new File(photoDir);
            if (!dir.exists()) {
                dir.mkdir();
            }
        }
        return photoDir;
    }

    /**
     * Return /Dahai/download
     */
    public static String getDownloadDir() {
        // Built from the filesystem root, not external storage, and returned whether or not the
        // folder could be created.
        String downloadDir = File.separator + APP_DIR_NAME + File.separator + DOWNLOAD_DIR_NAME;
        File dir = new File(downloadDir);
        if (!dir.exists()) {
            dir.mkdir();
        }
        return downloadDir;
    }

    /**
     * Only builds a path: the download folder is not created here, and an empty string is returned
     * when external storage is not writable.
     */
    public static String getDownloadFile(String fileName) {
        String dahaiDownload = "";

        String appDir = getAppDir();
        if (appDir != null) {
            dahaiDownload = appDir + File.separator + DOWNLOAD_DIR_NAME + File.separator + fileName;
        }

        return dahaiDownload;
    }
}
