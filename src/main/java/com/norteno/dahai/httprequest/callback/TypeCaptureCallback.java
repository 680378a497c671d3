/*
 * Uses the same type capture as FinalTypeCaptureCallback, but getType may be overridden, so a
 * subclass can report a type other than the captured one; onFailure only logs a non-null
 * exception.
 */
package com.norteno.dahai.httprequest.callback;

import android.support.annotation.Nullable;

import com.logging.util.Logger;
import com.google.gson.internal.$Gson$Types;
import com.norteno.dahai.httprequest.RequestTask;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Request;

public abstract class TypeCaptureCallback<T> implements ResponseCallback<T>{
    private Type type;

    public TypeCaptureCallback() {
        this.type = resolveTypeArgument(getClass());
    }

    public static Type resolveTypeArgument(Class<?> thisClass) {
        Type superClass = thisClass.getGenericSuperclass();
        // Thrown when the subclass extends this class raw, without a type argument.
        if (superClass instanceof Class) {
            throw new RuntimeException("Missing type parameter, Current is: " + superClass);
        }

        ParameterizedType parameterizedType = (ParameterizedType) superClass;
        // Only the first type argument of the immediate superclass is read: class Foo extends
        // TypeCaptureCallback<List<User>> yields List<User>, passed through Gson's canonicalize.
        Type type = parameterizedType.getActualTypeArguments()[0];

        return $Gson$Types.canonicalize(type);
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public void onFailure(Request request, Exception e) {
        if (e!=null){
            Logger.error("VideoActivity","error: "+e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public abstract void onSuccess(RequestTask task, @Nullable T response);
}
