/*
 * Holds shared constants: intent extra keys, activity request and result codes, login and bind
 * types, scale ratios and two small enums, plus a mapping from a share platform to its display
 * name. Screens that pass data between each other are meant to read the same key strings here.
 * Several numeric codes share a value, so a code is only meaningful together with the request or
 * flow it belongs to.
 */
package com.norteno.dahai.tools;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class ConstantHelper {
    public final static int LOGIN_TYPE_DEFAULT = 0;
    /**
     * LOGIN_TYPE_PASSPORT below also has the value 1, so the two cannot be told apart by number
     * alone.
     */
    public final static int LOGIN_TYPE_ALT = 1;
    public final static String INTENT_KEY_LOGIN_TYPE = "intent_key_login_type";


    public final static int BIND_TYPE_NONE = 0;
    public final static int BIND_TYPE_FIRST = 1;
    public final static int BIND_TYPE_SECOND = 2;
    public final static String INTENT_KEY_BIND_NICKNAME = "intent_key_bing_nickname";
    public final static String INTENT_KEY_BIND_ONLY_ID = "intent_key_bing_only_id";
    public final static String INTENT_KEY_BIND_UNIONID_ID = "intent_key_bing_unionid_id";
    public final static String INTENT_KEY_BIND_TYPE = "intent_key_bing_type";


    public final static String INTENT_KEY_PHONE_NUM = "intent_key_phone_num";

    public final static String INTENT_KEY_USER_BEAN = "intent_key_user_bean";

    public final static String INTENT_KEY_FORGET_PASSWORD = "intent_key_forget_password";
    /**
     * The first two of these result codes have the same values as REQUEST_CODE_SCHOOL_SELECT and
     * REQUEST_CODE_SCHOOL_SEARCH, 0x100 and 0x101.
     */
    public final static int RESULT_CODE_FORGET_START = 0X100;
    public final static int RESULT_CODE_FORGET_SECOND = 0X101;
    public final static int RESULT_CODE_FORGET_THIRD = 0X102;
    public final static int RESULT_CODE_FORGET_FOURTH = 0X103;

    public final static String INTENT_KEY_RESET_PASSWORD = "intent_key_reset_password";

    public final static int REQUEST_CODE_SCHOOL_SELECT = 0X100;
    public final static int REQUEST_CODE_SCHOOL_SEARCH = 0X101;
    public final static String SCHOOL_BEAN_KEY = "school_bean";
    public final static String SCHOOL_LIST_KEY = "school_list";
    public final static String INTENT_KEY_SELECT_SCHOOL_TYPE = "intent_key_select_school_type";
    public final static int SCHOOL_TYPE_DEFAULT = 1;
    public final static int REQUEST_CODE_SCHOOL_LIST = 0X301;
    public final static int REQUEST_CODE_SCHOOL_DETAIL = 0X302;

    public final static int REQUEST_CODE_SCHOOL_BASE = 0X1000;
    public final static String INTENT_KEY_SEARCH_SCHOOL = "intent_key_search_school";

    public final static int REQUEST_CODE_PRIMARY = 0X1010;
    public final static int REQUEST_CODE_SECONDARY = 0XCB6;

    public final static String TOKEN_KEY = "YOUR_TOKEN_KEY";
    public static final int REQUEST_CODE_VIDEO = 0x1001;

    public static final String EXTRA_DOWNLOAD_VIDEO = "extra_download_video";
    public static final String EXTRA_DOWNLOAD_TITLE = "extra_download_title";
    public static final String EXTRA_DOWNLOAD_VIDEO_LIST = "extra_download_video_list";


    public final static double SCALE_RATIO_LARGE = 1.46;
    public final static double SCALE_RATIO_SMALL = 0.734;
    public static final String EXTRA_SUBJECT_NAME = "EXTRA_SUBJECT";
    public static final String NICKNAME_KEY = "nickname";
    public final static String GUIDE_TYPE_KEY = "key_guide_type";

    /**
     * Chooses which stored log filter AppPreferences reads and writes; that code compares
     * constants by identity, and only LOG_TYPE_MISSION gets special handling.
     */
    public enum MissionLogEnum {
        LOG_TYPE_MISSION(0x1), LOG_TYPE_WRONG(0x2);

        private int mType;

        MissionLogEnum(int type) {
            this.mType = type;
        }
    }

    public enum TimeTypeEnum {
        TIME_DEFAULT(0x0), TIME_SEVEN_DAY(0x01), TYPE_MONTH(0x02), TYPE_HALF_YEAR(0x03), TYPE_YEAR(0x04);
        private int mType;

        TimeTypeEnum(int type) {
            this.mType = type;
        }
    }

    public static String INTENT_KEY_TYPE_LOG = "intent_key_type_log";
    public static final String PASSPORT_ID_KEY = "passpord_id";
    public static final String PASSPORT_ID_PREFIX = "passpordId:";
    public static final int LOGIN_TYPE_PASSPORT = 1;

    /**
     * Maps QQ, WEIXIN and SINA to their display names; any other platform, including null, yields
     * an empty string.
     */
    public static String getShareMediaName(SHARE_MEDIA platform) {
        return SHARE_MEDIA.QQ == platform ? "QQ" : (SHARE_MEDIA.WEIXIN == platform ? "微信" : (SHARE_MEDIA.SINA == platform ? "新浪微博" : ""));
    }
}
