package com.norteno.dahai.tools;

import java.util.regex.Pattern;

/**
 * 正则工具类
 */
public class RegexUtils {
    // 邮箱验证的正则表达式
    private static final Pattern EMAIL_PATTERN = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]" +
            "\\w+)*\\.\\w+([-.]\\w+)*");

    // 手机号码的正则表达式
    private static final Pattern PHONE_PATTERN = Pattern.compile("^(1[3-9])\\d{9}$");

    // 中文或字母姓名的正则表达式
    private static final Pattern NAME_PATTERN = Pattern.compile("[\\u4e00-\\u9fa5a-zA-Z]{1," +
            "20}");

    /**
     * 验证邮箱是否合法
     *
     * @param email 邮箱字符串
     * @return 若合法则返回true, 否则返回false
     */
    public static boolean isEmail(String email) {
        if (email == null || email.trim().length() == 0) {
            return false;
        }
        // matches() tests the whole string, and trim() is only used for the blank check, so
        // leading or trailing spaces make the address invalid.
        return EMAIL_PATTERN.matcher(email).matches();
    }

    /**
     * 验证手机号是否合法
     */
    public static boolean isPhone(String phone) {
        if (phone == null || phone.trim().length() == 0) {
            return false;
        }
        // Needs exactly 11 digits: 1, then 3-9, then nine more. Surrounding spaces fail.
        return PHONE_PATTERN.matcher(phone).matches();
    }

    /**
     * 验证是否为11位的手机号码
     *
     * @param phone 需校验的字符串
     * @return 符合返回true, 反之返回false
     */
    public static boolean hasElevenChars(String phone) {
        return phone.length() == 11;
    }

    /**
     * 待验证的字符串是否是由0-9组成的
     *
     * @param str 待验证的字符串
     * @return 如果由0-9组成返回true, 否则返回false
     */
    public static boolean isNumeric(String str) {
        // The * quantifier accepts the empty string, so "" counts as numeric.
        return Pattern.compile("[0-9]*").matcher(str).matches();
    }

    /**
     * 待验证的字符串是否是由字母组成的
     *
     * @param str 待验证的字符串
     * @return 如果由字母组成返回true, 否则返回false
     */
    public static boolean isLetters(String str) {
        // As with isNumeric, an empty string returns true.
        return Pattern.compile("[A-Za-z]*").matcher(str).matches();
    }

    /**
     * 验证姓名是否合法, 中文, 英文均可, 长度限制20个字以内
     *
     * @param name 中文姓名字符串
     * @return 合法则返回true, 否则返回false
     */
    public static boolean isChineseOrLetters(String name) {
        if (name == null || name.trim().length() == 0) {
            return false;
        }
        // Accepts 1 to 20 characters from the CJK range or ASCII letters. Spaces, dots and digits
        // fail.
        return NAME_PATTERN.matcher(name).matches();
    }
}
