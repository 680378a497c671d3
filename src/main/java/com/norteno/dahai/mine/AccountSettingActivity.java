/*
 * Account settings screen, loaded from the locally stored current user: it shows the masked phone
 * number and the QQ, WeChat and Weibo bind state, and opens the phone reset, password, about,
 * bind, unbind and logout flows. Binding runs an OAuth login through LoginManager; its listener
 * turns the returned ids into platform-specific parameters and posts them to the bind API.
 * Unbinding posts the platform code after a confirmation dialog. Both results save the returned
 * user and update the label that loginPlatform selects. Logout parses the raw JSON reply, clears
 * local account state and opens the login page. onDestroy cancels every pending request and
 * releases the OAuth and share resources.
 */
package com.norteno.dahai.mine;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.norteno.dahai.AccountManager.LOGIN_OAUTH_ENUM;
import com.norteno.dahai.AccountManager.LoginListener;
import com.norteno.dahai.AccountManager.LoginManager;
import com.norteno.dahai.R;
import com.norteno.dahai.account.ForgetPasswordActivity;
import com.norteno.dahai.account.LoginActivity;
import com.norteno.dahai.activity.AboutUsActivity;
import com.norteno.dahai.activity.ToolbarActivity;
import com.norteno.dahai.analytics.Analytics;
import com.norteno.dahai.database.UserDbManager;
import com.norteno.dahai.fragment.dialog.ProgressDialogFragment;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.httprequest.ErrorCodes;
import com.norteno.dahai.httprequest.HttpRequestManager;
import com.norteno.dahai.httprequest.RequestTask;
import com.norteno.dahai.httprequest.callback.FinalTypeCaptureCallback;
import com.norteno.dahai.model.HttpResult;
import com.norteno.dahai.model.db.UserBean;
import com.norteno.dahai.tools.AppPreferences;
import com.norteno.dahai.tools.ConstantHelper;
import com.norteno.dahai.tools.DeviceIdManager;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.common.inter.ITagManager;
import com.umeng.message.tag.TagManager;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号设置页面
 */
public class AccountSettingActivity extends ToolbarActivity implements View.OnClickListener {

