/*
 * Lets the user set a new password for a phone number passed in the launching intent, using titles
 * chosen by a reset-type code. The input listener enables the bottom button only for passwords of
 * 6 to 16 characters, and the button posts the password, phone and device id. On success the
 * screen shows a toast, clears the saved school, log filters, analytics identity and stored user,
 * and then starts LoginActivity. A failure is shown either under the password field or as a toast.
 */
package com.norteno.dahai.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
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
import com.norteno.dahai.tools.AppPreferences;
import com.norteno.dahai.tools.DeviceIdManager;
import com.norteno.dahai.ui.widget.CustomClearEditText;

/**
 * Supplies its layout to AccountBaseActivity through getContentLayoutId and uses the base class's
 * title and bottom-button setters.
 */
public class ResetPasswordActivity extends AccountBaseActivity {
    /**
     * Passed to LoginActivity.startWithType after a successful reset.
     */
    public final static String SIMPLE_NAME = ResetPasswordActivity.class
            .getSimpleName();

    private CustomClearEditText passwordEdit;
    private RequestTask resetRequest;
    private int resetType;
    private String phoneNum;

    /**
     * 启动重置密码页面
     *
     * @param resetType 重置类型
     * @param phoneNum  手机号码
     */
    public static void start(Activity activity, int resetType, String phoneNum) {
        // These extra keys must match the ones read in readExtras.
        Intent intent = new Intent(activity, ResetPasswordActivity.class);
        intent.putExtra("intent_key_phone_num", phoneNum);
        intent.putExtra("intent_key_reset_password", resetType);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // readExtras reads the extras and initTitles applies titles and listeners. This order is
        // required because initTitles branches on resetType.
        readExtras();
        initTitles();
        initPasswordEdit();
    }

    private void readExtras() {
        // A missing type gives -1, which matches neither title branch in initTitles. The button
        // and back listeners are still bound in that case.
        resetType = getIntent().getIntExtra("intent_key_reset_password", -1);
        phoneNum = getIntent().getStringExtra("intent_key_phone_num");
    }

    private void initTitles() {
        // Type 256 sets the reset titles and a login label. Types 257 and 259 lock the title and
        // show the modify-password titles with a done label. Any other value sets no titles.
        if (256 == resetType) {
            setTitles(R.string.reset_password, R.string.reset_password, -1);
            setBottomButtonText(R.string.login_righet_now);
        } else if (257 == resetType
                || 259 == resetType) {
            setTitleLocked(true);
            setTopTitle(getString(R.string.modify_password));
            setMainTitle(getString(R.string.setting_new_pwd));
            setBottomButtonText(R.string.done);
        }
        setBottomButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPassword();
            }
        });
        setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 完成修改
     */
    private void submitPassword() {
        String password = passwordEdit.getText();
        // Only the lower bound is checked here. The input listener keeps the button disabled above
        // 16 characters.
        if (password.length() < 6) {
            passwordEdit.setErrorText("密码不能少于6位");
        } else {
            ArrayMap<String, Object> map = new ArrayMap<>();
            map.put("mobile", phoneNum);
            map.put("password", password);
            String deviceId = DeviceIdManager.getInstance()
                    .getDeviceId(this);
            map.put("device", deviceId);
            // Kept so onDestroy can cancel the request if the screen closes first.
            resetRequest = HttpRequestManager.post(
                    ApiUrls.URL_UPDATE_PASSWORD, map,
                    new FinalTypeCaptureCallback<HttpResult>() {
                        @Override
                        public void onSuccess(RequestTask request, @Nullable HttpResult result) {
                            // A null result becomes code 500, which showResetError turns into the
                            // network error toast.
                            if (result == null) {
                                showResetError(500, "");
                            } else {
                                handleResetResult(result);
                            }
                        }
                    });
        }
    }

    /**
     * 显示重置错误信息
     *
     * @param code 错误码
     * @param msg  错误信息
     */
    private void showResetError(int code, String msg) {
        // Code 500 always shows the network error string and ignores msg. Code -1008 goes under
        // the password field, and any other code shows the server message as a toast.
        if (code == 500) {
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
        } else if (code == -1008) {
            passwordEdit.setErrorText(msg);
        } else {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 处理重置结果
     */
    private void handleResetResult(HttpResult result) {
        if (result.getStatus() == ErrorCodes.STATUS_FAILURE) {
            showResetError(result.getErrorCode(), result.getMessage());
        } else {
            Toast.makeText(ResetPasswordActivity.this, R.string.reset_password_sucess, Toast.LENGTH_SHORT)
                    .show();
            // These steps run in order after the success toast: clear the saved school and log
            // filters, sign off analytics, clear the stored user, then open the login screen.
            AppPreferences.clearSchoolBean(this);
            AppPreferences.clearLogFilters(this);
            Analytics.signOff();
            UserDbManager.getInstance(this).clear();
            LoginActivity.startWithType(this, SIMPLE_NAME);
        }
    }

    /**
     * 初始化密码输入框
     */
    private void initPasswordEdit() {
        passwordEdit = (CustomClearEditText) findViewById(R.id.edit_password);
        // Moves focus into the inner edit field when it is touched.
        passwordEdit.setOnEditTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                passwordEdit.requestEditFocus();
                // Returning false lets the touch continue through normal handling.
                return false;
            }
        });
        passwordEdit.setOnInputChangedListener(inputListener);
    }

    /**
     * For example, a 5-character password keeps the button disabled, 16 characters enable it, and
     * 17 disable it again.
     */
    CustomClearEditText.InputChangedListener inputListener = new CustomClearEditText.InputChangedListener() {
        @Override
        public void onInputChanged() {
            String password = passwordEdit.getText();
            setBottomButtonEnabled(password.length() >= 6 && password.length() <= 16);
        }
    };

    @Override
    public int getContentLayoutId() {
        return R.layout.reset_password_layout;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops the response callback from running after the screen is destroyed.
        if (resetRequest != null) {
            resetRequest.cancel();
            resetRequest = null;
        }
    }
}
