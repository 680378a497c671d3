/*
 * Base ResponseCallback that captures, once in its constructor, the type argument its concrete
 * subclass passes to this class. getType then reports that response type without each subclass
 * repeating it; getType is final, and onFailure only logs.
 */
package com.norteno.dahai.httprequest.callback;

import android.support.annotation.Nullable;

import com.logging.util.Logger;
import com.google.gson.internal.$Gson$Types;
import com.norteno.dahai.httprequest.RequestTask;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Request;

/**
 * 通过泛型父类解析响应类型的回调，getType 不可被子类重写
 */
public abstract class FinalTypeCaptureCallback<T> implements ResponseCallback<T> {

    private Type type;

    public FinalTypeCaptureCallback() {
        // getClass() is the runtime subclass, so for new FinalTypeCaptureCallback<String>(){} the
        // captured type is String.
        this.type = resolveTypeArgument(getClass());
    }

    public static Type resolveTypeArgument(Class<?> thisClass) {
        Type superClass = thisClass.getGenericSuperclass();
        // A subclass that extends this class raw has a plain Class superclass, so the constructor
        // throws.
        if (superClass instanceof Class) {
            throw new RuntimeException("Missing type parameter, Current is: " + superClass);
        }

        ParameterizedType parameterizedType = (ParameterizedType) superClass;
        Type type = parameterizedType.getActualTypeArguments()[0];
        return $Gson$Types.canonicalize(type);
    }

    @Override
    public final Type getType() {
        return type;
    }

    @Override
    public void onFailure(Request request, Exception e) {
        // A null exception, such as the one HttpResultCallback.onError passes, logs nothing.
        if (e != null){
            Logger.error("VideoActivity","error: "+e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public abstract void onSuccess(RequestTask task, @Nullable T response);
}
