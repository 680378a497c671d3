/*
 * One page of wrong questions: total counts every match across all pages, while list holds only
 * this page's questions.
 */
package com.norteno.dahai.model;

import com.norteno.dahai.model.question.QuestionContent;

import java.util.List;

/**
 * 错题记录：符合筛选条件的总数和当前页的错题
 */
public class WrongQuestionResult {

    private int total;

    private List<QuestionContent> list;

    public int getTotal() {
        return total;
    }

    public List<QuestionContent> getList() {
        return list;
    }
}
