package com.norteno.dahai.account;

import com.norteno.dahai.model.HttpResult;
import com.norteno.dahai.model.VerifyBean;

/**
 * View-side hooks for account screens. T is the payload type carried by a registration result.
 */
public interface AccountViewCallback<T> {

    void showLoading();

    void hideLoading();

    void showRegisterError(int code, String msg);

    void onRegisterResult(HttpResult<T> result);

    void showError(int code, String msg);

    void onComplete();

    void onVerifyResult(HttpResult<VerifyBean> verifyResult);
}
