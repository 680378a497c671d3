/*
 * Runs the registration form shown inside LoginActivity, and casts its host to that class to hide
 * the keyboard, switch the submit button on or off and collapse the app bar. One shared input
 * listener checks all four fields again after each edit and enables the host's submit button only
 * when every field is in range. The code button checks the phone and posts a code request. The
 * public register() checks the fields again in a fixed order and posts the sign-up form. A
 * successful sign-up stores the user, opens school and grade selection and finishes the host.
 * onDestroyView cancels both pending requests and releases the fields.
 */
package com.norteno.dahai.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norteno.dahai.R;
import com.norteno.dahai.account.choiceschool.ChoiceSchoolAndGradeActivity;
import com.norteno.dahai.analytics.Analytics;
import com.norteno.dahai.database.UserDbManager;
import com.norteno.dahai.fragment.BaseFragment;
import com.norteno.dahai.fragment.dialog.RegistPrivacyDialog;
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
import com.norteno.dahai.tools.ScreenUtils;
import com.norteno.dahai.ui.widget.CustomClearEditText;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;

public class RegistFragment extends BaseFragment implements View.OnClickListener, View.OnLayoutChangeListener {
    private CustomClearEditText phoneEdit, verifyEdit, nicknameEdit, passwordEdit;
    private TextView agreementView;
    private RequestTask verifyRequest, registRequest;
    private LinearLayout rootLayout;
    /**
     * Set in onCreate to a quarter of the screen height, so a 1920-pixel screen gives 480.
     * onLayoutChange treats a change in the root's bottom edge larger than this as the keyboard
     * opening or closing.
     */
    private float keyboardThreshold = 0;

