/*
 * Binds a third-party login to a phone account. The platform ids, nickname and bind type come from
 * the launching intent. inputWatcher enables the Next button only when the phone, code, password
 * and name fields all pass their length checks. Next runs submit, which checks the fields again in
 * order and posts the bind request with platform-specific id keys. Results from the code request
 * and the bind request go through onVerifyResult/showVerifyError and
 * onSubmitResult/showSubmitError, which map server error codes onto the matching field. A
 * successful bind saves the user locally and opens the school and grade screen, and onDestroy
 * cancels any requests still in flight.
 */
package com.norteno.dahai.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.norteno.dahai.R;
import com.norteno.dahai.account.choiceschool.ChoiceSchoolAndGradeActivity;
import com.norteno.dahai.database.UserDbManager;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.httprequest.ErrorCodes;
import com.norteno.dahai.httprequest.HttpRequestManager;
import com.norteno.dahai.httprequest.RequestTask;
import com.norteno.dahai.httprequest.callback.FinalTypeCaptureCallback;
import com.norteno.dahai.model.HttpResult;
import com.norteno.dahai.model.VerifyBean;
import com.norteno.dahai.model.db.UserBean;
import com.norteno.dahai.tools.DeviceIdManager;
import com.norteno.dahai.tools.RegexUtils;
import com.norteno.dahai.ui.widget.CustomClearEditText;

public class BindAccountActivity extends AccountBaseActivity implements AccountViewCallback<UserBean> {

    public static final String TAG = BindAccountActivity.class.getSimpleName();

    private CustomClearEditText phoneEdit;
    private CustomClearEditText nameEdit;
    private CustomClearEditText passwordEdit;
    private CustomClearEditText verifyEdit;

    /**
     * Request handles are kept so cancelRequests can cancel them.
     */
    private RequestTask verifyRequest;
    private RequestTask bindRequest;

