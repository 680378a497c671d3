/*
 * Reports memory and storage figures: free and total space on the data partition and on external
 * storage, and whether external storage is mounted. Sizes come from StatFs as a block count times
 * the block size, in bytes.
 */
package com.norteno.dahai.tools;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.norteno.dahai.MainApplication;

import java.io.File;

public class StorageInfo {

    public static void logMemoryInfo() {
        ActivityManager am = (ActivityManager) MainApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);

            am.getMemoryInfo(mi);
            long avaliMem = mi.availMem;
            long totalMem = mi.totalMem;
        }
    }

    /**
     * Strictly less: a request exactly equal to the free space on the data partition returns
     * false.
     */
    public static boolean hasEnoughSpace(long needs) {
        long availableSpace = getDataAvailableSize();
        return needs < availableSpace;
    }

    public static long getDataTotalSize() {
        File data = Environment.getDataDirectory();

        StatFs statFs = new StatFs(data.getPath());
        // Both factors are held in long variables, so the product does not overflow int on large
        // volumes.
        long blockSize = statFs.getBlockSize();
        long blockCnt = statFs.getBlockCount();

        return blockCnt * blockSize;
    }

    public static long getDataAvailableSize() {
        File data = Environment.getDataDirectory();

        StatFs statFs = new StatFs(data.getPath());
        long blockSize = statFs.getBlockSize();
        long blockCnt = statFs.getAvailableBlocks();

        return blockCnt * blockSize;
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

    }

    public static long getExternalTotalSize() {
        // Returns -1 when external storage is not mounted, while getExternalAvailableSize returns
        // 0 in that case.
        long totalSize = -1;

        if (isExternalStorageMounted()) {
            File external = Environment.getExternalStorageDirectory();

            StatFs statFs = new StatFs(external.getPath());
            long blockSize = statFs.getBlockSize();
            long blockCnt = statFs.getBlockCount();

            totalSize = blockSize * blockCnt;
        }
        return totalSize;
    }

    /**
     * The long-returning StatFs methods below need API level 18.
     */
    @TargetApi(18)
    public static long getExternalAvailableSize() {
        long availableSize = 0;
        if (isExternalStorageMounted()) {
            File external = Environment.getExternalStorageDirectory();

            StatFs statFs = new StatFs(external.getPath());
            long blockCnt = statFs.getAvailableBlocksLong();
            long blockSize = statFs.getBlockSizeLong();
            availableSize = blockCnt * blockSize;
        }

        return availableSize;
    }
}
