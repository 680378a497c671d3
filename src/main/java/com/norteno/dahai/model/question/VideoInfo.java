/*
 * Per-bitrate file sizes from the polyv_info object; Gson converts its string keys to Integer.
 */
package com.norteno.dahai.model.question;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * 视频各码率(1..n)的文件大小
 */
public class VideoInfo {

    @SerializedName("file_size")
    private Map<Integer, Long> fileSizeMap;

    public Map<Integer, Long> getFileSizeMap() {
        return fileSizeMap;
    }
}
