/*
 * Runs the phone-plus-SMS-code step shared by four account flows, chosen by the integer extra read
 * into flowType: 256 to recover a password, 257 and 258 for the two steps of changing the bound
 * phone, and 259 to change the password. initViews sets the titles and, for the flows that carry a
 * UserBean, either prefills the stored mobile or shows it masked. A shared input listener enables
 * the bottom button only when both fields look complete. requestVerifyCode posts for an SMS code
 * and moves the verify button through its sending, countdown and resend states, while submit posts
 * the phone and code and onSubmitResult opens the next screen. Both request handles are kept so
 * cancelRequests can stop them when the activity is destroyed.
 */
package com.norteno.dahai.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.norteno.dahai.R;
import com.norteno.dahai.analytics.Analytics;
import com.norteno.dahai.database.UserDbManager;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.httprequest.ErrorCodes;
import com.norteno.dahai.httprequest.HttpRequestManager;
import com.norteno.dahai.httprequest.RequestTask;
import com.norteno.dahai.httprequest.callback.FinalTypeCaptureCallback;
import com.norteno.dahai.model.HttpResult;
import com.norteno.dahai.model.VerifyBean;
import com.norteno.dahai.model.db.UserBean;
import com.norteno.dahai.tools.AppPreferences;
import com.norteno.dahai.tools.KeyboardUtils;
import com.norteno.dahai.tools.RegexUtils;
import com.norteno.dahai.ui.widget.CustomClearEditText;

/**
 * @描述 找回密码,修改绑定手机，验证原手机，修改密码第一步，
 */

public class ForgetPasswordActivity extends AccountBaseActivity implements AccountViewCallback<HttpResult> {
    public static final String TAG = ForgetPasswordActivity.class.getSimpleName();
    private CustomClearEditText phoneInput, verifyInput;
    private boolean isBusy = false, isPending = false;
    /**
     * Read from the intent only in flows 257, 258 and 259; it stays null in flow 256 and whenever
     * the extra is missing.
     */
    private UserBean user;
    /**
     * One of 256, 257, 258 or 259, or 0 when no extra was given, in which case no title branch in
     * initViews matches.
     */
    private int flowType;
    /**
     * Handles of the most recently posted requests, kept for cancelRequests; each new post
     * overwrites the previous handle.
     */
    private RequestTask submitRequest;
    private RequestTask verifyRequest;

    /**
     * Launches without a user, which suits flow 256, where the phone is typed in.
     */
    public static void start(Activity activity, int flowType) {
        Intent intent = new Intent(activity, ForgetPasswordActivity.class);
        intent.putExtra("intent_key_forget_password", flowType);
        activity.startActivity(intent);
    }

    /**
     * Passes the user whose stored mobile is prefilled or masked; returns without starting
     * anything when userBean is null.
     */
    public static void startWithUser(Activity activity, int flowType, UserBean userBean) {
        if (userBean == null) return;
        Intent intent = new Intent(activity, ForgetPasswordActivity.class);
        intent.putExtra("intent_key_forget_password", flowType);
        intent.putExtra("intent_key_user_bean", userBean);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initToolbar();
        initViews();
    }