    private String nickname;
    /**
     * -1 when the extra is missing; submit then sends type -1 and no platform id.
     */
    private int bindType;
    private String onlyId;
    private String unionId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // super.onCreate must run first because the base class looks up the views that the title
        // setters use; the extras are read before initViews so the nickname can be prefilled.
        readIntentExtras();
        initTitles();
        initViews();
    }

    @Override
    public int getContentLayoutId() {
        return R.layout.bind_account_layout;
    }

    private void initTitles() {
        // The collapsed title and the main title use the same string.
        setTitles(R.string.bind_phone, R.string.bind_phone, R.string.bind_phone_tips);
        setBottomButtonText(R.string.next);
        setBottomButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNextClicked();
            }
        });
        setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BindAccountActivity.this.finish();
            }
        });
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // These key strings must match the ones the starting component puts into the intent.
        nickname = intent.getStringExtra("intent_key_bing_nickname");
        onlyId = intent.getStringExtra("intent_key_bing_only_id");
        unionId = intent.getStringExtra("intent_key_bing_unionid_id");
        bindType = intent.getIntExtra("intent_key_bing_type", -1);
    }

    private void initViews() {
        phoneEdit = (CustomClearEditText) findViewById(R.id.edit_phone);
        nameEdit = (CustomClearEditText) findViewById(R.id.edit_nickname);
        passwordEdit = (CustomClearEditText) findViewById(R.id.edit_password);
        verifyEdit = (CustomClearEditText) findViewById(R.id.edit_verify);

        phoneEdit.setOnEditTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                phoneEdit.requestEditFocus();
                // Returning false lets the touch continue to the field's default handling.
                return false;
            }
        });
        verifyEdit.setOnVerifyBtnClickListener(new CustomClearEditText.VerifyClickListener() {
            @Override
            public void onVerifyClick(View v) {
                // The code button goes through requestVerifyCode, which checks the phone number before
                // requesting a code.
                requestVerifyCode();
                verifyEdit.requestEditFocus();
            }
        });

        // The nickname is prefilled only when it is non-empty.
        if (!TextUtils.isEmpty(nickname))
            nameEdit.setText(nickname);

        bindInputListeners();
    }

    private void bindInputListeners() {
        phoneEdit.setOnInputChangedListener(inputWatcher);
        verifyEdit.setOnInputChangedListener(inputWatcher);
        nameEdit.setOnInputChangedListener(inputWatcher);
        passwordEdit.setOnInputChangedListener(inputWatcher);
    }

    /**
     * Example: an 11-character phone that passes hasElevenChars, code "123456", an 8-character
     * password and a 4-character name enable Next, while a 17-character password disables it.
     * submit only checks the password's minimum length.
     */
    CustomClearEditText.InputChangedListener inputWatcher = new CustomClearEditText.InputChangedListener() {
        @Override
        public void onInputChanged() {
            final String phoneNumber = phoneEdit.getText();
            final String password = passwordEdit.getText();
            final String nameText = nameEdit.getText();
            final String verifyText = verifyEdit.getText();
            boolean phoneNumberValid = phoneNumber.length() == 11
                    && RegexUtils.hasElevenChars(phoneNumber);
            boolean verifyCodeValid = verifyText.length() == 6;
            boolean passwordValid = password.length() >= 6 && password.length() <= 16;
            boolean nameValid = nameText.length() >= 1 && nameText.length() <= 16;
            setBottomButtonEnabled(phoneNumberValid && verifyCodeValid && passwordValid && nameValid);
        }
    };

    /**
     * The validation and bind request live in submit.
     */
    private void onNextClicked() {
        submit();
    }

    /** 请求发送手机验证码 */
    @Override
    public void requestVerifyCode() {
        String phoneNumber = phoneEdit.getText();
        // The empty case is checked first so it gets its own message instead of the format error.
        if (phoneNumber.length() == 0) {
            phoneEdit.setErrorText("手机号不能为空");
        } else {
            if (!RegexUtils.hasElevenChars(phoneNumber)) {
                phoneEdit.setErrorText("手机号格式不正确");
            } else {
                // The verify button is disabled before the request; showVerifyError enables it on
                // failure so the user can ask again.
                verifyEdit.setVerifySending();
                ArrayMap<String, Object> params = new ArrayMap<>();
                params.put("mobile", phoneNumber);
                params.put("register", 1);
                verifyRequest = HttpRequestManager
                        .post(ApiUrls.URL_MOBILE_CODE, params, new FinalTypeCaptureCallback<HttpResult<VerifyBean>>() {
                            @Override
                            public void onSuccess(RequestTask task, @Nullable HttpResult<VerifyBean> result) {
                                // A null result is treated as code 500, which falls through to the
                                // generic network toast.
                                if (result == null) {
                                    showVerifyError(500, "");
                                } else {
                                    onVerifyResult(result);
                                }
                            }
                        });
            }
        }
    }

    @Override
    public void showVerifyError(int errorCode, String errorText) {
        // -1045 and -1027 are shown on the phone field and -1047 on the code field; any other code
        // shows the generic network toast and ignores errorText.
        if (errorCode == -1045) {
            phoneEdit.setErrorText(errorText);
        } else if (errorCode == -1027) {
            phoneEdit.setErrorText(errorText);
        } else if (errorCode == -1047) {
            verifyEdit.setErrorText(errorText);
        } else {
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
        }

        // Runs after every error so the user can request a new code.
        verifyEdit.setVerifyResendState();
    }

    @Override
    public void onVerifyResult(HttpResult<VerifyBean> result) {
        // Any status other than STATUS_FAILURE counts as success and starts the resend countdown.
        if (result.getStatus() == ErrorCodes.STATUS_FAILURE) {
            showVerifyError(result.getErrorCode(), result.getMessage());
        } else {
            verifyEdit.hideErrorText();
            verifyEdit.startVerifyCountdown();
        }
    }

    /** 校验输入并提交绑定请求 */
    @Override
    public void submit() {

        // Does nothing if called before initViews has found the fields.
        if (phoneEdit == null || passwordEdit == null || nameEdit == null || verifyEdit == null) {
            return;
        }
        String phoneNumber = phoneEdit.getText();
        String password = passwordEdit.getText();
        String name = nameEdit.getText();
        String verifyText = verifyEdit.getText();
        // The checks stop at the first failure, so only one error is shown at a time.
        if (phoneNumber.length() == 0) {
            phoneEdit.setErrorText("手机号不能为空");
        } else if (!RegexUtils.hasElevenChars(phoneNumber)) {
            phoneEdit.setErrorText("手机号格式不正确");
        } else if (password.length() < 6) {
            passwordEdit.setErrorText("密码不能少于6位");
        } else if (name.isEmpty()) {
            nameEdit.setErrorText("昵称不能为空");
        } else if (verifyText.isEmpty()) {
            verifyEdit.setErrorText("验证码不能为空");
        } else if (verifyText.length() != 6) {
            verifyEdit.setErrorText("验证码是6位数字");
        } else {
            ArrayMap<String, Object> params = new ArrayMap<>();
            params.put("type", bindType);
            params.put("mobile", phoneNumber);
            params.put("code", verifyText);
            params.put("name", name);
            params.put("password", password);
            // The device id is sent with every bind request.
            params.put("device", DeviceIdManager.getInstance().getDeviceId(this));
            // bindType 0 sends a QQ id, 1 sends a WeChat id plus unionid, and 2 sends a Sina id;
            // other values send no platform id. This numbering differs from the LOGIN_OAUTH_ENUM
            // codes, where QQ is 1.
            if (bindType == 0) {
                params.put("qq_id", onlyId);
            } else if (bindType == 1) {
                params.put("weixin_id", onlyId);
                params.put("wx_unionid", unionId);
            } else if (bindType == 2) {
                params.put("sina_id", onlyId);
            }
            // The handle is kept so cancelRequests can cancel the request.
            bindRequest = HttpRequestManager.post(ApiUrls.URL_THIRD_LOGIN, params, new FinalTypeCaptureCallback<HttpResult<UserBean>>() {
                @Override
                public void onSuccess(RequestTask task, @Nullable HttpResult<UserBean> result) {
                    if (result == null) {
                        // A null result shows the network-error text through the generic toast
                        // branch.
                        BindAccountActivity.this.showSubmitError(500, getString(R.string.network_error));
                    } else {
                        onSubmitResult(result);
                    }
                }
            });
        }
    }

    @Override
    public void showSubmitError(int errorCode, String errorText) {
        // -1047 goes to the code field, -1027 and -1045 to the phone field, -1008 to the password
        // field and -1006 to the name field. Unlike showVerifyError, any other code shows the
        // server's own text in a toast.
        if (errorCode == -1047) {
            verifyEdit.setErrorText(errorText);
        } else if (errorCode == -1027) {
            phoneEdit.setErrorText(errorText);
        } else if (errorCode == -1045) {
            phoneEdit.setErrorText(errorText);
        }else if (errorCode == -1008) {
            passwordEdit.setErrorText(errorText);
        }else if (errorCode == -1006) {
            nameEdit.setErrorText(errorText);
        } else {
            Toast.makeText(this, errorText, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSubmitResult(HttpResult<UserBean> result) {
        if (result.getStatus() == ErrorCodes.STATUS_FAILURE) {
            showSubmitError(result.getErrorCode(), result.getMessage());
        } else {
            UserBean user = result.getResult();
            // A success status with no user is reported as a network error.
            if (user != null) {
                // The user is saved before the next screen opens; this activity is not finished
                // and stays on the back stack.
                UserDbManager.getInstance(this).saveUser(user);
                openChoiceSchool();
            } else {
                showSubmitError(500, getString(R.string.network_error));
            }
        }
    }

    private void openChoiceSchool() {
        startActivity(new Intent(this, ChoiceSchoolAndGradeActivity.class));
    }

    /** 取消未完成的请求并释放监听 */
    @Override
    public void cancelRequests() {
        if (verifyRequest != null) {
            verifyRequest.cancel();
            verifyRequest = null;
        }
        if (bindRequest != null) {
            bindRequest.cancel();
            bindRequest = null;
        }
        if (inputWatcher != null) {
            inputWatcher = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any code or bind request still in flight when the screen is destroyed.
        cancelRequests();
    }
}
