/*
 * Video duration text plus a map from bitrate number to file size; Gson turns the JSON object's
 * string keys, such as "1", into Integer keys.
 */
package com.norteno.dahai.model.db;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * 视频时长及各码率(1..n)的文件大小
 */
public class PolyvInfo {

    private String duration;

    @SerializedName("file_size")
    private HashMap<Integer, Long> fileSize;

    public String getDuration() {
        return duration;
    }

    public HashMap<Integer, Long> getFileSize() {
        return fileSize;
    }
}