    /**
     * Passed to LoginActivity.startWithType when logout opens the login page.
     */
    public static final String TAG = AccountSettingActivity.class.getSimpleName();
    // 解绑请求
    private RequestTask unbindRequest;
    // 绑定第三方
    private RequestTask bindRequest;
    /**
     * Request handles are kept so onDestroy can cancel any that are still pending when the screen
     * closes.
     */
    private RequestTask logoutRequest;
    /**
     * Set only when a third-party login actually starts; onActivityResult and onDestroy both skip
     * it while it is null.
     */
    private LoginManager oauthManager;
    private TextView bindPhoneText;
    private TextView qqBindText;
    private TextView weixinBindText;
    private TextView weiboBindText;
    /**
     * Platform code of the row last clicked: 0 QQ, 1 WeChat, 2 Weibo. Bind and unbind results read
     * it when the response arrives, not when the request is sent, to pick which label to change.
     */
    private int loginPlatform;
    /**
     * Progress dialog shown during OAuth; it is null when none is showing, so repeated dismisses
     * do nothing.
     */
    private ProgressDialogFragment progressDialog;
    /**
     * Current user read in initViews; while it is null the bind labels and phone text keep their
     * layout defaults.
     */
    private UserBean userBean;
    //第三方登录的时候，回调监听
    LoginListener oauthListener = new LoginListener() {
        @Override
        public void onStart(LOGIN_OAUTH_ENUM platform) {
            // Converts the OAuth enum back to SHARE_MEDIA so ConstantHelper can supply the
            // platform name inserted into the tip string.
            String dialogTips = String.format(getResources().getString(R.string.show_oauth_dialog_tips),
                    ConstantHelper.getShareMediaName(LoginManager.toShareMedia(platform)));
            showLoginDialog(dialogTips);
        }

        @Override
        public void onComplete(LOGIN_OAUTH_ENUM platform, Map<String, String> data) {
            dismissLoginDialog();
            // Map.get yields null when the provider's data lacks the key, and that null is sent as
            // is.
            String openId = data.get("uid");
            String unionId = data.get("unionid");
            ArrayMap<String, Object> params = new ArrayMap<>();
            // Weibo sends type 2 with sina_id from uid, QQ sends type 0 with qq_id from unionid,
            // and WeChat sends type 1 with both ids; any other platform sends only the device id.
            if (LOGIN_OAUTH_ENUM.LOGIN_WEIBO == platform) {
                params.put("type", 2);
                params.put("sina_id", openId);
            } else if (LOGIN_OAUTH_ENUM.LOGIN_QQ == platform) {
                params.put("qq_id", unionId);
                params.put("type", 0);
            } else if (LOGIN_OAUTH_ENUM.LOGIN_WEIXIN == platform) {
                params.put("weixin_id", openId);
                params.put("wx_unionid", unionId);
                params.put("type", 1);
            }
            // The device id is added for every platform before the bind request.
            params.put("device", DeviceIdManager.getInstance().getDeviceId(AccountSettingActivity.this));
            bindThirdParty(params);
        }

        // Error and cancel only close the dialog: no request is sent and the labels stay
        // unchanged.
        @Override
        public void onError(LOGIN_OAUTH_ENUM platform, Throwable t) {
            dismissLoginDialog();
        }

        @Override
        public void onCancel(LOGIN_OAUTH_ENUM platform) {
            dismissLoginDialog();
        }
    };

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, AccountSettingActivity.class));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_setting_layout);
        initViews();
    }

    private void initViews() {
        setTitle(R.string.account_setting);
        setNavigationIcon(R.drawable.icon_back);
        setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Labels are looked up before userBean is read, because the display code below writes into
        // them.
        bindPhoneText = (TextView) findViewById(R.id.tv_bind_phone);
        qqBindText = (TextView) findViewById(R.id.tv_bind_qq);
        weixinBindText = (TextView) findViewById(R.id.tv_bind_weicaht);
        weiboBindText = (TextView) findViewById(R.id.tv_bind_weibo);
        findViewById(R.id.ll_bind_phone_layout).setOnClickListener(this);
        findViewById(R.id.ll_qq_layout).setOnClickListener(this);
        findViewById(R.id.ll_weichat_layout).setOnClickListener(this);
        findViewById(R.id.ll_weibo_layout).setOnClickListener(this);
        findViewById(R.id.ll_modify_password).setOnClickListener(this);
        findViewById(R.id.ll_about_us).setOnClickListener(this);
        findViewById(R.id.tv_exit_account).setOnClickListener(this);

        // Reads the stored user once; later saves by the bind and unbind results do not replace
        // this reference.
        userBean = UserDbManager.getInstance(this).getCurrentUser();
        if (userBean != null) {
            final String mobile = userBean.getMobile();
            final String qqId = userBean.getQqId();
            final String weixinId = userBean.getWeixinId();
            final String sinaId = userBean.getSinaId();
            if (!TextUtils.isEmpty(mobile)) {
                // Characters 3 to 6 become ****, so 12345678901 shows as 123****8901; replace
                // clamps the end to the length, so a shorter number just loses its tail after
                // index 3.
                StringBuilder stringBuilder = new StringBuilder(mobile);
                stringBuilder.replace(3, 7, "****");
                bindPhoneText.setText(stringBuilder);
            }
            // TextUtils.isEmpty treats null and "" alike, so either one shows the click-to-bind
            // text.
            if (!TextUtils.isEmpty(qqId)) {
                qqBindText.setText(R.string.already_bind);
            } else {
                qqBindText.setText(R.string.click_bind);
            }
            if (!TextUtils.isEmpty(weixinId)) {
                weixinBindText.setText(R.string.already_bind);
            } else {
                weixinBindText.setText(R.string.click_bind);
            }
            if (!TextUtils.isEmpty(sinaId)) {
                weiboBindText.setText(R.string.already_bind);
            } else {
                weiboBindText.setText(R.string.click_bind);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_about_us:
                AboutUsActivity.start(this);
                break;
            case R.id.ll_bind_phone_layout:
                confirmResetPhone();
                break;
            case R.id.ll_modify_password:
                // Opens the same screen as the phone-reset confirmation, with the request code 259
                // instead of 257.
                ForgetPasswordActivity.startWithUser(this, 259, userBean);
                break;
            case R.id.ll_qq_layout:
                // loginPlatform is set before branching. The bind state is read from the label
                // text, so a label changed by an earlier result decides whether this click unbinds
                // or starts a login.
                loginPlatform = 0;
                if (qqBindText.getText().equals(getString(R.string.already_bind))) {
                    confirmUnbind(0);
                } else {
                    startThirdPartyLogin(SHARE_MEDIA.QQ);
                }
                break;
            case R.id.ll_weibo_layout:
                loginPlatform = 2;
                if (weiboBindText.getText().equals(getString(R.string.already_bind))) {
                    confirmUnbind(2);
                } else {
                    startThirdPartyLogin(SHARE_MEDIA.SINA);
                }
                break;
            case R.id.ll_weichat_layout:
                loginPlatform = 1;
                if (weixinBindText.getText().equals(getString(R.string.already_bind))) {
                    confirmUnbind(1);
                } else {
                    startThirdPartyLogin(SHARE_MEDIA.WEIXIN);
                }
                break;
            case R.id.tv_exit_account:
                confirmLogout();
                break;
        }
    }

    /**
     * 点击重置按钮时，确认一下
     */
    private void confirmResetPhone() {
        // The empty negative listener only lets the dialog close; the positive button opens the
        // reset screen only when a user is loaded.
        new AlertDialog.Builder(this)
                .setMessage(R.string.sure_reset_phone_num)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (userBean != null) {
                            ForgetPasswordActivity.startWithUser(AccountSettingActivity.this,
                                    257, userBean);
                        }
                    }
                })
                .create().show();
    }

    /**
     * 确认是否要解绑第三方登录
     */
    private void confirmUnbind(final int type) {
        // type is final so the positive-button listener can pass it to unbindThirdParty after the
        // dialog closes.
        new AlertDialog.Builder(this)
                .setMessage(R.string.sure_unbind_third)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        unbindThirdParty(type);
                    }
                })
                .create().show();
    }

    /**
     * 确认是否要退出登录
     */
    private void confirmLogout() {
        // Logout runs only after the positive button; cancel just closes the dialog.
        new AlertDialog.Builder(this)
                .setMessage(R.string.sure_exit_account)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                })
                .create().show();
    }

    /**
     * 退出登录
     */
    private void logout() {
        // The logout request sends an empty parameter map.
        ArrayMap<String, Object> params = new ArrayMap<>();
        logoutRequest = HttpRequestManager.post(ApiUrls.URL_LOGOUT, params,
                new FinalTypeCaptureCallback<String>() {

                    @Override
                    public void onSuccess(RequestTask task, @Nullable String response) {
                        if (TextUtils.isEmpty(response)) {
                            showToastIfNotEmpty(500, getString(R.string.network_error));
                        } else {
                            handleLogoutResponse(response);
                        }
                    }
                });
    }

    /**
     * errorCode is not used. A failure with an empty message shows no toast at all.
     */
    private void showToastIfNotEmpty(int errorCode, String message) {
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 处理退出登录的结果
     */
    private void handleLogoutResponse(String response) {
        // optInt and optString return 0 and "" for missing keys. Only a status equal to
        // STATUS_FAILURE counts as failure, so any other value clears the account and closes the
        // screen.
        try {
            JSONObject object = new JSONObject(response);
            int status = object.optInt("status");
            String message = object.optString("message");
            int errorCode = object.optInt("error_code");
            if (status == ErrorCodes.STATUS_FAILURE) {
                showToastIfNotEmpty(errorCode, message);
            } else {
                // The login page is started before this activity finishes, so the user lands on
                // it.
                clearAccountAndExit();
                finish();
            }
        } catch (JSONException e) {
            // Unparseable JSON keeps the account signed in and shows the network error toast.
            e.printStackTrace();
            showToastIfNotEmpty(500, getString(R.string.network_error));
        }
    }

    /**
     * 清除账号相关数据并跳转登录页
     */
    private void clearAccountAndExit() {
        // Push alias and tags are removed using the loaded passport id, then local user data is
        // cleared and the login page opens; the caller finishes this activity.
        if (userBean != null) {
            removePushAlias(userBean.getPassportId());
        }
        AppPreferences.clearSchoolBean(this);
        AppPreferences.clearLogFilters(this);
        Analytics.signOff();
        // The database is cleared only after the passport id has been read from the loaded
        // userBean above.
        UserDbManager.getInstance(this).clear();
        LoginActivity.startWithType(this, TAG);
    }

    /**
     * 移除用户、标签
     */
    private void removePushAlias(int passportId) {
        // For passport id 42 the alias removed is "passpordId:42" under the alias type
        // "passpord_id". The tag manager reset drops every tag, and both callbacks ignore their
        // results.
        PushAgent pushAgent = PushAgent.getInstance(this);
        if (pushAgent != null) {
            pushAgent.removeAlias("passpordId:" + passportId, "passpord_id", new UTrack.ICallBack() {
                @Override
                public void onMessage(boolean isSuccess, String message) {

                }
            });
            pushAgent.getTagManager().reset(new TagManager.TCallBack() {
                @Override
                public void onMessage(boolean isSuccess, ITagManager.Result result) {

                }
            });
        }
    }

    /**
     * 第三方登录
     */
    private void startThirdPartyLogin(SHARE_MEDIA platform) {
        // If the platform's app is not installed, a toast names the platform and no login starts,
        // so oauthManager stays as it was.
        if (!UMShareAPI.get(this).isInstall(this, platform)) {
            Toast.makeText(this, "没有安装" + ConstantHelper.getShareMediaName(platform), Toast.LENGTH_SHORT).show();
        } else {
            LOGIN_OAUTH_ENUM loginOauth = LoginManager.toLoginOauth(platform);
            oauthManager = LoginManager.getInstance();
            // The listener is attached to the object login returns; its onStart shows the progress
            // dialog.
            oauthManager.login(this, loginOauth).setListener(oauthListener);
        }
    }

    /**
     * Each call creates a new dialog and overwrites the stored reference, under the fragment tag
     * "thirdLoginDialog".
     */
    private void showLoginDialog(String dialogTips) {
        progressDialog = ProgressDialogFragment.createWithMessage(dialogTips);
        progressDialog.show(getSupportFragmentManager(), "thirdLoginDialog");
    }

    private void dismissLoginDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the reference makes later calls, such as the one in onResume, do nothing.
            progressDialog = null;
        }
    }

    /**
     * 绑定第三方请求第三方
     */
    private void bindThirdParty(ArrayMap<String, Object> params) {
        // The response is parsed as HttpResult<UserBean>, the type captured by
        // FinalTypeCaptureCallback; a null response shows the network error toast with code 500.
        bindRequest = HttpRequestManager.post(ApiUrls.URL_THIRD_BIND, params, new FinalTypeCaptureCallback<HttpResult<UserBean>>() {

            @Override
            public void onSuccess(RequestTask task, @Nullable HttpResult<UserBean> response) {
                if (response == null) {
                    showBindError(500, getString(R.string.network_error));
                } else {
                    onBindResult(response);
                }
            }
        });
    }

    /**
     * 绑定失败时的提示信息
     */
    public void showBindError(int errCode, String message) {
        // errCode is ignored; only the message is shown.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 绑定结果处理
     */
    public void onBindResult(HttpResult<UserBean> response) {
        // Only STATUS_FAILURE shows the server's message. Any other status with a null result is
        // treated as a network error; with a user present, that user is saved and the label for
        // loginPlatform switches to the bound text.
        if (response.getStatus() == ErrorCodes.STATUS_FAILURE) {
            showBindError(response.getErrorCode(), response.getMessage());
        } else {
            UserBean bean = response.getResult();
            if (bean != null) {
                UserDbManager.getInstance(this).saveUser(bean);
                if (loginPlatform == 0) {
                    qqBindText.setText(getString(R.string.already_bind));
                } else if (2 == loginPlatform) {
                    weiboBindText.setText(getString(R.string.already_bind));
                } else if (1 == loginPlatform) {
                    weixinBindText.setText(getString(R.string.already_bind));
                }
                // A success toast appears only after the user is saved and the label updated.
                Toast.makeText(this, R.string.bind_sucess, Toast.LENGTH_SHORT).show();
            } else {
                showBindError(500, getString(R.string.network_error));
            }
        }
    }

    /**
     * 解绑三方请求后台
     *
     * @param type 第三方标识
     */
    private void unbindThirdParty(int type) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        // type is the platform code: 0 QQ, 1 WeChat, 2 Weibo.
        params.put("type", type);
        // A null response shows the network error toast; otherwise onUnbindResult decides between
        // the server's error message and success.
        unbindRequest = HttpRequestManager.post(ApiUrls.URL_UNBIND, params, new FinalTypeCaptureCallback<HttpResult<UserBean>>() {

            @Override
            public void onSuccess(RequestTask task, @Nullable HttpResult<UserBean> response) {
                if (response == null) {
                    showUnbindError(500, getString(R.string.network_error));
                } else {
                    onUnbindResult(response);
                }
            }
        });
    }

    /**
     * 解绑三方失败时的提示信息
     */
    private void showUnbindError(int errCode, String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 解绑结果处理
     *
     * @param response 绑定相关的用户信息
     */
    private void onUnbindResult(HttpResult<UserBean> response) {
        // Mirrors onBindResult, but on success the label for loginPlatform goes back to the
        // click-to-bind text.
        if (response.getStatus() == ErrorCodes.STATUS_FAILURE) {
            showUnbindError(response.getErrorCode(), response.getMessage());
        } else {
            UserBean bean = response.getResult();
            if (bean != null) {
                UserDbManager.getInstance(this).saveUser(bean);
                if (loginPlatform == 0) {
                    qqBindText.setText(getString(R.string.click_bind));
                } else if (2 == loginPlatform) {
                    weiboBindText.setText(getString(R.string.click_bind));
                } else if (1 == loginPlatform) {
                    weixinBindText.setText(getString(R.string.click_bind));
                }
                Toast.makeText(this, R.string.unbind_third_success, Toast.LENGTH_SHORT).show();
            } else {
                showUnbindError(500, getString(R.string.network_error));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // OAuth results come back through this method, so they are forwarded to the login manager
        // when a login has started.
        super.onActivityResult(requestCode, resultCode, data);
        if (oauthManager != null) {
            oauthManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the screen, for example from the authorization app, closes any progress
        // dialog still showing.
        dismissLoginDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (oauthManager != null) {
            oauthManager.release();
        }
        // The share API is released even when no login ever started.
        UMShareAPI.get(this).release();
        if (logoutRequest != null) {
            // Pending requests are cancelled and their handles cleared, so none is cancelled
            // twice.
            logoutRequest.cancel();
            logoutRequest = null;
        }
        if (bindRequest != null) {
            bindRequest.cancel();
            bindRequest = null;
        }
        if (unbindRequest != null) {
            unbindRequest.cancel();
            unbindRequest = null;
        }
        // Only the reference is dropped here; the dialog itself is not dismissed.
        progressDialog = null;
    }
}
