/*
 * Application class that sets up the app's libraries once per process. The constructor registers
 * the social sharing platform credentials. onCreate then stores the singleton and starts video,
 * LaTeX rendering, sharing, push and analytics in that order. Video setup finishes later in a
 * callback that picks a download folder once storage devices are scanned. It prefers a hidden
 * folder under the external cache and falls back to the internal card path. Push notification
 * clicks with a "url" extra open the splash screen with that value.
 */
package com.norteno.dahai;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.logging.util.Logger;
import com.easefun.polyvsdk.PolyvDevMountInfo;
import com.easefun.polyvsdk.PolyvSDKClient;
import com.facebook.stetho.Stetho;
import com.norteno.dahai.splash.SplashActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;
import com.umeng.socialize.Config;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareAPI;

import java.io.File;
import java.util.Map;
import java.util.Set;

import org.scilab.forge.jlatexmath.core.AjLatexMath;

public class MainApplication extends MultiDexApplication {

    private static final String TAG = MainApplication.class.getSimpleName();

    /**
     * Runs before attachBaseContext and onCreate, so the sharing configuration is in place when
     * UMShareAPI.get is called in onCreate.
     */
    public MainApplication() {
        Config.DEBUG = false;
        // QQ和QZone appid appkey
        PlatformConfig.setQQZone("", "");
        // 微信 appid appsecret
        PlatformConfig.setWeixin("", "");
        // 新浪微博 appkey appsecret
        PlatformConfig.setSinaWeibo("",
                "",
                "http://sns.whalecloud.com");
    }

    private String apiKey = "";
    private String apiSecret = "";
    private String userId = "";
    /**
     * Assigned in onCreate; getContext dereferences it, so callers must run after onCreate.
     */
    private static MainApplication instance;

    public static MainApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;


        Logger.setLogEnabled(false);
        // The inspection bridge exposes the databases and preferences, so only a debug build opens it.
        if (AppConfig.DEBUG) {
            Stetho.initializeWithDefaults(this);
        }

        initPolyvSdk();

        AjLatexMath.init(this);

        UMShareAPI.get(this);

        initPush();

        initAnalytics();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files before onCreate, so classes outside the main dex can
        // load during library setup.
        MultiDex.install(this);
    }

    public void initPolyvSdk(){

        // Configured and initialised here, then fetched again inside the callback to receive the
        // download folder.
        PolyvSDKClient client = PolyvSDKClient.getInstance();

        //配置视频参数
        client.setConfig(userId, apiKey, apiSecret, getApplicationContext());

        //PolyvSDKClient初始化
        client.initSetting(getApplicationContext());

        //打印测试信息
        Logger.debug(TAG, "application");

        //查找外部存储设备,获得下载文件夹位置
        PolyvDevMountInfo.getInstance().init(this, new PolyvDevMountInfo.OnLoadCallback() {

            @Override
            public void callback() {
                // With no usable storage device the callback returns before any download folder is
                // set.
                if(!PolyvDevMountInfo.getInstance().isSDCardAvaiable()){
                    Logger.error("没有可用的存储设备,后续不能使用视频缓存功能");
                    return;
                }

                // getExternalCacheDir can return null when shared storage is unavailable; the path
                // then stays null and the else branch uses the internal card path.
                String cacheDownlodDir = null;
                if(getExternalCacheDir() != null){
                    cacheDownlodDir = getExternalCacheDir().getPath();
                }
                // 判断外部存储媒体是否可用
                if (!TextUtils.isEmpty(cacheDownlodDir)) {
                    // 自定义下载文件夹路径
                    String customDownloadDir = cacheDownlodDir + File.separator + ".video";
                    // A cache path such as X/cache becomes X/cache/.video.
                    File downloadDir = new File(customDownloadDir);
                    if (!downloadDir.exists()) {
                        getExternalFilesDir(null);

                        // mkdirs also creates missing parents; its result is only logged, and the
                        // folder is passed to the SDK either way.
                        boolean mkdirs = downloadDir.mkdirs();
                        Logger.debug(TAG, "下载目录创建" + mkdirs);
                    }
                    // 设置下载文件夹
                    PolyvSDKClient.getInstance().setDownloadDir(downloadDir);
                }else{
                    // 下载文件夹路径
                    File downloadDir = new File(PolyvDevMountInfo.getInstance().getInternalSDCardPath()
                            + File.separator + "polyvdownload");
                    // 没有则创建文件夹
                    if (!downloadDir.exists()) {
                        boolean mkdirs = downloadDir.mkdirs();
                        Logger.debug(TAG, "下载目录创建" + mkdirs);
                    }else{
                        Logger.debug(TAG, downloadDir.getPath());
                    }
                    // 设置下载文件夹
                    PolyvSDKClient.getInstance().setDownloadDir(downloadDir);
                }
            }
        });
    }

    private void initPush() {
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.setDebugMode(false);
        // Registration is asynchronous; the device token only arrives later in onSuccess.
        mPushAgent.register(new IUmengRegisterCallback() {

            @Override
            public void onSuccess(String deviceToken) {
                // 注册成功会返回device token
                Logger.error("deviceToken:  " + deviceToken);
            }

            @Override
            public void onFailure(String s, String s1) {

            }
        });

        mPushAgent.setNotificationClickHandler(new UmengNotificationClickHandler() {
            @Override
            public void dealWithCustomAction(Context context, UMessage uMessage) {
                // Scans the extras for a "url" key and opens the splash screen with its value. The
                // break stops at the first match, and when there is no such key nothing is opened.
                Map<String, String> extra = uMessage.extra;

                Set<Map.Entry<String, String>> entries = extra.entrySet();
                for (Map.Entry<String, String> entry : entries) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (key.equals("url")){
                        SplashActivity.start(context,value);
                        break;
                    }

                }
            }
        });
    }

    /**
     * With activity duration tracking off, page statistics are recorded only where the app reports
     * them itself; reported data is sent encrypted.
     */
    private void initAnalytics() {
        //设置场景类型
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
        //禁止默认的页面统计方式，这样将不会再自动统计Activity
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.enableEncrypt(true);
        //设置 debug 模式
        MobclickAgent.setDebugMode(false);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }
}