    public static RegistFragment newInstance() {
        Bundle args = new Bundle();
        RegistFragment fragment = new RegistFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Computed once per fragment instance, before the view exists, so it is ready for the
        // first layout callback.
        keyboardThreshold = ScreenUtils.getScreenHeight(getActivity()) / 4;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_fragment_regist, container, false);
        initViews(view);
        return view;
    }

    /**
     * 初始化视图
     */
    private void initViews(View view) {
        agreementView = (TextView) view.findViewById(R.id.tv_agreement);
        agreementView.setOnClickListener(this);
        rootLayout = (LinearLayout) view.findViewById(R.id.regist_root_layout);

        phoneEdit = (CustomClearEditText) view.findViewById(R.id.edit_phone);
        nicknameEdit = (CustomClearEditText) view.findViewById(R.id.edit_nickname);
        verifyEdit = (CustomClearEditText) view.findViewById(R.id.edit_verify);
        passwordEdit = (CustomClearEditText) view.findViewById(R.id.edit_password);
        // Sends the code request and then moves focus to the code field, so the user can type the
        // code when it arrives.
        verifyEdit.setOnVerifyBtnClickListener(new CustomClearEditText.VerifyClickListener() {
            @Override
            public void onVerifyClick(View view) {
                requestVerifyCode();
                verifyEdit.requestEditFocus();
            }
        });

        bindInputListeners();
        // The listener is attached to the inflated root, so the bottom values compared in
        // onLayoutChange are the root view's bottom edges.
        view.addOnLayoutChangeListener(this);
    }

    /**
     * 绑定监听
     */
    private void bindInputListeners() {
        // Every field shares the same listener, so an edit in any one of them checks all four
        // fields again.
        phoneEdit.setOnInputChangedListener(inputListener);
        verifyEdit.setOnInputChangedListener(inputListener);
        nicknameEdit.setOnInputChangedListener(inputListener);
        passwordEdit.setOnInputChangedListener(inputListener);
    }

    /**
     * 点击事件处理
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_agreement:
                showPrivacyDialog();
                break;
            default:
                break;
        }
    }

    /**
     * 注册
     */
    public void register() {
        // The fields are null after onDestroyView, so a call that arrives after the view is gone
        // returns here without doing anything.
        if (phoneEdit == null || passwordEdit == null || nicknameEdit == null
                || verifyEdit == null) return;
        // Hides the keyboard for whichever field has focus. The host must be a LoginActivity or
        // the cast fails.
        if (passwordEdit.isFocused()) ((LoginActivity) getActivity()).hideKeyboard(passwordEdit);
        if (phoneEdit.isFocused()) ((LoginActivity) getActivity()).hideKeyboard(phoneEdit);
        if (nicknameEdit.isFocused()) ((LoginActivity) getActivity()).hideKeyboard(nicknameEdit);
        if (verifyEdit.isFocused()) ((LoginActivity) getActivity()).hideKeyboard(verifyEdit);

        String phone = phoneEdit.getText();
        String password = passwordEdit.getText();
        String nickName = nicknameEdit.getText();
        String verify = verifyEdit.getText();
        // The first failing check wins and only that field shows an error. For example, an empty
        // phone together with a three-character password shows only the phone error. The password
        // only needs at least 6 characters, and the code needs exactly 6 characters.
        if (phone.length() == 0) {
            phoneEdit.setErrorText("手机号不能为空");
        } else if (!RegexUtils.hasElevenChars(phone)) {
            phoneEdit.setErrorText("手机号格式不正确");
        } else if (password.length() < 6) {
            passwordEdit.setErrorText("密码不能少于6位");
        } else if (nickName.isEmpty()) {
            nicknameEdit.setErrorText("昵称不能为空");
        } else if (verify.isEmpty()) {
            verifyEdit.setErrorText("验证码不能为空");
        } else if (verify.length() != 6) {
            verifyEdit.setErrorText("验证码是6位数字");
        } else {
            ArrayMap<String, Object> map = new ArrayMap<>();
            map.put("mobile", phone);
            map.put("code", verify);
            map.put("name", nickName);
            map.put("password", password);
            // The device id from DeviceIdManager is sent along with the form fields.
            String deviceId = DeviceIdManager.getInstance().getDeviceId(getActivity());
            map.put("device", deviceId);

            // Keeps the task so onDestroyView can cancel it. A second submit overwrites the
            // reference to the first task.
            registRequest = HttpRequestManager.post(ApiUrls.URL_REGISTER, map,
                    new FinalTypeCaptureCallback<HttpResult<UserBean>>() {
                        @Override
                        public void onSuccess(RequestTask request, @Nullable HttpResult<UserBean> result) {
                            // A null result is shown as code 500 with the network error string. No
                            // field branch matches 500, so the message appears as a toast.
                            if (result == null) {
                                showRegisterError(500, getResources().getString(R.string.network_error));
                            } else {
                                handleRegisterResult(result);
                            }
                        }
                    });
        }
    }

    /**
     * 请求验证码
     */
    private void requestVerifyCode() {
        // Uses the same two phone checks as register(), so an invalid phone never reaches the
        // server or changes the button state.
        String phone = phoneEdit.getText();
        if (phone.length() == 0) {
            phoneEdit.setErrorText("手机号不能为空");
        } else if (!RegexUtils.hasElevenChars(phone)) {
            phoneEdit.setErrorText("手机号格式不正确");
        } else {
            // The verify button is disabled before the request is sent. showVerifyError enables it
            // on every failure path, including a null result.
            verifyEdit.setVerifySending();
            ArrayMap<String, Object> map = new ArrayMap<>();
            map.put("mobile", phone);
            map.put("register", 1);

            // Stored so onDestroyView can cancel the request if the view goes away before the
            // response arrives.
            verifyRequest = HttpRequestManager.post(ApiUrls.URL_MOBILE_CODE, map,
                    new FinalTypeCaptureCallback<HttpResult<VerifyBean>>() {
                        @Override
                        public void onSuccess(RequestTask request, @Nullable HttpResult<VerifyBean> result) {
                            if (result == null) {
                                // A null result falls through to the toast branch with an empty
                                // message, and the code button still returns to its resend state.
                                showVerifyError(500, "");
                            } else {
                                handleVerifyResult(result);
                            }
                        }
                    });
        }
    }

    /**
     * 显示验证码错误信息
     *
     * @param code 错误码
     * @param msg  错误信息
     */
    private void showVerifyError(int code, String msg) {
        // Codes -1045 and -1027 are shown under the phone field, -1047 under the code field, and
        // any other code as a toast.
        if (code == -1045) {
            phoneEdit.setErrorText(msg);
        } else if (code == -1027) {
            phoneEdit.setErrorText(msg);
        } else if (code == -1047) {
            verifyEdit.setErrorText(msg);
        } else {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }
        // Runs after every branch, so any failed code request leaves the button ready to send
        // again.
        verifyEdit.setVerifyResendState();
    }

    /**
     * 处理验证码请求结果
     */
    private void handleVerifyResult(HttpResult<VerifyBean> result) {
        // Any status other than failure clears the old error and starts the resend countdown on
        // the code field.
        if (result.getStatus() == ErrorCodes.STATUS_FAILURE) {
            showVerifyError(result.getErrorCode(), result.getMessage());
        } else {
            verifyEdit.hideErrorText();
            verifyEdit.startVerifyCountdown();
        }
    }

    /**
     * 显示注册错误信息
     *
     * @param code 错误码
     * @param msg  错误信息
     */
    private void showRegisterError(int code, String msg) {
        // -1047 goes under the code field, as in showVerifyError. -1008 goes to the password field,
        // -1006 to the nickname field, and all other codes to a toast.
        if (code == -1047) {
            verifyEdit.setErrorText(msg);
        } else if (code == -1027) {
            // -1027 and -1045 are shown under the phone field, the same as in showVerifyError.
            // This method does not reset the code button.
            phoneEdit.setErrorText(msg);
        } else if (code == -1045) {
            phoneEdit.setErrorText(msg);
        } else if (code == -1008) {
            passwordEdit.setErrorText(msg);
        } else if (code == -1006) {
            nicknameEdit.setErrorText(msg);
        } else {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * 处理注册结果
     */
    private void handleRegisterResult(HttpResult<UserBean> result) {
        // A failure status routes the server's code and message through showRegisterError. Any
        // other status reads the user bean.
        if (result.getStatus() == ErrorCodes.STATUS_FAILURE) {
            showRegisterError(result.getErrorCode(), result.getMessage());
        } else {
            UserBean bean = result.getResult();
            if (bean != null) {
                // Order: record the sign-in, store the user, open school and grade selection, then
                // finish the host. The push alias, the passport id, is bound last.
                Analytics.signIn(String.valueOf(bean.getPassportId()));
                UserDbManager.getInstance(getActivity()).saveUser(bean);
                gotoChoiceSchool();
                getActivity().finish();
                bindPushAlias(bean.getPassportId());
            } else {
                // A success status with no user bean is shown as an empty toast, because 500
                // matches no field branch.
                showRegisterError(500, "");
            }
        }
    }

    /**
     * Ranges: the phone must be exactly 11 characters and pass hasElevenChars, the code exactly 6,
     * the password 6 to 16 and the nickname 1 to 16. For example, a 17-character password disables
     * the button even when the other fields are valid.
     */
    CustomClearEditText.InputChangedListener inputListener = new CustomClearEditText.InputChangedListener() {
        @Override
        public void onInputChanged() {
            String phone = phoneEdit.getText();
            String password = passwordEdit.getText();
            String nickname = nicknameEdit.getText();
            String verify = verifyEdit.getText();
            boolean phoneValid = phone.length() == 11 && RegexUtils.hasElevenChars(phone);
            boolean verifyValid = verify.length() == 6;
            boolean passwordValid = password.length() >= 6 && password.length() <= 16;
            boolean nicknameValid = nickname.length() >= 1 && nickname.length() <= 16;
            // getActivity() is null while the fragment is detached. In that case the button state
            // is left unchanged.
            LoginActivity activity = (LoginActivity) getActivity();
            if (activity != null) {
                activity.setLoginEnabled(phoneValid && verifyValid && passwordValid && nicknameValid);
            }
        }
    };

    /**
     * 显示隐私条款
     */
    private void showPrivacyDialog() {
        // The dialog is shown through the fragment manager under a fixed tag.
        RegistPrivacyDialog.newInstance().show(getFragmentManager(), "registPrivacyDialog");
    }

    /**
     * 跳转选择学校页面
     */
    private void gotoChoiceSchool() {
        startActivity(new Intent(getActivity(), ChoiceSchoolAndGradeActivity.class));
    }

    /**
     * Cancels both requests so their callbacks cannot reach fields that are released below.
     * Nulling the fields also makes a later register() call return early.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (verifyRequest != null) {
            verifyRequest.cancel();
            verifyRequest = null;
        }

        if (registRequest != null) {
            registRequest.cancel();
            registRequest = null;
        }

        if (nicknameEdit != null) {
            nicknameEdit.releaseAttributes();
            nicknameEdit = null;
        }

        if (phoneEdit != null) {
            phoneEdit.releaseAttributes();
            phoneEdit = null;
        }

        if (verifyEdit != null) {
            verifyEdit.releaseAttributes();
            verifyEdit = null;
        }

        if (passwordEdit != null) {
            passwordEdit.releaseAttributes();
            passwordEdit = null;
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Zero bottoms, such as on the first layout pass, are skipped. With a 480 threshold, a
        // bottom edge that drops from 1800 to 1100 (a 700 change) collapses the app bar, rising
        // back expands it, and a 300 change does nothing.
        if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom > keyboardThreshold)) {
            ((LoginActivity) getActivity()).setAppBarExpanded(false);
        } else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom > keyboardThreshold)) {
            ((LoginActivity) getActivity()).setAppBarExpanded(true);
        }
    }

    /**
     * Binds the push alias for the given passport id through the push SDK, and only once the agent
     * has a non-empty registration id.
     */
    private void bindPushAlias(int passportId) {
        PushAgent pushAgent = PushAgent.getInstance(getActivity());
        if (pushAgent != null) {
            if (!TextUtils.isEmpty(pushAgent.getRegistrationId())) {
                // The alias is the passport id with a fixed prefix. The callback ignores its
                // result, so a failed binding has no effect on the screen.
                pushAgent.addExclusiveAlias("passpordId:" + passportId, "passpord_id",
                        new UTrack.ICallBack() {
                            @Override
                            public void onMessage(boolean isSuccess, String message) {
                            }
                        });
            }
        }
    }
}
