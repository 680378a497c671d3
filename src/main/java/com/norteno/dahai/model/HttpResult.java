/*
 * Generic envelope that Gson fills from every API reply: status tells success as described above,
 * message and error_code describe a failure, and result holds the payload of type T.
 */
package com.norteno.dahai.model;

import com.google.gson.annotations.SerializedName;

/**
 * 接口返回的统一结构：status 为 1 表示成功，result 为具体数据
 */
public class HttpResult<T> {

    private int status;

    private String message;

    @SerializedName("error_code")
    private int errorCode;

    /**
     * Gson can build T only when it is given the full parameterized type, such as HttpResult of
     * VersionBean; with the raw type, result comes back as a map.
     */
    private T result;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }
}
