/*
 * Callback contract: getType names the expected response type, onSuccess receives a possibly null
 * value, and onFailure receives the request and exception.
 */
package com.norteno.dahai.httprequest.callback;

import android.support.annotation.Nullable;

import com.norteno.dahai.httprequest.RequestTask;

import java.lang.reflect.Type;

import okhttp3.Request;

/**
 * 网络请求的结果回调
 */
public interface ResponseCallback<T> {
    Type getType();

    void onSuccess(RequestTask task, @Nullable T response);

    void onFailure(Request request, Exception e);
}
