package com.norteno.dahai.model.question;

/**
 * QuestionResultCode
 */
public class QuestionResultCode {
    /**
     * 未做
     */
    public static final int NORMAL = -1;
    /**
     * 正确
     */
    public static final int CORRECT = 0;

    /**
     * 错误
     */
    public static final int ERROR = 1;
}
