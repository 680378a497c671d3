/*
 * Serializable result of a finished mission as parsed by Gson. It holds the mission name, the star
 * level before and after, the question totals and the importance. It also holds each question's
 * judged answer, keyed by question id, and the question contents themselves.
 */
package com.norteno.dahai.model;

import com.google.gson.annotations.SerializedName;
import com.norteno.dahai.model.question.QuestionContent;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class MissionResult implements Serializable
{
    private int                            id;
    private String                         name;                //关卡名称
    @SerializedName("before_level")
    private int                            beforeLevel;
    private int                            level;               //星级
    /**
     * Accepts either question_total or total as the JSON key; if both appear, Gson keeps the last
     * one it reads.
     */
    @SerializedName(value = "question_total", alternate = "total")
    private int                            questionTotal;       //总题数
    @SerializedName("question_correct")
    private int                            questionCorrect;     //正确数
    /**
     * Text here, while HistoryBean and MissionBean keep rate as an int.
     */
    private String                         rate;                //重要程度
    /**
     * Gson turns the JSON object's string keys into Integer, so entries are looked up with the
     * question id as an int, and a question that is missing gives null.
     */
    private Map<Integer, SubmitAnswer>     log;                 //接口中key值：questionId
    private List<QuestionContent> content; //question集合

    public int getId()
    {
        return id;
    }

    public void setId(int id)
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

    public int getBeforeLevel()
    {
        return beforeLevel;
    }

    public void setBeforeLevel(int beforeLevel)
    {
        this.beforeLevel = beforeLevel;
    }

    public int getLevel()
    {
        return level;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    public int getQuestionTotal()
    {
        return questionTotal;
    }

    public void setQuestionTotal(int questionTotal)
    {
        this.questionTotal = questionTotal;
    }

    public int getQuestionCorrect()
    {
        return questionCorrect;
    }

    public void setQuestionCorrect(int questionCorrect)
    {
        this.questionCorrect = questionCorrect;
    }

    public String getRate()
    {
        return rate;
    }

    public void setRate(String rate)
    {
        this.rate = rate;
    }

    public Map<Integer, SubmitAnswer> getLog()
    {
        return log;
    }

    public void setLog(Map<Integer, SubmitAnswer> log)
    {
        this.log = log;
    }

    public List<QuestionContent> getContent()
    {
        return content;
    }

    public void setContent(List<QuestionContent> content)
    {
        this.content = content;
    }

    public class SubmitAnswer implements Serializable
    {
        int judge;
        @SerializedName("submit_answer")
        String[] submitAnswer;//提交答案

        public int getJudge()
        {
            return judge;
        }

        public void setJudge(int judge)
        {
            this.judge = judge;
        }

        public String[] getSubmitAnswer()
        {
            return submitAnswer;
        }

        public void setSubmitAnswer(String[] submitAnswer)
        {
            this.submitAnswer = submitAnswer;
        }
    }
}
