/*
 * Carries one request failure as a numeric code, an HttpErrorType category and a message. The
 * constructor sets all three together and each setter can later replace one; nothing here checks
 * or links them.
 */
package com.norteno.dahai.httprequest;

/**
 * 网络请求中遇到的错误
 */
public class HttpError {

    private int code;
    private String message;
    private HttpErrorType type;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public HttpErrorType getType() {
        return type;
    }

    public void setType(HttpErrorType type) {
        this.type = type;
    }

    public HttpError(int code, HttpErrorType type, String message) {
        this.code = code;
        this.message = message;
        this.type = type;
    }
}
