package com.norteno.dahai.model;

/**
 * 发送验证码的返回结果，调用方不读取其中字段
 */
public class VerifyBean {
}
