package com.norteno.dahai.httprequest.callback;

import android.support.annotation.Nullable;

import com.norteno.dahai.httprequest.ErrorCodes;
import com.norteno.dahai.httprequest.RequestTask;
import com.norteno.dahai.model.HttpResult;

/**
 * 按 HttpResult 的状态分发成功或错误回调
 */
public abstract class HttpResultCallback<T> extends FinalTypeCaptureCallback<T> {

    /**
     * For a subclass typed Foo, getType resolves to Foo itself, not HttpResult<Foo>.
     */
    public void onHttpResult(RequestTask task, @Nullable HttpResult<T> response){
        if (response != null){
            // Status 1 is success and delivers the inner result; any other status reports the
            // server's code and message.
            if (ErrorCodes.STATUS_SUCCESS == response.getStatus()){
                onSuccess(task,response.getResult());
            }else {
                onError(response.getErrorCode(),response.getMessage());
            }
        }else {
            // A null response reports code 0.
            onError(0,"网络请求错误");
        }
    }

    /**
     * Subclasses may take the result here instead of overriding onSuccess.
     */
    public void onHttpResult(RequestTask task, @Nullable T result) {
    }

    @Override
    public void onSuccess(RequestTask task, @Nullable T response) {
        onHttpResult(task, response);
    }

    //请求结果为空或状态不为成功时回调
    public void onError(int errorCode, String msg){
        // Callers that handle only onFailure show their error state here too.
        onFailure(null,null);
    }
}
