/*
 * Groups the record of one question set: its id, a video time, a time point string, and a map of
 * per-question records. The constructor does not create the map.
 */
package com.norteno.dahai.model.question;

import java.io.Serializable;
import java.util.Map;

/**
 * 一套题》所有
 */
public class SetRecord implements Serializable {
    private int setId;
    private float videoTime;
    private String timePoint;

    public SetRecord(int setId, float videoTime, String timePoint){
        this.setId  = setId;
        this.videoTime = videoTime;
        this.timePoint = timePoint;
    }


    /**
     * Null until setQuestionRecords is called, so getQuestionRecords returns null on a freshly
     * built record. Serializing the record also needs the map's own implementation to be
     * serializable.
     */
    private Map<Integer, QuestionRecord> questionRecords;

    public int getSetId() {
        return setId;
    }

    public void setSetId(int setId) {
        this.setId = setId;
    }

    public float getVideoTime() {
        return videoTime;
    }

    public void setVideoTime(float videoTime) {
        this.videoTime = videoTime;
    }

    public String getTimePoint() {
        return timePoint;
    }

    public void setTimePoint(String timePoint) {
        this.timePoint = timePoint;
    }

    public Map<Integer, QuestionRecord> getQuestionRecords() {
        return questionRecords;
    }

    public void setQuestionRecords(Map<Integer, QuestionRecord> questionRecords) {
        this.questionRecords = questionRecords;
    }
}
