/*
 * Maps one question payload from JSON through Gson. Several JSON keys differ from the field names:
 * originId fills questionId, obj fills question, and log fills the submitted answer. The class
 * only stores and returns values; nothing here derives or checks any field.
 */
package com.norteno.dahai.model.question;

import com.google.gson.annotations.SerializedName;
import com.norteno.dahai.model.MissionResult;

import java.io.Serializable;
import java.util.List;

/**
 * Java serialization of an instance also writes the nested Question, SubmitAnswer and
 * MissionLastBean objects. Each of those must be serializable, or writeObject throws
 * NotSerializableException.
 */
public class QuestionContent implements Serializable {

    @SerializedName("originId")
    private int questionId;

    @SerializedName("subject")
    private int subjectId;

    @SerializedName("subject_name")
    private String subjectName;

    /**
     * The two keys mission_last and mission fill separate lists of the same element type.
     * getMissionLastBean returns this list, and getMissionBeanList returns the other one.
     */
    @SerializedName("mission_last")
    private List<MissionLastBean> missionLastBeanList;

    @SerializedName("obj")
    private Question question;

    @SerializedName("log")
    private MissionResult.SubmitAnswer log;

    /**
     * Parsed as a plain int, so a JSON number outside the int range makes Gson parsing fail.
     */
    @SerializedName("updated_at")
    private int updatedDate;


    @SerializedName("mission")
    private List<MissionLastBean> missionBeanList;

    public int getQuestionId() {
        return questionId;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    public Question getQuestion() {
        return question;
    }

    public void setQuestion(Question question) {
        this.question = question;
    }

    public int getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(int subjectId) {
        this.subjectId = subjectId;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public List<MissionLastBean> getMissionLastBean() {
        return missionLastBeanList;
    }

    public void setMissionLastBean(List<MissionLastBean> missionLastBeanList) {
        this.missionLastBeanList = missionLastBeanList;
    }

    public MissionResult.SubmitAnswer getLog() {
        return log;
    }

    public void setLog(MissionResult.SubmitAnswer log) {
        this.log = log;
    }

    public int getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(int updatedDate) {
        this.updatedDate = updatedDate;
    }

    public List<MissionLastBean> getMissionBeanList() {
        return missionBeanList;
    }

    public void setMissionBeanList(List<MissionLastBean> missionBeanList) {
        this.missionBeanList = missionBeanList;
    }
}
