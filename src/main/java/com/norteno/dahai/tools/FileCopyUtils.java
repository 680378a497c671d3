/*
 * Copies a directory tree from one path to another, recursing into subdirectories and streaming
 * each file through a fixed buffer. Any exception is logged and stops the copy, and files copied
 * before it are kept.
 */
package com.norteno.dahai.tools;

import com.logging.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileCopyUtils {


    /**
     * 复制整个文件夹内容
     */
    public static void copyDirectory(String sourceDir, String targetDir) {
        try {
            // 新建目标目录
            (new File(targetDir)).mkdirs();
            // 获取源文件夹当前下的文件或目录
            String[] names = (new File(sourceDir)).list();
            // Source paths are joined with the platform separator, adding one only when sourceDir
            // doesn't already end with it.
            for (int i = 0; i < names.length; i++) {
                File source;
                if (sourceDir.endsWith(File.separator)) {
                    source = new File(sourceDir + names[i]);
                } else {
                    source = new File(sourceDir + File.separator + names[i]);
                }
                if (source.isFile()) {
                    // 目标文件
                    File target = new File(targetDir + "/" + source.getName());
                    //复制文件
                    try (FileInputStream fileInputStream = new FileInputStream(source);
                         FileOutputStream fileOutputStream = new FileOutputStream(target)) {
                        // 5 KB chunks: each read returns the number of bytes filled, and only that
                        // many are written, so a short final chunk is copied exactly.
                        byte[] buffer = new byte[5 * 1024];
                        int read = -1;
                        while ((read = fileInputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, read);
                        }
                        fileOutputStream.flush();
                    }
                }

                if (source.isDirectory()) {// 复制目录
                    // Recursion builds both child paths with "/" and creates the child target
                    // through the mkdirs call at the top of the method.
                    copyDirectory(sourceDir + "/" + names[i], targetDir + "/"
                            + names[i]);
                }
            }
        } catch (Exception e) {
            // A failure in one file or subdirectory ends the whole loop here, so later entries are
            // not copied.
            Logger.log("MainApplication", "复制整个文件夹内容操作出错");
            e.printStackTrace();
        }
    }

}
