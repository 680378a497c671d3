package com.norteno.dahai.account;

import com.norteno.dahai.model.HttpResult;
import com.norteno.dahai.model.VerifyBean;

/**
 * View-side hooks for account screens. T is the payload type carried by a submit result.
 */
public interface AccountViewCallback<T> {

    void requestVerifyCode();

    void submit();

    void showSubmitError(int code, String msg);

    void onSubmitResult(HttpResult<T> result);

    void showVerifyError(int code, String msg);

    void cancelRequests();

    void onVerifyResult(HttpResult<VerifyBean> verifyResult);
}
