/*
 * Gson model of one entry in the mission history. It records which mission the entry was, its
 * lesson and knowledge-point labels, its importance and star level, and how many questions were
 * answered right or wrong. It implements CheckMissionBaseActivity.MissionItem, so it can be used
 * wherever that interface is expected, as MissionBean can.
 */
package com.norteno.dahai.model;

import com.google.gson.annotations.SerializedName;
import com.norteno.dahai.activity.CheckMissionBaseActivity;

public class HistoryBean implements CheckMissionBaseActivity.MissionItem
{
    /**
     * Filled from the JSON key id and read through getHistoryId, not getId; the mission it belongs
     * to is the separate missionId read from mission_id.
     */
    private int    id;//任务id
    private String name;//任务名称
    @SerializedName("class_one")
    private String classOne;//课文
    @SerializedName("class_two")
    private String classTwo;//知识点
    private int    rate;//重要程度
    private int    level;//星级
    @SerializedName("begin_time")
    private int    beginTime;//开始时间
    /**
     * The reverse of MissionBean.doing, where 1 means done; copying a value between the two
     * unchanged swaps its meaning.
     */
    private int    doing;//0 已完成，1 进行中
    @SerializedName("question_correct")
    private int questionCorrect;//正确题数
    @SerializedName("question_total")
    private int questionTotal;//题目总数
    @SerializedName("mission_id")
    private int    missionId;
    @SerializedName("question_incorrect")
    private int    questionIncorrect;
    private int    subject;//科目课程id

    public String getClassOne() {
        return classOne;
    }

    public void setClassOne(String classOne) {
        this.classOne = classOne;
    }

    public String getClassTwo() {
        return classTwo;
    }

    public void setClassTwo(String classTwo) {
        this.classTwo = classTwo;
    }

    public int getDoing()
    {
        return doing;
    }

    public void setDoing(int doing)
    {
        this.doing = doing;
    }

    public int getMissionId()
    {
        return missionId;
    }

    public void setMissionId(int missionId)
    {
        this.missionId = missionId;
    }

    public int getHistoryId()
    {
        return id;
    }

    public void setHistoryId(int id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getRate()
    {
        return rate;
    }

    public void setRate(int rate)
    {
        this.rate = rate;
    }

    public int getLevel()
    {
        return level;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    public int getBeginTime()
    {
        return beginTime;
    }

    public void setBeginTime(int beginTime)
    {
        this.beginTime = beginTime;
    }

    public int getQuestionCorrect()
    {
        return questionCorrect;
    }

    public void setQuestionCorrect(int questionCorrect)
    {
        this.questionCorrect = questionCorrect;
    }

    public int getQuestionTotal()
    {
        return questionTotal;
    }

    public void setQuestionTotal(int questionTotal)
    {
        this.questionTotal = questionTotal;
    }

    public int getQuestionIncorrect()
    {
        return questionIncorrect;
    }

    public void setQuestionIncorrect(int questionIncorrect)
    {
        this.questionIncorrect = questionIncorrect;
    }

    public int getSubject()
    {
        return subject;
    }

    public void setSubject(int subject)
    {
        this.subject = subject;
    }
}
