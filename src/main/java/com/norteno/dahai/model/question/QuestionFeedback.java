package com.norteno.dahai.model.question;

import java.io.Serializable;

/**
 * 题目反馈，调用方不读取其中字段
 */
public class QuestionFeedback implements Serializable {
}
