package com.norteno.dahai.tools;

import com.logging.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Recursive directory copy. Any exception is caught and logged, so a partial copy can remain and
 * the caller gets no signal.
 */
public class FileCopyUtils {


    /**
     * 复制整个文件夹内容
     */
    public static void copyDirectory(String sourceFile, String targetFile) {
        try {
            // 新建目标目录
            (new File(targetFile)).mkdirs();
            // 获取源文件夹当前下的文件或目录
            String[] file = (new File(sourceFile)).list();
            for (int i = 0; i < file.length; i++) {
                File sourceDir;
                // Avoids a doubled separator when the caller passes a path ending in one.
                if (sourceFile.endsWith(File.separator)) {
                    sourceDir = new File(sourceFile + file[i]);
                } else {
                    sourceDir = new File(sourceFile + File.separator + file[i]);
                }
                if (sourceDir.isFile()) {
                    // 目标文件
                    File targetDir = new File(targetFile + "/" + sourceDir.getName());
                    //复制文件
                    try (FileInputStream fileInputStream = new FileInputStream(sourceDir);
                         FileOutputStream fileOutputStream = new FileOutputStream(targetDir)) {
                        byte[] buffer = new byte[5 * 1024];
                        int read = -1;
                        // The last read may be shorter than the 5 KB buffer, so only `read` bytes
                        // are written.
                        while ((read = fileInputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, read);
                        }
                        fileOutputStream.flush();
                    }
                }

                if (sourceDir.isDirectory()) {// 复制目录
                    copyDirectory(sourceFile + "/" + file[i], targetFile + "/"
                            + file[i]);
                }
            }
        } catch (Exception e) {
            Logger.log("MainApplication", "复制整个文件夹内容操作出错");
            e.printStackTrace();
        }
    }

}
