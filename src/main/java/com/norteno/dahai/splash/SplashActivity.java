/*
 * Decides which screen follows the splash and offers app updates on the way. After the runtime
 * permissions are granted, it sends a login check and a boot request, then posts a delayed
 * message. When that message fires, a successful boot result goes through the version list, which
 * may show an update dialog; otherwise, or once no update applies, routeNextScreen opens the
 * guide, login or main screen and closes the splash. Network callbacks only set fields
 * (isLoggedOut, initBootSucceeded, versionResult), so an answer affects routing only if it arrives
 * before the message fires. Update downloads go through DownloadManager, and a completion
 * broadcast installs the saved APK.
 */
package com.norteno.dahai.splash;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import com.norteno.dahai.R;
import com.norteno.dahai.account.LoginActivity;
import com.norteno.dahai.activity.GuideActivity;
import com.norteno.dahai.activity.MainActivity;
import com.norteno.dahai.analytics.Analytics;
import com.norteno.dahai.database.UserDbManager;
import com.norteno.dahai.fragment.dialog.BaseDialogFragment;
import com.norteno.dahai.fragment.dialog.UpdateDialogFragment;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.httprequest.ErrorCodes;
import com.norteno.dahai.httprequest.HttpRequestManager;
import com.norteno.dahai.httprequest.RequestTask;
import com.norteno.dahai.httprequest.callback.FinalTypeCaptureCallback;
import com.norteno.dahai.httprequest.callback.HttpResultCallback;
import com.norteno.dahai.model.HttpResult;
import com.norteno.dahai.model.VersionBean;
import com.norteno.dahai.model.db.UserBean;
import com.norteno.dahai.tools.AppPreferences;
import com.norteno.dahai.tools.DeviceIdManager;
import com.norteno.dahai.tools.ScreenUtils;
import com.norteno.dahai.tools.StoragePaths;
import com.umeng.message.PushAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class SplashActivity extends AppCompatActivity {

    /**
     * Also passed to LoginActivity as the type, so the login screen is told it was opened from the
     * splash.
     */
    public static final String TAG = SplashActivity.class.getSimpleName();
    public static final String PUSH_URL_EXTRA = "key_intent_push_url";
    /**
     * Message code for the one delayed message this handler acts on; it is also the code removed
     * in onDestroy.
     */
    private static final int WHAT_SPLASH_TIMEOUT = 16;
    /**
     * Time between starting the requests and making the routing decision. Answers that arrive
     * later leave the fields at their defaults.
     */
    private static final int SPLASH_DELAY_MS = 1500;

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the activity. handleMessage then reads the fields set by the callbacks and starts activities
     * on that thread.
     */
    @SuppressLint("HandlerLeak")
    private final Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_SPLASH_TIMEOUT) {
                // The version check runs only when the boot request returned a success status
                // before the timeout. A missing, failed or late answer goes straight to routing.
                if (initBootSucceeded && versionResult != null) {
                    checkVersionControl(versionResult);
                } else {
                    routeNextScreen();
                }
            }
        }
    };

    /**
     * True only when the server confirmed a stored session is no longer logged in. Every other
     * outcome leaves it false, which lets the user through to the main screen.
     */
    private boolean isLoggedOut = false;
    /**
     * Set true only for a boot answer with a success status, and versionResult is set in the same
     * step.
     */
    private boolean initBootSucceeded = false;
    private String pushUrl;
    private HttpResult<VersionBean> versionResult;
    private RequestTask loginCheckRequest;
    private RequestTask initBootRequest;
    private BroadcastReceiver downloadReceiver;
    /**
     * Ids of the downloads this activity enqueued, used to ignore completion broadcasts for other
     * downloads.
     */
    private List<Long> pendingDownloadIds = new ArrayList<>();
    private DownloadManager downloadManager;

    /**
     * Parses the raw login-check body. Only a success status whose result holds islogin == 0 marks
     * the session as logged out.
     */
    FinalTypeCaptureCallback loginStatusCallback = new FinalTypeCaptureCallback<String>() {

        @Override
        public void onSuccess(RequestTask task, @Nullable String result) {
            // A null body is treated as still logged in.
            if (result == null) {
                isLoggedOut = false;
                return;
            }

            try {
                JSONObject obj = new JSONObject(result);
                if (ErrorCodes.STATUS_SUCCESS == obj.optInt("status")) {
                    JSONObject resultJson = obj.optJSONObject("result");
                    int loginFlag = resultJson.optInt("islogin");

                    // Example: {"status": <success>, "result": {"islogin": 0}} sets true; islogin
                    // 1 or a missing key (optInt gives 0, so that is also true) decide the value
                    // here.
                    isLoggedOut = (loginFlag == 0);
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Reached on a non-success status or a parse error; neither one logs the user out.
            isLoggedOut = false;
        }
    };

    /**
     * The single exit point of the splash. Each branch starts exactly one activity and calls
     * finishSplash, so the launch counter rises on every exit.
     */
    private void routeNextScreen() {
        // A count below 1 means no earlier launch has left the splash, so the guide is shown
        // first.
        if (AppPreferences.getFirstLaunchCount(this) < 1) {
            goGuide();
        } else {
            UserDbManager db = UserDbManager.getInstance(this);
            UserBean currentUser = db.getCurrentUser();
            if (currentUser != null) {
                // Sent before the screen is chosen. Its answer only refreshes the stored user,
                // whichever branch is taken.
                fetchUserInfo();
                // Reads the value the login check left before the timeout. The stored user is
                // wiped only when the server said the session ended.
                if (isLoggedOut) {
                    db.clear();
                    goLogin();
                } else {
                    goMain();
                }
            } else {
                goLogin();
            }
        }
    }

    /**
     * Entry point for code outside an activity, such as push handling. NEW_TASK is set because the
     * context passed in may not be an activity.
     */
    public static void start(Context context, String pushUrl) {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(PUSH_URL_EXTRA, pushUrl);
        context.startActivity(intent);
    }

    /**
     * Every route goes through here, so the first-launch counter counts finished splashes, not app
     * starts.
     */
    private void finishSplash() {
        AppPreferences.incrementFirstLaunchCount(this);
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_splash);
        // Null when the splash was launched normally; goMain then opens the plain main screen.
        pushUrl = getIntent().getStringExtra(PUSH_URL_EXTRA);
        // Nothing else starts until SplashPermissions calls startAfterPermissions, or
        // onPermissionDenied, which closes the splash.
        SplashPermissions.requestPermissions(this);
    }

    private void goMain() {
        if (pushUrl == null) {
            MainActivity.start(this);
        } else {
            MainActivity.startWithPushUrl(this, pushUrl);
        }
        finishSplash();
    }

    private void goLogin() {
        LoginActivity.startWithType(this, SplashActivity.TAG);
        finishSplash();
    }

    private void goGuide() {
        GuideActivity.start(this);
        finishSplash();
    }

    private void scheduleSplashTimeout() {
        timeoutHandler.sendEmptyMessageDelayed(WHAT_SPLASH_TIMEOUT, SPLASH_DELAY_MS);
    }

    /**
     * The request handle is kept so onDestroy can cancel it.
     */
    private void checkLogin() {
        if (UserDbManager.getInstance(this).getCurrentUser() != null) {
            // The login check is sent only when a user is stored locally. Otherwise isLoggedOut
            // keeps its false default.
            loginCheckRequest = HttpRequestManager.post(ApiUrls.URL_CHECK_LOGIN, new ArrayMap<String, Object>(), loginStatusCallback);
        }
    }

    private void fetchUserInfo() {
        // Left to finish after the splash closes (it closes right after this), so the fresh
        // profile is saved; its answer touches only the database.
        HttpRequestManager.post(ApiUrls.URL_USER_INFO, new ArrayMap<String, Object>(), new HttpResultCallback<UserBean>() {

            @Override
            public void onSuccess(RequestTask task, @Nullable UserBean result) {
                if (result != null) {
                    UserDbManager.getInstance(SplashActivity.this).saveUser(result);
                }
            }
        });
    }

    /**
     * Only a non-null answer changes the fields; a null answer keeps the earlier values, which are
     * false and null on a fresh activity.
     */
    private void initBoot() {
        initBootRequest = HttpRequestManager.post(ApiUrls.URL_INIT_BOOT, new ArrayMap<String, Object>(), new FinalTypeCaptureCallback<HttpResult<VersionBean>>() {

            @Override
            public void onSuccess(RequestTask task, @Nullable HttpResult<VersionBean> result) {
                if (result != null) {
                    if (ErrorCodes.STATUS_SUCCESS == result.getStatus()) {
                        versionResult = result;
                        initBootSucceeded = true;
                    } else {
                        initBootSucceeded = false;
                    }
                }
            }
        });
    }

    /**
     * Walks the list in order and acts on the first entry with action 1 (forced) or 2 (optional)
     * whose versionCode is above the installed one. Example: installed 10 with [{2, 9}, {1, 12}]
     * skips the first entry and shows a forced dialog for 12. Other action values are ignored.
     */
    private void checkVersionControl(HttpResult<VersionBean> versionResult) {
        int localVersionCode = ScreenUtils.getVersionCode(this);
        List<VersionBean.VersionControlBean> versionControlList = versionResult.getResult().getVersionControl();
        for (final VersionBean.VersionControlBean versionControl : versionControlList) {
            int updateType = versionControl.getVersionAction();
            int versionCode = versionControl.getVersionCode();
            // 强制更新
            if (1 == updateType) {
                if (localVersionCode >= versionCode) {
                    continue;
                }
                showUpdateDialog(versionControl, true);
                return;
                // 选择更新
            } else if (2 == updateType) {
                if (localVersionCode >= versionCode) {
                    continue;
                }
                showUpdateDialog(versionControl, false);
                return;
            }

        }
        // No entry needed an update, so routing continues as if there were no version data.
        routeNextScreen();
    }

    /**
     * The dialog cannot be dismissed by back or an outside touch, so one of its two buttons
     * decides what happens next.
     */
    private void showUpdateDialog(final VersionBean.VersionControlBean versionControl, final boolean forceUpdate) {

        String versionNumber = versionControl.getVersionNumber();
        // update_title is used as a format string with the version number as its argument.
        String dialogTitle = String.format(getString(R.string.update_title), versionNumber);
        UpdateDialogFragment fragment = UpdateDialogFragment.newInstance(versionControl.getUpdateContent(), dialogTitle, forceUpdate);

        fragment.setOnButtonClickListener(new BaseDialogFragment.OnButtonClickListener() {
            // Cancel always routes onward, even for a forced update.
            @Override
            public void onCancelClick(View view) {
                routeNextScreen();
            }

            @Override
            public void onPositiveClick(View view) {
                // The download starts before routing; with a forced update the splash stays open
                // so the download and install can finish.
                downloadApk(versionControl.getDownloadUrl(), versionControl.getVersionCode());
                if (forceUpdate == false) {
                    routeNextScreen();
                }
            }
        });
        fragment.setCancelable(false);
        fragment.show(getSupportFragmentManager(), "updateDialog");
    }

    /**
     * Registered in startAfterPermissions before any download can be enqueued, and unregistered in
     * onDestroy.
     */
    private void registerDownloadReceiver() {
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without an id gives -1, which is never in the pending list.
                long completeId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                if (pendingDownloadIds.contains(completeId)) {
                    onDownloadComplete(completeId);
                    // A long argument cannot become an int index, so this boxes to Long and
                    // removes by value, not by position.
                    pendingDownloadIds.remove(completeId);
                }
            }
        };
        registerReceiver(downloadReceiver, filter);
    }

    /**
     * 应用更新
     *
     * @param url 下载应用的地址
     * @param versionCode 该地址上应用的版本号
     */
    private void downloadApk(String url, int versionCode) {
        if (TextUtils.isEmpty(url) || !Patterns.WEB_URL.matcher(url).matches()) {
            return;
        }

        // Kept in a field because onDownloadComplete uses it to query the download status later.
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        String apkFileName = getResources().getString(R.string.app_name) + ".apk";
        // If a matching APK from an earlier download is already on disk and is not older than the
        // version offered, it is installed instead of being downloaded again.
        if (installDownloadedApk(versionCode)) {
            return;
        }
        // The file name is the same on every download, so a new download targets the path that
        // installDownloadedApk checks (a file URI: a public-directory name must be a standard one).
        request.setDestinationUri(Uri.fromFile(new File(StoragePaths.getDownloadFile(apkFileName))));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The id is stored so that only this download's completion broadcast triggers the install.
        long downloadId = downloadManager.enqueue(request);
        pendingDownloadIds.add(downloadId);
        Toast.makeText(this, "开始下载", Toast.LENGTH_SHORT).show();
    }

    /**
     * 安装下载的应用
     */
    private boolean installDownloadedApk(int minVersionCode) {
        String apkFileName = getResources().getString(R.string.app_name) + ".apk";

        String apkDownloadPath = StoragePaths.getDownloadFile(apkFileName);
        File apkFile = new File(apkDownloadPath);
        // A file at the path that does not match this app's package and signatures, or is older than
        // minVersionCode, is deleted. The caller then downloads afresh.
        if (apkFile.exists()) {
            if (!isSignedLikeThisApp(apkFile, minVersionCode)) {
                apkFile.delete();
                return false;
            }
            try {
                Uri apkDownloadUri = Uri.parse("file://" + apkDownloadPath);
                ScreenUtils.installApk(this, apkDownloadUri, apkFile);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Returns true only when the archive can be parsed, declares this package name, has at least
     * minVersionCode and has a signature array equal, element by element and in order, to the
     * installed one.
     */
    private boolean isSignedLikeThisApp(File apkFile, int minVersionCode) {
        PackageManager pm = getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // Any one of these failures rejects the archive before the installed signatures are read.
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                || !getPackageName().equals(archiveInfo.packageName) || archiveInfo.versionCode < minVersionCode) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals also returns false when the two arrays differ in length.
            return Arrays.equals(installedInfo.signatures, archiveInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Checks the final status of a finished download and installs it only when it succeeded.
     */
    private void onDownloadComplete(long downloadId) {
        if (downloadManager != null) {
            DownloadManager.Query downloadQuery = new DownloadManager.Query();
            downloadQuery.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(downloadQuery);

            // An empty cursor, for example when the download was removed, skips the install but
            // the cursor is still closed.
            if (cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    try {
                        // A minimum of 0 means any version passes, but the package and signature
                        // checks still apply.
                        installDownloadedApk(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            cursor.close();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The login check and boot requests still pending are cancelled so their callbacks do not
        // update a destroyed activity.
        if (loginCheckRequest != null) {
            loginCheckRequest.cancel();
            loginCheckRequest = null;
        }

        if (initBootRequest != null) {
            initBootRequest.cancel();
            initBootRequest = null;
        }

        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        // Drops a pending routing message so it cannot start a screen after the splash is
        // destroyed.
        timeoutHandler.removeMessages(WHAT_SPLASH_TIMEOUT);
    }

    /**
     * Runs once the three permissions are granted. The two requests are sent before the timeout is
     * posted, so the 1500 ms wait covers their answers.
     */
    @NeedsPermission({Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void startAfterPermissions() {
        DeviceIdManager.getInstance().getDeviceId(this);
        checkLogin();
        registerDownloadReceiver();
        PushAgent.getInstance(this).onAppStart();
        initBoot();
        scheduleSplashTimeout();
    }

    /**
     * The user's choice here either asks the system for the permissions again or ends in
     * onPermissionDenied.
     */
    @OnShowRationale({Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void showPermissionRationale(final PermissionRequest request) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.splash_permisson)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.cancel();
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.proceed();
                    }
                })
                .create()
                .show();
    }

    /**
     * With no permissions the splash closes without routing anywhere.
     */
    @OnPermissionDenied({Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void onPermissionDenied() {
        finish();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the grant results so the matching request code goes on to startAfterPermissions
        // or onPermissionDenied.
        SplashPermissions.handlePermissionResult(this, requestCode, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The pause and resume reports are paired so analytics can measure time on this screen.
        Analytics.onPageResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.onPagePause(this);
    }

}
