/*
 * Signs the user in on a login screen, either with a phone number and password or through a QQ,
 * WeChat or Weibo authorization, and then hands control to the hosting LoginActivity. Phone login
 * is checked in onLoginClick and posted by requestLogin; third-party login starts in
 * loginWithThirdParty, and oauthListener turns the authorization result into platform-specific
 * parameters for thirdPartyLogin. Both paths meet in handleLoginResult, which stores the user,
 * registers push alias and tags, records analytics and opens the main screen, or routes the
 * server's error code to a field error, a toast or the bind-account screen. The nickname, openId,
 * unionId and loginType fields are written by the authorization callback and read later by
 * openBindAccount. The activity is cast to LoginActivity for keyboard, login-button and app-bar
 * control, so the fragment must be hosted there.
 */
package com.norteno.dahai.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.logging.util.Logger;
import com.norteno.dahai.AccountManager.LOGIN_OAUTH_ENUM;
import com.norteno.dahai.AccountManager.LoginListener;
import com.norteno.dahai.AccountManager.LoginManager;
import com.norteno.dahai.R;
import com.norteno.dahai.analytics.Analytics;
import com.norteno.dahai.database.UserDbManager;
import com.norteno.dahai.fragment.BaseFragment;
import com.norteno.dahai.fragment.dialog.ProgressDialogFragment;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.httprequest.ErrorCodes;
import com.norteno.dahai.httprequest.HttpRequestManager;
import com.norteno.dahai.httprequest.RequestTask;
import com.norteno.dahai.httprequest.callback.FinalTypeCaptureCallback;
import com.norteno.dahai.model.HttpResult;
import com.norteno.dahai.model.SchoolBean;
import com.norteno.dahai.model.db.UserBean;
import com.norteno.dahai.tools.AppPreferences;
import com.norteno.dahai.tools.ConstantHelper;
import com.norteno.dahai.tools.DeviceIdManager;
import com.norteno.dahai.tools.KeyboardUtils;
import com.norteno.dahai.tools.RegexUtils;
import com.norteno.dahai.tools.ScreenUtils;
import com.norteno.dahai.ui.widget.CustomClearEditText;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.common.inter.ITagManager;
import com.umeng.message.tag.TagManager;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;

