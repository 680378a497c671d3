/*
 * Integer codes used by request handling: 1 and 0 mark success or failure, local Android network
 * and parse errors sit around -1000, and authorisation and data errors fall in the -3000 and -4000
 * groups.
 */
package com.norteno.dahai.httprequest;

public class ErrorCodes {
    /**
     * 请求执行成功
     */
    public static final int STATUS_SUCCESS = 1;
    /**
     * 请求执行失败
     */
    public static final int STATUS_FAILURE = 0;

    //ANDROID本地错误码
    public static final int ERROR_UNKNOWN =  -9999;       // 未知错误
    /**
     * The local group runs from -1004 to -1047, with -9999 for anything unknown.
     */
    public static final int ERROR_HOST_UNREACHABLE = -1004; // 部分网络故障引起的错误，比如请求发送成功，但是服务器没有响应
    public static final int ERROR_CONNECTION_LOST = -1006; // 连接突然断开
    public static final int ERROR_RESOURCE_UNAVAILABLE = -1008; // 服务器源不可用（一般是链接错误）
    public static final int ERROR_BAD_SERVER_RESPONSE = -1016; // 中断服务器链接的错误
    public static final int ERROR_PARSE_FAILED = -1027; //http response json解析失败
    public static final int ERROR_NOT_ALLOWED = -1045;
    public static final int ERROR_UNSUPPORTED_REQUEST = -1047;

    //错误码3001-3099：权限相关
    public static final int ERROR_AUTH_MISSING = -3001;//用户尚未登录
    public static final int ERROR_AUTH_INVALID = -3002;//用户登录信息不合法
    public static final int ERROR_TOKEN_EXPIRED = -3003;//登录状态过期
    public static final int ERROR_ACCOUNT_LOCKED = -3006; //账号冻结
    public static final int ERROR_ACCOUNT_DISABLED = -3008; //账号禁用
    public static final int ERROR_PARAM_INVALID= -3009;

    //错误码4001-4099：数据相关
    public static final int ERROR_DATA_MISSING = -4001; //缺少数据
    public static final int ERROR_DATA_INVALID = -4002; //非法数据（数据与要求格式不符）
    public static final int ERROR_DATA_DUPLICATE = -4003; //重复请求
    public static final int ERROR_DATA_CONFLICT = -4004; //更新时数据冲突
    public static final int ERROR_SERVER_BUSY = -4005; //系统繁忙
    public static final int ERROR_SERVER_TIMEOUT = -4006; //操作超时

    /**
     * Same value as ERROR_UNKNOWN, so a switch cannot list both as case labels.
     */
    public static final int ERROR_GENERIC =  -9999;
    /**
     * Apart from STATUS_SUCCESS, the only positive code here.
     */
    public static final int ERROR_HTTP_SERVER = 500;
}
