/*
 * Records one question's answer state as three parallel boolean arrays indexed by option position,
 * plus a completed flag and a correct flag. The arrays are handed out and taken in by reference,
 * so callers share and change them directly. Nothing keeps the three arrays at equal length once
 * the setters or the five-argument constructor are used.
 */
package com.norteno.dahai.model.question;

import java.io.Serializable;

public class QuestionRecord implements Serializable {
    private int questionId;

    private boolean isCompleted;


    private boolean[] optionStateArray;
    private boolean isCorrect;
    private boolean[] checkedPositions;
    private boolean[] resultArray;

    /**
     * Allocates all three arrays with length optionNumber and every entry false, so they start
     * index-aligned. A negative count throws NegativeArraySizeException. questionId stays 0 until
     * it is set.
     */
    public QuestionRecord(int optionNumber) {
        optionStateArray = new boolean[optionNumber];
        checkedPositions = new boolean[optionNumber];
        resultArray = new boolean[optionNumber];
    }

    /**
     * Stores the given arrays by reference, so later writes through the caller's arrays show here.
     * isCorrect stays false.
     */
    public QuestionRecord(int questionId, boolean isCompleted, boolean[] optionStateArray, boolean[] checkedPositions, boolean[] resultArray) {
        this.questionId = questionId;
        this.isCompleted = isCompleted;
        this.optionStateArray = optionStateArray;
        this.checkedPositions = checkedPositions;
        this.resultArray = resultArray;
    }

    public int getQuestionId() {
        return questionId;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public void setCompleted(boolean completed) {
        isCompleted = completed;
    }

    public boolean isCorrect() {
        return isCorrect;
    }

    public void setCorrect(boolean correct) {
        isCorrect = correct;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller's writes change this record.
     */
    public boolean[] getResultArray() {
        return resultArray;
    }

    /**
     * Nothing checks that the new array has the same length as the other two.
     */
    public void setResultArray(boolean[] resultArray) {
        this.resultArray = resultArray;
    }

    public boolean[] getOptionStateArray() {
        return optionStateArray;
    }

    public void setOptionStateArray(boolean[] optionStateArray) {
        this.optionStateArray = optionStateArray;
    }

    public boolean[] getCheckedPositions() {
        return checkedPositions;
    }

    public void setCheckedPositions(boolean[] checkedPositions) {
        this.checkedPositions = checkedPositions;
    }
}
