/*
 * A point in a video where a set of questions appears, with the set's id and name, the time as
 * seconds and as "mm:ss" text, and the questions to show. It is Serializable, so it can be passed
 * whole; Java serialization then also needs every nested object to be Serializable.
 */
package com.norteno.dahai.model;

import com.google.gson.annotations.SerializedName;
import com.norteno.dahai.model.question.QuestionContent;

import java.io.Serializable;
import java.util.List;

/**
 * 视频中的题目时间点
 */
public class VideoPoint implements Serializable {

    @SerializedName("set_id")
    private int setId;

    @SerializedName("set_name")
    private String setName;

    /**
     * 秒
     */
    private float time;

    /**
     * "mm:ss"
     */
    @SerializedName("time_point")
    private String timePoint;

    private List<QuestionContent> questions;

    public int getSetId() {
        return setId;
    }

    public String getSetName() {
        return setName;
    }

    public float getTime() {
        return time;
    }

    public String getTimePoint() {
        return timePoint;
    }

    public List<QuestionContent> getQuestions() {
        return questions;
    }
}
