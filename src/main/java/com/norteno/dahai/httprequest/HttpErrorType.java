package com.norteno.dahai.httprequest;

/**
 * 错误类型
 */
public enum  HttpErrorType {

    /**
     * 网络或者框架错误
     */
    TYPE_NETWORK_ERROR,

    /**
     * 数据解析错误
     */
    TYPE_JSON_SYNTAX,

    /**
     * 数据不符合规定
     */
    TYPE_DATA_ERROR,

    /**
     * 服务器返回结果为空
     */
    TYPE_RESULT_IS_NULL

}
