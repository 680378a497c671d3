/*
 * Builds every server endpoint string at class load by appending fixed paths to two roots: an API
 * root, split into crm, teach, passport and pay bases, and a web root for pages. Each root can be
 * overridden with a JVM system property, which is read only once, when the class initialises, so
 * it must be set before ApiUrls is first touched. A later change to the property leaves all
 * strings here unchanged.
 */
package com.norteno.dahai.httprequest;

/**
 * Api接口地址
 */
public class ApiUrls {

    /**
     * System.getProperty returns the given default when the property is unset; every endpoint
     * below is derived from this value or from WEB_BASE_URL.
     */
    public static final String API_BASE_URL = System.getProperty("dahai.api.base", "https://api.learnhub.example");

    /**
     * The four service bases are private, so callers only ever see complete endpoint strings.
     */
    private static final String CRM_BASE_URL = API_BASE_URL +"/crm";

    private static final String TEACH_BASE_URL = API_BASE_URL +"/teach";

    private static final String PASSPORT_BASE_URL = API_BASE_URL +"/passport";

    private static final String PAY_BASE_URL = API_BASE_URL +"/pay";

    public static final String WEB_BASE_URL = System.getProperty("dahai.web.base", "https://m.learnhub.example");

    /**
     * Ends with a slash, as do the user agreement, articles-web and pay-web URLs, so a segment a
     * caller appends needs no leading slash.
     */
    public static final String WEB_PAY_URL = WEB_BASE_URL+"/web/pay/";

    public static final String URL_INIT_BOOT = PASSPORT_BASE_URL+"/api/passport/initboot";// 初始化服务接口

    public static final String URL_USER_AGREEMENT = WEB_BASE_URL+"/static/useragreement/";// 用户协议

    public static final String URL_DOWNLOAD_LIST = TEACH_BASE_URL+"/api/download/list";// 下载资料列表

    public static final String URL_DOWNLOAD_DETAIL = TEACH_BASE_URL+"/api/download/detail";// 下载资料信息

    /**
     * From here on the fields are not final: any code may reassign them at runtime, and every
     * later reader sees the new value. The fields above are final.
     */
    public static String URL_PAY_TRADE_ORDER = PAY_BASE_URL+"/api/pay/tradeorder";// 下单

    public static String URL_PAY_ORDER_STATUS = PAY_BASE_URL+"/api/pay/orderstatus";// 查询支付的状态

    /**
     * Same path as URL_ARTICLES_WEB but without the trailing slash.
     */
    public static String URL_ARTICLES = WEB_BASE_URL+"/app/articles";// 短文

    public static String URL_MISSION_DETAILS = TEACH_BASE_URL+"/api/mission/missiondetails"; //题目详情

    public static String URL_MISSION_UPLOAD_LOG = TEACH_BASE_URL+"/api/mission/uploadlog";  //上传做题记录

    public static String URL_MISSION_LIST = TEACH_BASE_URL+"/api/mission/missionlist";  //获取题目列表

    public static String URL_MISSION_RESULT = TEACH_BASE_URL+"/api/mission/missionresult";  //模考结果

    public static String URL_MISSION_SEARCH = TEACH_BASE_URL+"/api/mission/search";  //题库内容搜索

    public static String URL_MISSION_SEARCH_BY_CLASS = TEACH_BASE_URL+"/api/mission/searchbyclass";  //题目按分类搜索

    public static String URL_GOODS_LIST_BY_TIME = TEACH_BASE_URL+"/api/goods/listbytime";  //时间购买模式课程列表

    public static String URL_ORDER_CREATE = TEACH_BASE_URL+"/api/order/create";  //创建订单

    //CRM
    public static String URL_SCHOOL_LOCATION = CRM_BASE_URL+"/api/school/location";  //学校列表信息

    public static String URL_SCHOOL_SEARCH = CRM_BASE_URL+"/api/school/search";  //搜索学校

    public static String URL_SCHOOL_RECOMMEND = CRM_BASE_URL+"/api/school/recommend";  //推荐院校

    /**
     * Every passport endpoint from here to URL_CHECK_LOGIN shares PASSPORT_BASE_URL, so overriding
     * the API root moves them all together.
     */
    public static String URL_USER_INFO = PASSPORT_BASE_URL+"/api/passport/getuserinfo";  //用户信息

    public static String URL_LOGIN = PASSPORT_BASE_URL+"/api/passport/login";  //手机登录

    public static String URL_REGISTER = PASSPORT_BASE_URL+"/api/passport/register";  //手机注册

    public static String URL_MOBILE_CODE = PASSPORT_BASE_URL+"/api/passport/mobilecode";  //获取验证码

    public static String URL_THIRD_LOGIN_CHECK = PASSPORT_BASE_URL+"/api/passport/thirdlogincheck";  //检查第三方平台登录验证

    public static String URL_THIRD_LOGIN = PASSPORT_BASE_URL+"/api/passport/thirdlogin";  //第三方登录

    public static String URL_UPDATE_PASSWORD = PASSPORT_BASE_URL+"/api/passport/uppasswd";  //修改密码

    public static String URL_CHECK_OLD_MOBILE = PASSPORT_BASE_URL+"/api/passport/checkoldmobile";  //校验原手机号

    public static String URL_SCHOOL_SET = PASSPORT_BASE_URL+"/api/passport/schoolset";  //设置目标院校

    public static String URL_GRADE_SET = PASSPORT_BASE_URL+"/api/passport/gradeset";  //设置目标成绩

    public static String URL_UPDATE_BIND_MOBILE = PASSPORT_BASE_URL+"/api/passport/upbindmobile";  //修改绑定手机号

    public static String URL_UPDATE_NAME = PASSPORT_BASE_URL+"/api/passport/upname";  //修改名称

    public static String URL_LOGOUT = PASSPORT_BASE_URL+"/api/passport/logout";  //登出

    public static String URL_UNBIND = PASSPORT_BASE_URL+"/api/passport/unbind";  //解绑关系

    public static String URL_THIRD_BIND = PASSPORT_BASE_URL+"/api/passport/thirdbind";  //第三方账号绑定

    public static String URL_CHECK_LOGIN = PASSPORT_BASE_URL+"/api/passport/checklogin";  //检查登录状态

    //学习记录
    public static String URL_PROFILE_MISSION_LOG = TEACH_BASE_URL+"/api/profile/missionlog";//做题详情

    public static String URL_PROFILE_WRONG_QUESTION_LOG = TEACH_BASE_URL+"/api/profile/wrongquelog";//错题记录

    public static String URL_PROFILE_WRONG_DETAIL = TEACH_BASE_URL+"/api/profile/wrongdetail";//错题详情

    //接口鉴权
    public static String URL_RULE_CHECK = TEACH_BASE_URL+"/api/rule/checkrule";//检查权限

    //WEB浏览
    public static String URL_MISSION_DETAIL_WEB = WEB_BASE_URL+"/app/missions/detail";//题目详情

    public static String URL_ARTICLES_WEB = WEB_BASE_URL+"/app/articles/";//短文

    /**
     * Uses the /app/pay/ path, while WEB_PAY_URL uses /web/pay/; they are two different strings on
     * the same web root.
     */
    public static String URL_PAY_WEB = WEB_BASE_URL+"/app/pay/";//支付页面
}