/**
 * Listens to clicks on the three social buttons and the forgot-password text, and to layout
 * changes of its root view to notice the soft keyboard opening or closing.
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener,
        View.OnLayoutChangeListener {
    /**
     * Bound in initViews, so they are null until onCreateView has run; onLoginClick checks the two
     * inputs for that reason.
     */
    private CustomClearEditText phoneInput;
    private CustomClearEditText passwordInput;
    private ImageView qqButton;
    private ImageView wechatButton;
    private ImageView weiboButton;
    private TextView forgetPasswordText;

    /**
     * ProgressDialog，用于显示第三方登录时的loading
     */
    private ProgressDialogFragment progressDialog;

    /**
     * 第三方登录的manager
     */
    @Nullable
    private LoginManager oauthManager;

    /**
     * Handles of the in-flight requests, kept so onDestroyView can cancel them.
     */
    private RequestTask loginRequest;
    private RequestTask oauthRequest;

    /**
     * Details of the last third-party authorization, written in oauthListener.onComplete and sent
     * to BindAccountActivity; loginType uses 0 for QQ, 1 for WeChat and 2 for Weibo, the same
     * codes loginTypeName reads, and unionId is only assigned on the WeChat branch.
     */
    private String nickname;
    private String openId;
    private String unionId;
    private int loginType;

    /**
     * A quarter of the screen height; a change of the root view's bottom edge larger than this is
     * taken as the keyboard showing or hiding, so a 1920-pixel screen gives 480.
     */
    private float keyboardThreshold;

    public LoginFragment() {
        // Required empty public constructor
    }

    /**
     * The arguments Bundle is empty and nothing in this class reads it.
     */
    public static LoginFragment newInstance() {
        Bundle args = new Bundle();
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        keyboardThreshold = ScreenUtils.getScreenHeight(getActivity()) / 4;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_fragment_login, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        phoneInput = (CustomClearEditText) view.findViewById(R.id.edit_phone);
        passwordInput = (CustomClearEditText) view.findViewById(R.id.edit_password);
        qqButton = (ImageView) view.findViewById(R.id.iv_login_qq);
        wechatButton = (ImageView) view.findViewById(R.id.iv_login_wechat);
        weiboButton = (ImageView) view.findViewById(R.id.iv_login_weibo);
        forgetPasswordText = (TextView) view.findViewById(R.id.tv_froget_password);

        qqButton.setOnClickListener(this);
        wechatButton.setOnClickListener(this);
        weiboButton.setOnClickListener(this);
        // Returning false lets the edit field still handle the touch itself after focus is moved
        // to its inner editor.
        phoneInput.setOnEditTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                phoneInput.requestEditFocus();
                return false;
            }
        });
        forgetPasswordText.setOnClickListener(this);

        // Watching the root view's layout is how onLayoutChange sees the keyboard resize the
        // window.
        view.addOnLayoutChangeListener(this);

        bindInputListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the loading dialog from a third-party authorization when the fragment becomes
        // visible again, even if no listener callback dismissed it.
        dismissProgressDialog();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_login_qq:
                loginWithThirdParty(SHARE_MEDIA.QQ);
                break;
            case R.id.iv_login_wechat:
                loginWithThirdParty(SHARE_MEDIA.WEIXIN);
                break;
            case R.id.iv_login_weibo:
                loginWithThirdParty(SHARE_MEDIA.SINA);
                break;
            case R.id.tv_froget_password:
                ForgetPasswordActivity.start(getActivity(), 256);
                break;

            default:
                break;
        }
    }

    /**
     * 第三方登录
     */
    private void loginWithThirdParty(SHARE_MEDIA platform) {
        // Authorization is only started when the platform's client app is installed; otherwise a
        // toast names the platform and nothing else happens.
        boolean installed = UMShareAPI.get(getActivity()).isInstall(getActivity(), platform);
        if (!installed) {
            Toast.makeText(getActivity(), "没有安装" + ConstantHelper.getShareMediaName(platform),
                    Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        LOGIN_OAUTH_ENUM loginType = LoginManager.toLoginOauth(platform);
        // Kept in a field so onDestroyView can release it.
        oauthManager = LoginManager.getInstance();

        oauthManager.login(getActivity(), loginType).setListener(oauthListener);
    }

    /**
     * 手机号码登录
     */
    public void onLoginClick() {
        if (phoneInput == null || passwordInput == null) {
            return;
        }
        String phone = phoneInput.getText();
        String password = passwordInput.getText();
        if (phone.length() == 0) {
            phoneInput.setErrorText("手机号不能为空");
        } else if (!RegexUtils.hasElevenChars(phone)) {
            phoneInput.setErrorText("手机号格式不正确");
        } else if (password.length() < 6) {
            passwordInput.setErrorText("密码不能少于6位");
        } else {
            // The request is sent first, then the keyboard is hidden for whichever input holds
            // focus.
            requestLogin(phone, password);
            if (passwordInput.isFocused()) {
                ((LoginActivity) getActivity()).hideKeyboard(passwordInput);
            }

            if (phoneInput.isFocused()) {
                ((LoginActivity) getActivity()).hideKeyboard(phoneInput);
            }
        }
    }

    /**
     * Posts the same login request with empty mobile and password, skipping the checks in
     * onLoginClick.
     */
    public void loginAsVisitor() {
        String phone = "";
        String password = "";
        requestLogin(phone, password);
    }

    /**
     * 请求号码登陆
     */
    private void requestLogin(String phone, String password) {
        // The body carries the phone, the password and this device's id.
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("mobile", phone);
        params.put("password", password);
        params.put("device", DeviceIdManager.getInstance().getDeviceId(getActivity()));

        //登录
        loginRequest = HttpRequestManager.post(ApiUrls.URL_LOGIN, params, new
                FinalTypeCaptureCallback<HttpResult<UserBean>>() {
            @Override
            public void onSuccess(RequestTask task, @Nullable HttpResult<UserBean> result) {
                // A null result is handled as code 500 with the network-error text, which falls to
                // the plain toast branch of handleLoginError.
                if (result == null) {
                    handleLoginError(500, getString(R.string
                            .network_error));
                } else {
                    // "phone" becomes the login-way value in the analytics event.
                    handleLoginResult(result, "phone");
                }
            }

            @Override
            public void onFailure(Request request, Exception e) {
                super.onFailure(request, e);
            }
        });
    }

    /**
     * Codes -1027, -3001 and -3002 put the message on the phone field, -1016 on the password
     * field, -3008 opens the bind-account screen, and every other code, 500 included, shows the
     * message as a toast.
     */
    private void handleLoginError(int errorCode, String msg) {
        if (errorCode == -1027) {
            phoneInput.setErrorText(msg);
        } else if (errorCode == -3001) {
            phoneInput.setErrorText(msg);
        } else if (errorCode == -3002) {
            phoneInput.setErrorText(msg);
        } else if (errorCode == -1016) {
            passwordInput.setErrorText(msg);
        } else if (errorCode == -1004) {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        } else if (errorCode == -3008) {
            openBindAccount();
        } else if (errorCode == -3003) {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Any status other than STATUS_FAILURE counts as success, but a success without user data is
     * still handled as error 500 with an empty message; on real success the user is saved before
     * analytics sign-in and before the main screen opens.
     */
    private void handleLoginResult(HttpResult<UserBean> result, String loginWay) {
        if (result.getStatus() != ErrorCodes.STATUS_FAILURE) {
            UserBean data = result.getResult();

            if (data != null) {
                saveUserInfo(data);

                if (1 != data.getVisitor()) {
                    //游客登录不添加
                    HashMap<String, String> params = new HashMap<>();
                    params.put("third", loginWay);
                    Analytics.recordEventWithParams(getActivity(), "dhlogin0007", params);
                }

                //数据分析，注册userId
                Analytics.signIn(String.valueOf(data.getPassportId()));
                // The main screen is opened before the activity is finished.
                finishLogin();
                getActivity().finish();
            } else {
                handleLoginError(500, "");
            }
        } else {
            handleLoginError(result.getErrorCode(), result.getMessage());
        }
    }

    /**
     * Saves the user to the database, then decides whether to overwrite the stored school: with no
     * stored school it is written only for a non-visitor (visitor 0) whose schoolId is above 0,
     * while an existing one is replaced whenever schoolId is nonzero and the name non-empty,
     * visitor or not. For example, a stored school and a user with schoolId 12 and a name replaces
     * it, but schoolId 0 keeps it.
     */
    private void saveUserInfo(UserBean userBean) {
        UserDbManager.getInstance(getActivity()).saveUser(userBean);

        int schoolId = userBean.getSchoolId();
        String schoolName = userBean.getSchoolName();
        int schoolPeriod = userBean.getSchoolType();
        int termId = userBean.getTermId();

        SchoolBean localSchoolBean = AppPreferences.getSchoolBean(getActivity());
        if (localSchoolBean == null) {
            if (userBean.getVisitor() == 0 && schoolId > 0) {
                localSchoolBean = new SchoolBean(schoolId, schoolName, schoolPeriod, termId, 0);
                AppPreferences.saveSchoolBean(getActivity(), localSchoolBean);
            }

        } else if (schoolId != 0 && !TextUtils.isEmpty(schoolName)) {
            localSchoolBean = new SchoolBean(schoolId, schoolName, schoolPeriod, termId, 0);
            AppPreferences.saveSchoolBean(getActivity(), localSchoolBean);
        }

        //添加alias
        addPushAlias(userBean.getPassportId());

        updatePushTags(schoolId, userBean.getGrade(), userBean.getUserLevel());
    }

    /**
     * Zero school or grade ids give an empty tag while the level tag is always built, so schoolId
     * 0, grade 3, level 2 yields "", "gradeId:3" and "level:2"; tagging is skipped while the push
     * agent has no registration id, and the callback ignores the outcome.
     */
    private void updatePushTags(int schoolId, int grade, int userLevel) {
        //Tags 3个：schoolId, gradeId , userLevel

        String schoolIdTag = schoolId == 0 ? "" : "schoolId:" + schoolId;
        String gradeIdTag = grade == 0 ? "" : "gradeId:" + grade;
        String userLevelTag = "level:" + userLevel;

        PushAgent pushAgent = PushAgent.getInstance(getActivity());
        if (pushAgent == null || TextUtils.isEmpty(pushAgent.getRegistrationId())) {
            return;
        }

        pushAgent.getTagManager().add(new TagManager.TCallBack() {
                                          @Override
                                          public void onMessage(boolean isSuccess, ITagManager.Result result) {

                                          }
                                      },
                schoolIdTag, gradeIdTag, userLevelTag);
    }

    /**
     * Posts the parameters built in oauthListener.onComplete; a null result becomes error 500 with
     * an empty message.
     */
    private void thirdPartyLogin(final ArrayMap<String, Object> params) {
        oauthRequest = HttpRequestManager.post(ApiUrls.URL_THIRD_LOGIN_CHECK, params,
                new FinalTypeCaptureCallback<HttpResult<UserBean>>() {
                    @Override
                    public void onSuccess(RequestTask task, @Nullable HttpResult<UserBean> result) {
                        if (result == null) {
                            handleLoginError(500, "");
                        } else {

                            // The "type" entry is always put as an int in onComplete, so this
                            // unboxing cast finds a value.
                            int type = (int) params.get("type");
                            handleLoginResult(result, loginTypeName(type));
                        }
                    }
                });
    }

    /**
     * Maps the loginType codes 0, 1 and 2 to the analytics names; any other value gives an empty
     * string.
     */
    private String loginTypeName(int type) {
        String loginTypeName = "";
        switch (type) {
            case 0:
                loginTypeName = "QQ";
                break;
            case 1:
                loginTypeName = "weixin";
                break;
            case 2:
                loginTypeName = "weibo";
                break;

            default:
                break;
        }
        return loginTypeName;
    }

    /**
     * Opens the main screen only while the fragment is still attached to its activity.
     */
    private void finishLogin() {
        LoginActivity activity = (LoginActivity) getActivity();
        if (activity != null) {
            activity.openMain();
        }
    }

    /**
     * Reached from error code -3008 on either login path, so the extras hold whatever the last
     * authorization left, or null and 0 if none ran in this fragment.
     */
    private void openBindAccount() {
        Intent intent = new Intent(getActivity(), BindAccountActivity.class);
        //第三方nickName
        intent.putExtra("intent_key_bing_nickname", nickname);
        intent.putExtra("intent_key_bing_only_id", openId);
        intent.putExtra("intent_key_bing_unionid_id", unionId);
        intent.putExtra("intent_key_bing_type", loginType);

        startActivity(intent);
    }

    /**
     * 第三方登录的后续操作
     */
    LoginListener oauthListener = new LoginListener() {
        @Override
        public void onStart(LOGIN_OAUTH_ENUM type) {
            // The tip string resource is formatted with the platform's display name.
            String loginInfo = String.format(getResources()
                    .getString(R.string.show_oauth_dialog_tips), ConstantHelper
                    .getShareMediaName(LoginManager.toShareMedia(type)));
            showThirdPartyLoginDialog(loginInfo);
        }

        @Override
        public void onComplete(LOGIN_OAUTH_ENUM type, Map<String, String> result) {
            dismissProgressDialog();

            // Keys absent from the result map simply give null values.
            String uid = result.get("uid");
            String unionid = result.get("unionid");
            String name = result.get("name");
            String gender = result.get("gender");
            String iconUrl = result.get("iconurl");

            //第三方账号的昵称
            nickname = name;
            Logger.e("uid: " + uid + " \n name:" + name + " \n gender:" + gender + "\n iconurl: " + iconUrl);
            ArrayMap<String, Object> params = new ArrayMap<>();
            // Weibo sends its uid as sina_id with type 2; QQ sends the unionid as qq_id, which
            // also becomes openId, with type 0; WeChat sends uid, unionid and name with type 1.
            // Any other type adds no id and leaves loginType as it was.
            if (LOGIN_OAUTH_ENUM.LOGIN_WEIBO == type) {
                params.put("sina_id", uid);
                loginType = 2;
                openId = uid;
            } else if (LOGIN_OAUTH_ENUM.LOGIN_QQ == type) {
                //QQ 使用 unioid
                params.put("qq_id", unionid);
                loginType = 0;

                openId = unionid;
            } else if (LOGIN_OAUTH_ENUM.LOGIN_WEIXIN == type) {
                params.put("weixin_id", uid);
                params.put("wx_unionid", unionid);
                params.put("wx_name", name);
                openId = uid;
                unionId = unionid;
                loginType = 1;

            }

            // Always added, because thirdPartyLogin reads it back to name the login way.
            params.put("type", loginType);

            thirdPartyLogin(params);
        }

        @Override
        public void onError(LOGIN_OAUTH_ENUM type, Throwable e) {
            dismissProgressDialog();
        }

        @Override
        public void onCancel(LOGIN_OAUTH_ENUM type) {
            dismissProgressDialog();
        }
    };

    /**
     * Enables the activity's login button only for a phone of exactly 11 characters passing
     * hasElevenChars and a password of 6 to 16 characters, so a 17-character password keeps it
     * disabled.
     */
    CustomClearEditText.InputChangedListener inputChangedListener = new CustomClearEditText
            .InputChangedListener() {
        @Override
        public void onInputChanged() {
            String phone = phoneInput.getText();
            String password = passwordInput.getText();
            boolean phoneValid = phone.length() == 11 && RegexUtils
                    .hasElevenChars(phone);
            boolean passwordValid = password.length() >= 6 && password
                    .length() <= 16;

            LoginActivity activity = (LoginActivity) getActivity();
            if (activity != null) {
                activity.setLoginEnabled(phoneValid && passwordValid);
            }
        }
    };

    /**
     * One listener serves both fields, so a change in either re-checks both values.
     */
    private void bindInputListeners() {
        phoneInput.setOnInputChangedListener(inputChangedListener);
        passwordInput.setOnInputChangedListener(inputChangedListener);
    }

    /**
     * The alias is "passpordId:" plus the id, so id 42 gives "passpordId:42", under the type
     * "passpord_id"; the callback ignores the outcome.
     */
    private void addPushAlias(int passportId) {
        PushAgent pushAgent = PushAgent.getInstance(getActivity());
        if (pushAgent != null) {
            // The method is handed the user's passport id. An exclusive alias replaces
            // any earlier alias of the same alias type, so only the latest signed-in user stays
            // bound to this device.
            pushAgent.addExclusiveAlias("passpordId:" + passportId,
                    "passpord_id", new UTrack.ICallBack() {
                @Override
                public void onMessage(boolean isSuccess, String message) {

                }
            });
        }
    }

    /**
     * Each call creates a new dialog and replaces the stored reference, which
     * dismissProgressDialog later uses.
     */
    private void showThirdPartyLoginDialog(String message) {
        progressDialog = ProgressDialogFragment.createWithMessage(message);
        progressDialog.show(getFragmentManager(), "thirdLoginDialog");
    }

    /**
     * Clearing the field makes repeated calls from onResume and the listener callbacks harmless
     * after the first dismissal.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Releases the authorization manager, cancels both requests, drops the listener and dialog
     * references and hides the keyboard as the views go away.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (oauthManager != null) {
            oauthManager.release();
        }
        if (oauthRequest != null) {
            oauthRequest.cancel();
            oauthRequest = null;
        }
        if (loginRequest != null) {
            loginRequest.cancel();
            loginRequest = null;
        }
        if (inputChangedListener != null) {
            inputChangedListener = null;
        }
        progressDialog = null;
        KeyboardUtils.hideKeyboardInActivity(getActivity());
    }

    /**
     * Zero bottoms, as on a first layout, are skipped; otherwise a shrink beyond the threshold
     * collapses the app bar and a growth beyond it expands it. With a threshold of 480, a bottom
     * moving from 1800 to 1000 collapses, moving back expands, and a change of 100 does nothing.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if ((oldBottom != 0) && (bottom != 0) && ((oldBottom - bottom) > keyboardThreshold)) {
            ((LoginActivity) getActivity()).setAppBarExpanded(false);
        } else if ((oldBottom != 0) && (bottom != 0) && ((bottom - oldBottom) > keyboardThreshold)) {
            ((LoginActivity) getActivity()).setAppBarExpanded(true);
        }
    }
}
