/*
 * Detail of one mission as Gson fills it: id, name, subject, level, doing, frequency, two video
 * identifiers, the question points in the video and the per-bitrate file sizes.
 */
package com.norteno.dahai.model.question;

import com.google.gson.annotations.SerializedName;
import com.norteno.dahai.model.VideoPoint;

import java.util.List;

/**
 * 关卡详情
 */
public class Mission {

    private int id;

    private String name;

    /**
     * Several fields have different names from their JSON keys: subject becomes subjectId, rate
     * becomes frequency, video_id becomes vid and polyv_id becomes videoId. Mind the crossover:
     * vid is the int record id and videoId is the string.
     */
    @SerializedName("subject")
    private int subjectId;

    private int level;

    private int doing;

    /**
     * 考察频率
     */
    @SerializedName("rate")
    private int frequency;

    /**
     * 视频记录的id，上传答题日志时使用
     */
    @SerializedName("video_id")
    private int vid;

    /**
     * 保利威视频的vid
     */
    @SerializedName("polyv_id")
    private String videoId;

    @SerializedName("video_points")
    private List<VideoPoint> videoPoints;

    @SerializedName("polyv_info")
    private VideoInfo videoInfo;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getSubjectId() {
        return subjectId;
    }

    public int getLevel() {
        return level;
    }

    public int getDoing() {
        return doing;
    }

    public int getFrequency() {
        return frequency;
    }

    public int getVid() {
        return vid;
    }

    public String getVideoId() {
        return videoId;
    }

    public List<VideoPoint> getVideoPoints() {
        return videoPoints;
    }

    public VideoInfo getVideoInfo() {
        return videoInfo;
    }
}