    private void initToolbar() {
        // flowType must be set here, before initViews runs, because initViews branches on it; a
        // missing extra yields 0.
        flowType = getIntent().getIntExtra("intent_key_forget_password", 0);
        setBottomButtonText(R.string.next);
        // The bottom "next" button runs submit, which validates the input and submits it.
        setBottomButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
        setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboardInActivity(ForgetPasswordActivity.this);
                finish();
            }
        });
    }

    @Override
    public int getContentLayoutId() {
        return R.layout.froget_pwd_layout;
    }

    private void initViews() {
        phoneInput = (CustomClearEditText) findViewById(R.id.edit_phone);
        verifyInput = (CustomClearEditText) findViewById(R.id.edit_verify);
        // The verify button inside the code field requests a code and then moves focus into the
        // code field, ready for typing.
        verifyInput.setOnVerifyBtnClickListener(new CustomClearEditText.VerifyClickListener() {
            @Override
            public void onVerifyClick(View view) {
                requestVerifyCode();
                verifyInput.requestEditFocus();
            }
        });

        // In flow 256 the phone stays editable, and touching it gives it focus.
        if (256 == flowType) {
            setTitles(R.string.forget_password, R.string.forget_password, R.string.forget_pwd_tips);
            phoneInput.setOnEditTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    phoneInput.requestEditFocus();
                    return false;
                }
            });

        } else if (257 == flowType) {//修改绑定手机
            setTopTitle(getString(R.string.modify_bind_phone));
            setMainTitle(getString(R.string.safe_verify));
            setDeputyTitle(getString(R.string.modify_phone_tips));
            // Flow 257 checks the old phone, so the stored mobile is shown locked and touches
            // steer focus to the code field.
            user = getIntent().getParcelableExtra("intent_key_user_bean");
            // Returning here also skips bindInputListeners, so edits no longer toggle the bottom
            // button.
            if (user == null) return;
            String mobile = user.getMobile();
            if (!TextUtils.isEmpty(mobile)) {
                phoneInput.setTextAndEditable(mobile, false);
            }
            verifyInput.setOnEditTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    verifyInput.requestEditFocus();
                    return false;
                }
            });
        } else if (258 == flowType) {//修改绑定手机第二步 输入新手机号
            // Flow 258 collects a new phone, so the field stays editable and the old number
            // appears only, masked, in the subtitle.
            user = getIntent().getParcelableExtra("intent_key_user_bean");
            if (user == null) return;
            String mobile = user.getMobile();
            if (!TextUtils.isEmpty(mobile)) {
                StringBuilder stringBuilder = new StringBuilder(mobile);
                // Characters 3 to 6 are replaced, so an 11-digit value such as 12345678901 shows
                // as 123****8901; the titles are set only when a mobile exists.
                stringBuilder.replace(3, 7, "****");
                String phoneNumber = String.format(getString(R.string.current_bingd_phone_string), stringBuilder.toString());
                setTopTitle(getString(R.string.modify_bind_phone));
                setMainTitle(getString(R.string.safe_verify));
                setDeputyTitle(phoneNumber);
            }
            phoneInput.setOnEditTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    phoneInput.requestEditFocus();
                    return false;
                }
            });
        } else if (259 == flowType) {
            setTopTitle(getString(R.string.modify_password));
            setMainTitle(getString(R.string.safe_verify));
            setDeputyTitle(getString(R.string.modify_phone_tips));
            user = getIntent().getParcelableExtra("intent_key_user_bean");
            if (user == null) return;
            String mobile = user.getMobile();
            if (!TextUtils.isEmpty(mobile)) {
                phoneInput.setTextAndEditable(mobile, false);
            }
            verifyInput.setOnEditTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    verifyInput.requestEditFocus();
                    return false;
                }
            });
        }
        bindInputListeners();
    }

    private void bindInputListeners() {
        phoneInput.setOnInputChangedListener(inputChangedListener);
        verifyInput.setOnInputChangedListener(inputChangedListener);
    }

    /**
     * Recomputed on every edit of either field: the button is on only for an 11-character phone
     * that passes RegexUtils.hasElevenChars and a code of exactly 6 characters, so a 10-character
     * phone keeps it off whatever the code.
     */
    CustomClearEditText.InputChangedListener inputChangedListener = new CustomClearEditText.InputChangedListener() {
        @Override
        public void onInputChanged() {
            String phone = phoneInput.getText();
            String code = verifyInput.getText();
            boolean isValidPhone = phone.length() == 11 && RegexUtils.hasElevenChars(phone);
            boolean isValidCode = code.length() == 6;
            setBottomButtonEnabled(isValidPhone && isValidCode);
        }
    };

    /**
     * 获取验证码基本检查,如果格式正确则进行网络请求
     */
    @Override
    public void requestVerifyCode() {
        String phone = phoneInput.getText();
        // An empty phone returns at once, and a malformed one only gets error text; in both cases
        // no request is sent and the verify button keeps its state.
        if (phone.length() == 0) {
            phoneInput.setErrorText("手机号不能为空");
            return;
        } else if (!RegexUtils.hasElevenChars(phone)) {
            phoneInput.setErrorText("手机号格式不正确");
        } else {
            // The verify button is disabled before the request is sent. showVerifyError enables it
            // again on any failure.
            verifyInput.setVerifySending();
            ArrayMap<String, Object> paramsMap = new ArrayMap();
            paramsMap.put("mobile", phone);
            // register is 1 only when flow 258 asks for a code for the new phone; every other flow
            // sends 0.
            if (258 == flowType) {
                paramsMap.put("register", 1);
            } else {
                paramsMap.put("register", 0);
            }
            verifyRequest = HttpRequestManager.post(ApiUrls.URL_MOBILE_CODE, paramsMap, new FinalTypeCaptureCallback<HttpResult<VerifyBean>>() {
                @Override
                public void onSuccess(RequestTask task, @Nullable HttpResult<VerifyBean> result) {
                    // A null body is treated as failure code 500 with an empty message. This
                    // reaches the toast branch of showVerifyError and re-enables the button.
                    if (result == null) {
                        showVerifyError(500, "");
                    } else {
                        onVerifyResult(result);
                    }
                }
            });
        }
    }

    /**
     * 获取验证码失败显示错误提示
     */
    @Override
    public void showVerifyError(int code, String error) {
        // Codes -1045 and -1027 are shown on the phone field, and -1047 and -3009 on the code
        // field; any other code, including 500, becomes a toast.
        if (code == -1045) {
            phoneInput.setErrorText(error);
        } else if (code == -1027) {
            phoneInput.setErrorText(error);
        } else if (code == -1047) {
            verifyInput.setErrorText(error);
        } else if (code == -3009) {
            verifyInput.setErrorText(error);
        } else {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        }
        // Runs on every branch, so another code can be requested after any error.
        verifyInput.setVerifyResendState();
    }

    /**
     * 获取验证码请求返回后显示提示
     */
    @Override
    public void onVerifyResult(HttpResult<VerifyBean> httpResult) {
        int status = httpResult.getStatus();
        String msg = httpResult.getMessage();
        // A failure status passes the server's error code and message to showVerifyError; any
        // other status counts as sent, clears the error and starts the resend countdown.
        if (status == ErrorCodes.STATUS_FAILURE) {//status 为 0 表示失败
            showVerifyError(httpResult.getErrorCode(), httpResult.getMessage());
        } else {
            if (!TextUtils.isEmpty(msg))
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            verifyInput.hideErrorText();
            verifyInput.startVerifyCountdown();
        }
    }

    /**
     * 点击下一步，检查手机号和验证码，如果格式正确则进行网络请求
     */
    @Override
    public void submit() {
        // In flow 258 this field holds the new phone.
        String phone = phoneInput.getText();
        String verifyCode = verifyInput.getText();

        // These are the same checks as the input listener, but each failure returns with error
        // text on the failing field.
        if (phone.length() == 0) {
            phoneInput.setErrorText("手机号不能为空");
            return;
        } else if (!RegexUtils.hasElevenChars(phone)) {
            phoneInput.setErrorText("手机号格式不正确");
            return;
        }
        if (verifyCode.length() != 6) {
            verifyInput.setErrorText("验证码格式不正确");
            return;
        }
        ArrayMap<String, Object> paramsMap = new ArrayMap();
        // Flow 258 sends the old and new mobile, plus the code for the new one, to the update
        // endpoint; all other flows send the phone and code to the old-mobile check endpoint.
        if (258 == flowType) {
            paramsMap.put("oldmobile", user != null ? user.getMobile() : "");
            paramsMap.put("newmobile", phone);
            paramsMap.put("newcode", verifyCode);
        } else {
            paramsMap.put("mobile", phone);
            paramsMap.put("code", verifyCode);
        }
        submitRequest = HttpRequestManager.post(258 == flowType ? ApiUrls.URL_UPDATE_BIND_MOBILE : ApiUrls.URL_CHECK_OLD_MOBILE, paramsMap, new FinalTypeCaptureCallback<HttpResult>() {
            @Override
            public void onSuccess(RequestTask task, @Nullable HttpResult result) {
                // A null result becomes code 500 with the network_error text, which
                // showSubmitError shows as a toast.
                if (result == null) {
                    showSubmitError(500, getString(R.string.network_error));
                } else {
                    onSubmitResult(result);
                }
            }
        });
    }

    /**
     * 点击下一步失败显示错误
     */
    @Override
    public void showSubmitError(int code, String error) {
        // Maps server codes to fields for the submit step; unknown codes, including the 500 used
        // for a null response, are toasted.
        if (code == -1047) {
            verifyInput.setErrorText(error);
        } else if (code == -3009) {
            // Here -3009 marks the phone field, while showVerifyError puts the same code on the verify
            // field.
            phoneInput.setErrorText(error);
        } else if (code == -1027) {
            phoneInput.setErrorText(error);
        } else if (code == -1045) {
            phoneInput.setErrorText(error);
        } else {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 点击下一步网络请求返回后处理结果
     */
    @Override
    public void onSubmitResult(HttpResult httpResult) {
        int status = httpResult.getStatus();
        String msg = httpResult.getMessage();
        // On success the next screen depends on flowType: 257 reopens this activity as 258 with
        // the same user, 258 clears local session data and opens login, and 256 or 259 go on to
        // ResetPasswordActivity with the checked phone.
        if (status == ErrorCodes.STATUS_FAILURE) {//status 为 0 表示失败
            showSubmitError(httpResult.getErrorCode(), httpResult.getMessage());
        } else if (flowType == 257) {
            // This activity is not finished, so the flow 257 screen stays below the flow 258
            // screen.
            ForgetPasswordActivity.startWithUser(this, 258, user);
        } else if (flowType != 256 && flowType != 259) {//修改绑定手机
            // A flowType outside 256 to 259, or flow 258 without a user, ends here with nothing
            // done.
            if (flowType == 258 && user != null) {
                if (!TextUtils.isEmpty(msg))
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                // After the bound phone changes, the school and log-filter preferences, the
                // analytics identity and the local user database are cleared before LoginActivity
                // starts.
                AppPreferences.clearSchoolBean(this);
                AppPreferences.clearLogFilters(this);
                Analytics.signOff();
                UserDbManager.getInstance(this).clear();
                LoginActivity.start(this);
            }
        } else {//找回密码和修改密码
            ResetPasswordActivity.start(this, flowType, phoneInput.getText());
        }
    }

    @Override
    public void cancelRequests() {
        // Each handle is nulled after cancel, so a repeated call cancels nothing twice.
        if (verifyRequest != null) {
            verifyRequest.cancel();
            verifyRequest = null;
        }
        if (submitRequest != null) {
            submitRequest.cancel();
            submitRequest = null;
        }
        if (inputChangedListener != null) {
            inputChangedListener = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending code and submit requests are cancelled when the screen is torn down.
        cancelRequests();
    }
}
