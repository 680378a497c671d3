/*
 * One question as Gson fills it: its type, subject and grade names, stem text and images, option
 * groups, answers and analysis blocks. Because Option is also Serializable, a whole question can
 * be passed in an Intent or Bundle.
 */
package com.norteno.dahai.model.question;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * 题目
 */
public class Question implements Serializable {

    /**
     * 1 单选，其他为多选
     */
    @SerializedName("type_id")
    private int typeId;

    @SerializedName("subject_name")
    private String subjectName;

    @SerializedName("grade_name")
    private String gradeName;

    private String content;

    /**
     * 题干(HTML/LaTeX)
     */
    private String text;

    private List<String> images;

    /**
     * Nested lists: the outer list holds groups, and each group is a list of Option.
     */
    private List<List<Option>> options;

    /**
     * 每项的第一个字符串是正确选项的index
     */
    private List<List<String>> answer;

    private List<Option> analysis;

    public int getTypeId() {
        return typeId;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public String getGradeName() {
        return gradeName;
    }

    public String getContent() {
        return content;
    }

    public String getText() {
        return text;
    }

    public List<String> getImages() {
        return images;
    }

    public List<List<Option>> getOptions() {
        return options;
    }

    public List<List<String>> getAnswer() {
        return answer;
    }

    public List<Option> getAnalysis() {
        return analysis;
    }
}
