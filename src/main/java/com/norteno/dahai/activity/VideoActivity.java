/*
 * Plays a mission's lesson video in a Polyv player, opens the mission's question sets when
 * playback reaches or is dragged onto their time points, and uploads a watch log when the video
 * ends or the user quits. onCreate looks up the views, reads the intent, installs the player,
 * gesture and download listeners, requests the mission details and binds DownloadService. The
 * mission response supplies the vid, the video points and the download bean. While playing, a
 * one-second SeekProgressTimer polls the position and checkSeekPoints starts SetActivity;
 * onActivityResult stores the returned SetRecord, seeks past the point and re-arms all points.
 * Play, pause, seek and end events go into the shared MissionLog singleton, and a WifiReceiver
 * pauses playback on mobile data until the user accepts, using canPlay and mobileDataAllowed.
 */
package com.norteno.dahai.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.logging.util.Logger;
import com.easefun.polyvsdk.PolyvBitRate;
import com.easefun.polyvsdk.video.PolyvVideoView;
import com.easefun.polyvsdk.video.listener.IPolyvOnErrorListener2;
import com.easefun.polyvsdk.video.listener.IPolyvOnGestureClickListener;
import com.easefun.polyvsdk.video.listener.IPolyvOnGestureLeftDownListener;
import com.easefun.polyvsdk.video.listener.IPolyvOnGestureLeftUpListener;
import com.easefun.polyvsdk.video.listener.IPolyvOnGestureRightDownListener;
import com.easefun.polyvsdk.video.listener.IPolyvOnGestureRightUpListener;
import com.easefun.polyvsdk.video.listener.IPolyvOnGestureSwipeLeftListener;
import com.easefun.polyvsdk.video.listener.IPolyvOnGestureSwipeRightListener;
import com.easefun.polyvsdk.video.listener.IPolyvOnInfoListener2;
import com.easefun.polyvsdk.video.listener.IPolyvOnPlayPauseListener;
import com.easefun.polyvsdk.video.listener.IPolyvOnPreparedListener2;
import com.easefun.polyvsdk.video.listener.IPolyvOnSeekCompleteListener2;
import com.easefun.polyvsdk.video.listener.IPolyvOnVideoPlayErrorListener2;
import com.google.gson.GsonBuilder;
import com.norteno.dahai.R;
import com.norteno.dahai.analytics.Analytics;
import com.norteno.dahai.download.DownloadRefreshListener;
import com.norteno.dahai.database.DownloadDbManager;
import com.norteno.dahai.database.UserDbManager;
import com.norteno.dahai.fragment.dialog.SimpleDialogFragment;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.httprequest.HttpRequestManager;
import com.norteno.dahai.httprequest.RequestTask;
import com.norteno.dahai.httprequest.callback.FinalTypeCaptureCallback;
import com.norteno.dahai.httprequest.callback.HttpResultCallback;
import com.norteno.dahai.model.HttpResult;
import com.norteno.dahai.model.LogFilter;
import com.norteno.dahai.model.MissionCache;
import com.norteno.dahai.model.MissionLog;
import com.norteno.dahai.model.VideoPoint;
import com.norteno.dahai.model.db.UserBean;
import com.norteno.dahai.model.gson.DownloadVideoBean;
import com.norteno.dahai.model.gson.DownloadVideoResultBean;
import com.norteno.dahai.model.question.Mission;
import com.norteno.dahai.model.question.QuestionContent;
import com.norteno.dahai.model.question.SetRecord;
import com.norteno.dahai.model.question.VideoInfo;
import com.norteno.dahai.player.PlayerCenterProgressView;
import com.norteno.dahai.player.PlayerErrorMessages;
import com.norteno.dahai.player.PlayerMediaController;
import com.norteno.dahai.player.PlayerVolumeView;
import com.norteno.dahai.receiver.WifiReceiver;
import com.norteno.dahai.service.DownloadService;
import com.norteno.dahai.tools.AppPreferences;
import com.norteno.dahai.tools.DateUtils;
import com.norteno.dahai.tools.NetworkUtils;
import com.norteno.dahai.tools.ScreenUtils;
import com.norteno.dahai.tools.StorageInfo;
import com.norteno.dahai.ui.widget.rangebar.RangeBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;

public class VideoActivity extends BaseActivity {
    public static final String DEFAULT_VID = "c870147a11594bbdc74677acfd844346_c";
    private static final String TAG = VideoActivity.class.getSimpleName();
    private static final String EXTRA_VID = "VidExtra";
    private static final String EXTRA_MISSION_ID = "MissionIdExtra";
    private static final String EXTRA_LEVEL = "EXTRA_LEVEL";
    private static final String EXTRA_RATE = "EXTRA_RATE";
    private static final String EXTRA_DOING = "EXTRA_DOING";
    private static final String EXTRA_NO_NETWORK_MODE = "IsNoNetworkModeExtra";
    private static final String EXTRA_TO_MAIN_ACTIVITY = "IsToMainActivityExtra";
    private static final String EXTRA_MISSION_CACHE = "mission_cache";
    private static final String STATE_CURRENT_POSITION = "CurrentPositionState";
    private static final String EXTRA_MISSION_SUBJECT = "MissionSubjectExtra";
    private static final String TAG_EXIT_DIALOG = "ExitDialog";
    private static final int DEFAULT_POSITION = 0;
    /**
     * Width in pixels of the seek-bar zone around each video point; onPrepared turns it into
     * tickRange in milliseconds.
     */
    private static final float TICK_PIXELS = 40F;
    private String missionName;
    /**
     * Keyed "setId-timePoint". buildSeekTicks fills it with a fresh SetRecord per point,
     * onActivityResult replaces an entry with the record SetActivity returns, and the entry is
     * passed back to SetActivity whenever that set is opened again.
     */
    private Map<String, SetRecord> setRecords;
    /**
     * What the two handlers below do for each code: speedHandler shows the speed text on MSG_SHOW
     * and ignores MSG_HIDE; tipHandler shows the tip popup on MSG_SHOW and dismisses it on
     * MSG_HIDE.
     */
    private static final int MSG_SHOW = 1;
    private static final int MSG_HIDE = 0;
    private PolyvVideoView videoView;
    private String vid;
    /**
     * Several flows share this value: the seek timer writes the play position into it, gesture
     * seeking adds or subtracts offsets to it (-1 standing for "at or before the start"),
     * onSeekTick sets it to a point's time, and onSaveInstanceState saves it.
     */
    private int currentPosition;
    private ViewGroup videoLayout;
    private PlayerMediaController mediaController;
    private List<VideoPoint> videoPoints;
    /**
     * Built in the same order as videoPoints, so index i in seekTicks, tickMillis and videoPoints
     * refers to the same point.
     */
    private List<SeekTick> seekTicks;
    private List<Integer> tickMillis;
    /**
     * Time of the point whose question set was opened last; onActivityResult seeks one second past
     * it when the set screen returns.
     */
    private int lastPointMillis;
    /**
     * True while a set opened from the seek bar is showing; uploadAndFinish does nothing while it
     * is set. onResume and completionCheckRunnable clear it.
     */
    private boolean pointOpened;
    private WifiReceiver wifiReceiver;
    private int rate;
    private int level;
    private SeekProgressTimer seekTimer;
    /**
     * Half-width in milliseconds of each point's window, computed in onPrepared and applied in
     * buildSeekTicks; it stays 0 until onPrepared runs.
     */
    private int tickRange;
    private View loadingView;
    private TextView speedText;
    private Mission mission;
    private int doing;
    private boolean returnedFromSet;
    /**
     * Set once the user accepts mobile data in the Wi-Fi dialog; later switches to mobile data
     * then resume playback instead of asking again.
     */
    private boolean mobileDataAllowed;
    private SimpleDialogFragment wifiDialog;
    private SimpleDialogFragment exitDialog;
    private boolean isOfflineMode;
    private Map<String, String> eventParams;
    private PlayerCenterProgressView centerProgressView;
    private SpeedUpdateTask speedTask;
    private PlayerVolumeView volumeView;
    private int missionId;
    private int subjectId;
    private MissionCache missionCache;
    /**
     * Baseline for readTrafficDelta: each read returns the bytes received since the previous read
     * and moves this baseline forward.
     */
    private long lastRxBytes;
    private ViewStub guideStub;
    private Handler speedHandler;
    private Runnable resetPointsRunnable;
    private Runnable completionCheckRunnable;
    /**
     * Value returned by videoView.onActivityStop() in onStop; onResume calls onActivityResume only
     * when it is true.
     */
    private boolean needResume;
    private Button notUnderstandButton;
    private FeedbackCountdownTimer feedbackTimer;
    private RequestTask downloadListTask;
    Handler tipHandler;
    private PopupWindow tipPopup;
    private boolean tipShown;
    /**
     * Gate for online playback and the mission request: true at start only on Wi-Fi, forced true
     * for offline mode, and set when the user accepts mobile data.
     */
    private boolean canPlay;

    public VideoActivity() {
        needResume = false;

        eventParams = new ArrayMap<>();
        // Takes the first traffic reading so the first speed sample covers only bytes received
        // after the activity was constructed.
        lastRxBytes = TrafficStats.getTotalRxBytes();
        // Both handlers are built without an explicit Looper, so they bind to the constructing
        // thread, which for activities the framework creates is the main thread; that lets the
        // callbacks touch views.
        speedHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == MSG_SHOW) {
                    speedText.setVisibility(View.VISIBLE);
                    // Bytes per sample become a label, for example arg1 = 20480 gives "20KB/s",
                    // arg1 = 800 gives "800B/s", and anything above 1048576 shows the fixed text
                    // "1MB/s".
                    if (msg.arg1 > 1024 * 1024) {
                        speedText.setText("1MB/s");
                    } else if (msg.arg1 > 1024) {
                        speedText.setText(msg.arg1 / 1024 + "KB/s");
                        Logger.debug(TAG, "" + msg.arg1 / 1024 + "kb/s");
                    } else {
                        speedText.setText(msg.arg1 + "B/s");
                        Logger.debug(TAG, "" + msg.arg1 + "b/s");
                    }
                }
                // Returning false lets the Handler also run its own handleMessage, which does
                // nothing here.
                return false;
            }
        });
        // Posted one second after a set screen returns, so every point can trigger again later in
        // the video.
        resetPointsRunnable = new Runnable() {
            @Override
            public void run() {
                resetPointFlags();
            }
        };
        // Posted half a second after a set screen returns; if the player is already in its
        // completed state, pointOpened is cleared first so that uploadAndFinish is not blocked.
        completionCheckRunnable = new Runnable() {
            @Override
            public void run() {
                if (videoView != null && videoView.isCompletedState()) {
                    pointOpened = false;
                    uploadAndFinish();
                    Logger.debug(TAG, "isCompletedState: " + pointOpened);
                }
            }
        };
        // Drives the "not understood" tip: MSG_SHOW shows the popup above the button, bumps the
        // green-hand counter in preferences and schedules MSG_HIDE five seconds later to dismiss
        // it.
        tipHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == MSG_SHOW) {
                    showTipPopup(notUnderstandButton);
                    AppPreferences.incrementVideoGreenHand(VideoActivity.this);
                    tipHandler.sendEmptyMessageDelayed(MSG_HIDE, 5 * 1000);

                } else if (msg.what == MSG_HIDE) {
                    if (tipPopup != null && tipPopup.isShowing()) {
                        tipPopup.dismiss();
                    }
                }
                return false;
            }
        });
        tipShown = false;
    }

    /**
     * Started for result with REQUEST_CODE_VIDEO; initData takes the mission and subject ids from
     * the cache instead of from separate extras.
     */
    public static void startWithCache(Activity activity, MissionCache missionCache) {
        Intent intent = new Intent(activity, VideoActivity.class);
        intent.putExtra(EXTRA_MISSION_CACHE, missionCache);
        activity.startActivityForResult(intent, REQUEST_CODE_VIDEO);
    }

    public static void startMission(Context context, int missionId, int subjectId) {
        // Online start that returns to the main screen after the feedback page, because
        // isToMainActivity is passed as true.
        startMissionWithOptions(context, missionId, subjectId, false, true);
    }

    /**
     * The flag passed as isNetWorkMode is stored under EXTRA_NO_NETWORK_MODE, which initData reads
     * into isOfflineMode; true plays the local file by vid and skips the mission request.
     */
    public static void startMissionWithOptions(Context context, int missionId, int subjectId, boolean
            isNetWorkMode, boolean isToMainActivity) {
        Intent intent = new Intent(context, VideoActivity.class);
        intent.putExtra(EXTRA_MISSION_ID, missionId);
        intent.putExtra(EXTRA_MISSION_SUBJECT, subjectId);
        intent.putExtra(EXTRA_NO_NETWORK_MODE, isNetWorkMode);
        intent.putExtra(EXTRA_TO_MAIN_ACTIVITY, isToMainActivity);
        context.startActivity(intent);
    }

    /**
     * No vid is passed here; the vid comes from the mission details response. rate, level and
     * doing are copied into the download bean.
     */
    public static void startMissionWithDownload(Context from, int missionId, int subjectId, int rate, int
            level, int
                                               doing) {
        Intent intent = new Intent(from, VideoActivity.class);
        intent.putExtra(EXTRA_MISSION_ID, missionId);
        intent.putExtra(EXTRA_MISSION_SUBJECT, subjectId);
        intent.putExtra(EXTRA_RATE, rate);
        intent.putExtra(EXTRA_LEVEL, level);
        intent.putExtra(EXTRA_DOING, doing);

        from.startActivity(intent);
    }

    /**
     * Passes an explicit vid, which is only played directly when the offline flag is true; online,
     * the mission response overwrites it.
     */
    public static void startVideoWithVid(Context from, int missionId, int subjectId, int rate, int level,
                                         int doing, String vid,
                                         boolean isNetWorkMode) {
        Intent intent = new Intent(from, VideoActivity.class);
        intent.putExtra(EXTRA_MISSION_ID, missionId);
        intent.putExtra(EXTRA_MISSION_SUBJECT, subjectId);
        intent.putExtra(EXTRA_RATE, rate);
        intent.putExtra(EXTRA_LEVEL, level);
        intent.putExtra(EXTRA_DOING, doing);
        intent.putExtra(EXTRA_VID, vid);
        intent.putExtra(EXTRA_NO_NETWORK_MODE, isNetWorkMode);

        from.startActivity(intent);
    }

    /**
     * Like startWithCache but also carries subject, rate, level and doing; the subject extra is
     * overridden by the cache's subject in initData.
     */
    public static void startWithCacheOptions(Activity context, MissionCache mission, int subject, int
            rate,
                                             int level, int doing) {
        Intent intent = new Intent(context, VideoActivity.class);
        intent.putExtra(EXTRA_MISSION_CACHE, mission);
        intent.putExtra(EXTRA_MISSION_SUBJECT, subject);
        intent.putExtra(EXTRA_RATE, rate);
        intent.putExtra(EXTRA_LEVEL, level);
        intent.putExtra(EXTRA_DOING, doing);

        context.startActivityForResult(intent, REQUEST_CODE_VIDEO);
    }

    /**
     * Offline start with only a vid, so missionId and subjectId fall back to 0 and no mission log
     * is initialised.
     */
    public static void startOffline(Context context, String vid) {
        Intent intent = new Intent(context, VideoActivity.class);
        intent.putExtra(EXTRA_VID, vid);
        intent.putExtra(EXTRA_NO_NETWORK_MODE, true);

        context.startActivity(intent);
    }

    /**
     * Resumes the player only if onStop said it should, re-registers the Wi-Fi receiver and clears
     * pointOpened so that returning from a set screen no longer blocks completion.
     */
    @Override protected void onResume() {
        super.onResume();
        if (videoView != null) {
            if (needResume) {
                videoView.onActivityResume();
            }
            // 检测dialog是否在显示

            exitDialog = (SimpleDialogFragment) getSupportFragmentManager().findFragmentByTag(TAG_EXIT_DIALOG);
            // The exit dialog survives recreation in the fragment manager, so it is looked up by
            // tag instead of trusting the field.
            if (exitDialog != null && exitDialog.isAdded()) { //如果退出dialog正在显示，则将视频暂停
                videoView.pause();
            }
            registerWifiReceiver();
            pointOpened = false;
        }
    }

    /**
     * The seek timer and speed monitor run only while in the foreground; onPlay and the buffering
     * callbacks start them again.
     */
    @Override protected void onPause() {
        super.onPause();
        stopSeekTimer();
        stopSpeedMonitor();
    }

    /**
     * Records whether the player wants to resume before the receiver is removed;
     * unregisterWifiReceiver also drops the instance, so onResume builds a new one.
     */
    @Override protected void onStop() {
        if (videoView != null) {
            needResume = videoView.onActivityStop();
        }
        unregisterWifiReceiver();
        super.onStop();
    }

    /**
     * Releases the player and controller, cancels the feedback timer and any pending download-list
     * request, detaches the download listener and unbinds the service.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        if (videoView != null) {
            videoView.destroy();
        }
        if (mediaController != null) {
            mediaController.release();
        }
        if (feedbackTimer != null) {
            feedbackTimer.cancel();
            feedbackTimer = null;
        }
        if (downloadListTask != null) {
            downloadListTask.cancel();
            downloadListTask = null;
        }

        if (downloadService != null && downloadListener != null) {
            downloadService.removeStateListener(downloadListener);
        }

        downloadListener = null;
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }

        // Removes the delayed runnables posted in onActivityResult so they do not run after the
        // player is destroyed.
        if (videoView != null && resetPointsRunnable != null) {
            videoView.removeCallbacks(resetPointsRunnable);
        }
        if (videoView != null && completionCheckRunnable != null) {
            videoView.removeCallbacks(completionCheckRunnable);
        }
    }

    /**
     * Only currentPosition is saved; the mission and points are requested again when the activity
     * is recreated.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (videoView != null) {
            outState.putInt(STATE_CURRENT_POSITION, currentPosition);
        }
    }

    /**
     * Restores the saved position and seeks there if the player is elsewhere.
     */
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (videoView != null) {
            currentPosition = savedInstanceState.getInt(STATE_CURRENT_POSITION, 0);
            if (videoView.getCurrentPosition() != currentPosition) {
                int duration = videoView.getDuration();
                // Clamps the target to the duration, for example a saved 130000 ms with a 120000
                // ms video seeks to 120000.
                videoView.seekTo(currentPosition > duration ? duration : currentPosition);
            }
        }
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // IMMERSIVE_STICKY exists from API 19, and the flags are reapplied each time the window
        // regains focus because the system can clear them while another window has focus.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: view lookup must come first, because initData calls
        // mediaController.reset(). requestMission needs canPlay from initData. The service is
        // bound last, so downloadService can still be null when the mission response arrives.
        setContentView(R.layout.activity_video);
        initViews();
        initData();
        initListeners();
        requestMission();
        startDownloadService();
    }

    /**
     * Looks up all views and configures the player; it must run before initData, which calls
     * mediaController.reset().
     */
    public void initViews() {
        videoLayout = (ViewGroup) findViewById(R.id.layout_video);

        mediaController = (PlayerMediaController) findViewById(R.id.player_media_controller);
        // The controller overlays the video container and is also handed to the player below, so
        // the player can drive it.
        mediaController.attachTo(videoLayout);

        loadingView = findViewById(R.id.progress_loading);

        speedText = (TextView) loadingView.findViewById(R.id.tv_network_speed);
        // speedText sits inside loadingView, so the speed label only shows while the loading view
        // is visible.
        speedText.setVisibility(View.GONE); // 先隐藏,等到卡顿时再显示.
        centerProgressView = (PlayerCenterProgressView) findViewById(R.id.player_center_progress);
        volumeView = (PlayerVolumeView) findViewById(R.id.player_center_volume);
        guideStub = (ViewStub) findViewById(R.id.stub_player_guide);

        videoView = (PolyvVideoView) findViewById(R.id.video_view);
        videoView.setMediaController(mediaController);
        videoView.setOpenAd(true);
        videoView.setOpenTeaser(true);
        videoView.setOpenQuestion(true);
        videoView.setOpenSRT(true);
        videoView.setOpenPreload(true, 2);

        videoView.setAutoContinue(false);

        videoView.setNeedGestureDetector(true);

        // The player uses loadingView as its buffering indicator, which is where speedHandler
        // writes the download speed.
        videoView.setPlayerBufferingIndicator(loadingView);
    }

    /**
     * Reads every intent extra into fields; a MissionCache, if present, overrides the mission and
     * subject ids passed as plain extras.
     */
    public void initData() {
        vid = getIntent().getStringExtra(EXTRA_VID);
        isOfflineMode = getIntent().getBooleanExtra(EXTRA_NO_NETWORK_MODE, false);
        missionCache = getIntent().getParcelableExtra(EXTRA_MISSION_CACHE);
        missionId = getIntent().getIntExtra(EXTRA_MISSION_ID, 0);

        level = getIntent().getIntExtra(EXTRA_LEVEL, 0);
        rate = getIntent().getIntExtra(EXTRA_RATE, 0);
        doing = getIntent().getIntExtra(EXTRA_DOING, 0);

        subjectId = getIntent().getIntExtra(EXTRA_MISSION_SUBJECT, 0);
        if (missionCache != null) {
            missionId = missionCache.getMissionId();
            subjectId = missionCache.getSubject();
        }

        // 显示loading界面
        mediaController.reset();

        // Sets the download button icon from an existing download record for this mission; with no
        // record the controller keeps its default icon.
        DownloadVideoBean bean = DownloadDbManager.getInstance(this).findByMissionId(String.valueOf
                (missionId));
        if (bean != null) {
            // These three state codes are shown with the downloading icon and 4097 with the
            // finished icon; any other state gets the plain download icon.
            if (4096 == bean.getDownloadState()
                    || 4098 == bean.getDownloadState()
                    || 4099 == bean.getDownloadState()) { //下载中
                mediaController.setDownloadImageButtonRes(R.drawable.icon_downloading);

            } else if (4097 == bean.getDownloadState()) {
                //下载完成
                mediaController.setDownloadImageButtonRes(R.drawable.icon_download_over);
            } else {
                mediaController.setDownloadImageButtonRes(R.drawable.icon_download);
            }

        }

        // Collections filled later by buildSeekTicks and onActivityResult; they must exist before
        // the mission response arrives.
        seekTicks = new ArrayList<>();
        tickMillis = new ArrayList<>();
        setRecords = new ArrayMap<>();

        // 清空上次回看日志
        MissionLog.getInstance(this).clearLog();

        // Starting on mobile data leaves canPlay false, so requestMission sends nothing until the
        // Wi-Fi dialog is accepted.
        canPlay = NetworkUtils.isWifiConnected(this);
        Logger.debug(TAG, "isNotWifiPlay: " + canPlay);

    }

    /**
     * Installs every player, seek-bar, button and gesture callback; they all read fields set by
     * initViews and initData.
     */
    public void initListeners() {
        mediaController.setOnUpdateProgressListener(new PlayerMediaController.OnUpdateProgressListener() {
            @Override public void onUpdateProgress(String progress) {
            }
        });
        videoView.setOnPreparedListener(new IPolyvOnPreparedListener2() {
            @Override public void onPrepared() {
                Logger.debug(TAG, "OnPrepared");
                mediaController.prepareControls();
                // Converts duration into a per-pixel scale, for example a 200000 ms video gives
                // 1000/200000*1000 = 5, so tickRange = (int)(40/5)*1000 = 8000 ms on each side of
                // a point.
                int pixelsOfMillis = (int) (1000.0F / videoView.getDuration() * 1000.0F);
                tickRange = (int) (TICK_PIXELS / pixelsOfMillis) * 1000;

                // Gives the controller the point times so it can draw marks on the seek bar.
                mediaController.setTicksMillis(tickMillis);
            }
        });
        // 设置播放暂停监听，记录日志
        videoView.setOnPlayPauseListener(new IPolyvOnPlayPauseListener() {
            // Each pause is logged with its position and stops polling, so points are not checked
            // while paused.
            @Override public void onPause() {
                logPause();
                stopSeekTimer();
            }

            @Override public void onPlay() {
                if (videoView.getCurrentPosition() > 0) { // 播放位置大于0时才会记录
                    logPlay();
                }
                // startSeekTimer does nothing if a timer already runs, so repeated play callbacks
                // do not stack timers.
                startSeekTimer(videoView.getDuration());

            }

            // Stops polling, then either finishes at once in offline mode or uploads the log and
            // moves to the feedback screen.
            @Override public void onCompletion() {
                stopSeekTimer();
                if (isOfflineMode) { // 如果是离线播放，不用上传，直接退出
                    finish();
                } else {
                    uploadAndFinish();
                }

                Logger.debug(TAG, "+++++++++++++++onCompletion");
            }
        });

        // Buffering start and end switch the network-speed readout on and off.
        videoView.setOnInfoListener(new IPolyvOnInfoListener2() {
            @Override public boolean onInfo(int what, int extra) {

                switch (what) {
                    case 701: // 开始缓冲
                        Logger.debug(TAG, "Buffering start: " + videoView.getStayTimeDuration());
                        startSpeedMonitor();
                        break;
                    case 702: // 缓冲结束
                        Logger.debug(TAG, "Buffering end: " + videoView.getStayTimeDuration());
                        stopSpeedMonitor();
                        break;
                    default:
                        break;
                }
                // Returning true marks the info event as handled.
                return true;
            }
        });

        // Restarts the poll timer after a seek only if playback continues, so polling resumes from
        // the new position.
        videoView.setOnSeekCompleteListener(new IPolyvOnSeekCompleteListener2() {
            @Override public void onSeekComplete() {
                stopSeekTimer();
                if (videoView.isPlaying()) {
                    startSeekTimer(videoView.getDuration());
                }
            }
        });

        // setPoint
        mediaController.getSeekBar().setOnSeekTickListener(new RangeBar.OnSeekTickListener() {
            // Called by the seek bar when a drag lands on point index seekPointIndex; it opens
            // that point's question set once until the flags are reset.
            @Override public void onSeekTick(int seekPointIndex) {

                Logger.debug(TAG, "onSeekTick");
                // The index comes from the seek bar, so it is checked against both lists before
                // use.
                if (seekTicks != null && videoPoints != null && seekPointIndex < seekTicks.size()
                        && seekPointIndex < videoPoints.size()) {
                    SeekTick seekPoint = seekTicks.get(seekPointIndex);
                    lastPointMillis = seekPoint.pointMillis;
                    VideoPoint videoPoint = videoPoints.get(seekPointIndex);
                    if (!seekPoint.triggered) {
                        logSeek();
                        eventParams.clear();
                        UserBean user = UserDbManager.getInstance(VideoActivity.this)
                                .getCurrentUser();
                        eventParams.put("userID", String.valueOf(user.getUid()));
                        eventParams.put("questionID", String.valueOf(videoPoint.getSetId()));
                        eventParams.put("question_time", videoPoint.getTimePoint());
                        eventParams.put("select", "拖拽到打点区");
                        Analytics.recordEventWithParams(VideoActivity.this, "dhvideo0087", eventParams);

                        // Same "setId-timePoint" key format as buildSeekTicks and
                        // onActivityResult, so the stored record for this set is found.
                        String recordKey = videoPoint.getSetId() + "-" + videoPoint.getTimePoint();
                        Logger.debug(TAG, "open setActivity recordKey: " + recordKey);
                        SetActivity.startForResult(VideoActivity.this, videoPoint, setRecords.get
                                        (recordKey),
                                missionId, 0);

                        // Marking the point triggered stops checkSeekPoints from reopening it, and
                        // currentPosition becomes the point time so gesture seeking continues from
                        // there.
                        seekPoint.triggered = true;

                        currentPosition = seekPoint.pointMillis;

                        // Blocks uploadAndFinish until onResume or the completion check clears the
                        // flag.
                        pointOpened = true;
                    }
                }
            }
        });

        notUnderstandButton = mediaController.getNotUnderstandBtn();
        notUnderstandButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The timer is created once and reused; start() restarts the nine-second
                // countdown, during which the button stays disabled.
                if (feedbackTimer == null) {
                    feedbackTimer = new FeedbackCountdownTimer(9 * 1000, 1000);
                }
                feedbackTimer.start();
                v.setEnabled(false);

                if (videoView != null) {
                    final int position = videoView.getCurrentPosition();
                    // The event records the playback position at the click, formatted by
                    // DateUtils, with the mission and subject.
                    String time = DateUtils.formatDuration(position);
                    Logger.debug(TAG, "time: " + time);
                    UserBean user = UserDbManager.getInstance(VideoActivity.this).getCurrentUser();
                    eventParams.clear();
                    eventParams.put("userID", String.valueOf(user.getUid()));
                    eventParams.put("missionID", String.valueOf(missionId));
                    eventParams.put("missionTime", time);
                    eventParams.put("subjects", LogFilter.getSubjectNameById(subjectId));
                    Analytics.recordEventWithParams(VideoActivity.this, "dhvideo0089", eventParams);
                }
            }
        });

        videoView.setOnGestureClickListener(new IPolyvOnGestureClickListener() {
            @Override public void callback(boolean hasMultipleClick, boolean isDoubleClick) {
                // Taps only toggle the controller while the player is in a playback state.
                if (mediaController != null && videoView != null && videoView.isInPlaybackState()) {
                    if (mediaController.isShowing()) {
                        mediaController.hide();
                    } else {
                        mediaController.show();

                        // The tip is scheduled 200 ms after the controller appears, only while the
                        // green-hand preference allows it and only if this screen has not shown it
                        // yet.
                        if (notUnderstandButton != null && !tipShown && tipHandler != null
                                && AppPreferences.isVideoGreenHand(VideoActivity.this)) {
                            tipHandler.sendEmptyMessageDelayed(MSG_SHOW, 200);
                        }

                    }
                }
            }
        });
        videoView.setOnVideoPlayErrorListener(new IPolyvOnVideoPlayErrorListener2() {
            @Override public boolean onVideoPlayError(int errorCode) {
                // Code 30017 gets no dialog; every other code shows a message from
                // PlayerErrorMessages whose OK button closes the activity.
                if (errorCode != 30017) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(VideoActivity.this);
                    builder.setTitle("错误");
                    builder.setMessage(PlayerErrorMessages.getErrorMessage(errorCode));//不同的错误码转换成错误信息
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    builder.show();
                }
                // Returning true reports the error as handled in both cases.
                return true;
            }
        });

        videoView.setOnErrorListener(new IPolyvOnErrorListener2() {
            @Override public boolean onError() {
                // Any generic player error shows a toast and closes the activity without uploading
                // the log.
                Toast.makeText(VideoActivity.this, "视频异常，请重新播放", Toast.LENGTH_SHORT).show();
                finish();
                return true;
            }
        });

        // Horizontal swipes seek: left moves backwards and right forwards, one second per
        // callback, and the final callback of a gesture performs the seek.
        videoView.setOnGestureSwipeLeftListener(new IPolyvOnGestureSwipeLeftListener() {
            @Override public void callback(boolean isFirst, boolean isEnd) {
                seekByGesture(isEnd, false);
            }
        });
        videoView.setOnGestureSwipeRightListener(new IPolyvOnGestureSwipeRightListener() {
            @Override public void callback(boolean isFirst, boolean isEnd) {
                seekByGesture(isEnd, true);
            }
        });

        // Vertical swipes on either side change the volume: down lowers, up raises.
        videoView.setOnGestureLeftDownListener(new GestureDownListener());
        videoView.setOnGestureRightDownListener(new GestureDownListener());

        videoView.setOnGestureLeftUpListener(new GestureUpListener());
        videoView.setOnGestureRightUpListener(new GestureUpListener());

        mediaController.setDownloadButtonOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // With no download record the click logs an event and goes through the network
                // check; a finished record only sets the finished icon and shows a toast, and any
                // of the in-progress states shows an "already in list" toast.
                if (mission != null) {
                    DownloadVideoBean bean = DownloadDbManager.getInstance(VideoActivity
                            .this).findByMissionId(String.valueOf(mission.getId()));
                    if (bean == null) {
                        Logger.debug(TAG, "vid: " + mission.getVideoId());

                        logDownloadClick(mission);
                        handleDownloadClick(buildDownloadBean(mission));

                    } else {
                        if (bean.getDownloadState() == 4097) {
                            mediaController.setDownloadImageButtonRes(R.drawable.icon_download_over);
                            Toast.makeText(VideoActivity.this, "视频已下载", Toast.LENGTH_SHORT)
                                    .show();

                        } else if (bean.getDownloadState() == 4096
                                || bean.getDownloadState() == 4099
                                || bean.getDownloadState() == 4098) {
                            Toast.makeText(VideoActivity.this, "已在下载列表", Toast
                                    .LENGTH_SHORT).show();
                        }
                    }

                }
            }
        });

    }

    /**
     * No network shows an error toast, Wi-Fi requests the download list at once, and any other
     * connection asks first through showNoWifiDialog.
     */
    private void handleDownloadClick(DownloadVideoBean bean) {
        if (NetworkUtils.isNetworkAvailable(VideoActivity.this)) {
            if (NetworkUtils.isWifiConnected(VideoActivity.this)) {
                requestDownloadList(bean);

            } else {
                // 提示流量警告
                showNoWifiDialog(bean);
            }
        } else {
            Toast.makeText(VideoActivity.this, R.string.network_error, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    private SimpleDialogFragment networkDialog;

    /**
     * Only one mobile-data warning is shown at a time; a new dialog is created only when none is
     * added. Confirming requests the download list, cancelling just dismisses.
     */
    private void showNoWifiDialog(final DownloadVideoBean bean) {
        if (networkDialog == null || !networkDialog.isAdded()) {
            networkDialog = SimpleDialogFragment.newInstanceWithListeners(getString(R.string.net_tips), getString(R
                            .string
                            .download_no_wifi_tip),
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            requestDownloadList(bean);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    });
            networkDialog.show(getSupportFragmentManager(), "mNetworkDialogFragment");
        }
    }

    /**
     * A null bean does nothing, and a bean too large for free storage shows the memory-full toast.
     * Otherwise the bean is queued and started if the service is bound; the toast and downloading
     * icon appear in either case.
     */
    private void addToDownloadQueue(DownloadVideoBean bean) {
        if (bean != null) {
            if (!StorageInfo.hasEnoughSpace(bean.getFileSize())) {
                Toast.makeText(VideoActivity.this, R.string.memory_is_full, Toast
                        .LENGTH_SHORT).show();
            } else {
                if (downloadService != null) {
                    downloadService.addDownload(bean);
                    downloadService.startDownload(bean);
                }

                Toast.makeText(VideoActivity.this, R.string.already_join_download_list, Toast
                        .LENGTH_SHORT)
                        .show();

                // 改下载按钮
                mediaController.setDownloadImageButtonRes(R.drawable.icon_downloading);
            }
        }
    }

    /**
     * Gesture seeking keeps a running target in currentPosition: each ongoing callback moves it by
     * one second, and the final callback (isDown) clamps it to [0, duration], seeks there and
     * checks whether a point was reached.
     */
    private void seekByGesture(boolean isDown, boolean isForward) {
        // A zero position is treated as not yet initialised and is filled from the player before
        // stepping.
        if (currentPosition == 0) {
            currentPosition = videoView.getCurrentPosition();
        }
        int totalTime = videoView.getDuration();
        RangeBar seekBar = mediaController.getSeekBar();
        if (isDown) { // 这次手势结束,更新滑动时间
            Logger.debug(TAG, "*******end********");

            // Clamps the -1 marker and any overshoot, for example 125000 ms on a 120000 ms video
            // becomes 120000.
            if (currentPosition < 0) {
                currentPosition = 0;
            } else if (currentPosition > totalTime) {
                currentPosition = totalTime;
            }
            videoView.seekTo(currentPosition);

            // A seek made after the video completed restarts playback from the new position.
            if (videoView.isCompletedState()) {
                videoView.start();
            }

            checkSeekPoints();

        } else {
            if (isForward) {// 快进
                currentPosition += 1000;
            } else { // 快退
                currentPosition -= 1000;
            }

            // Any position at or before the start is stored as -1 until the gesture ends.
            if (currentPosition <= 0) {
                currentPosition = -1;
            }
            Logger.debug(TAG, "______" + isForward + "-" + currentPosition);
        }

        //快进快退更新时间，当前时间和总时间
        int currentProgress = (int) ((float) currentPosition / totalTime * seekBar.getMax());
        seekBar.setProgress(currentProgress);
        mediaController.showFor(5000);
        // The controller stays visible for five seconds and the centre view shows the target and
        // direction during the swipe.
        centerProgressView.updateProgress(currentPosition, totalTime, isDown, isForward);
    }

    /**
     * Each callback moves the volume ten steps in the range 0 to 100, for example 95 + 10 gives
     * 105, which is clamped to 100.
     */
    private void adjustVolume(boolean end, boolean isUp) {

        int step = isUp ? 10 : -10;
        int volume = videoView.getVolume() + step;
        //        除了能增加或减少音量，最大和最小值0和100应该有临时的临界值
        if (volume < 0) {
            volume = 0;
        } else if (volume > 100) {
            volume = 100;
        }
        videoView.setVolume(volume);
        volumeView.showVolume(volume, end);
    }

    /**
     * CountDownTimer lasting the video duration and ticking each second; a running timer is kept,
     * not replaced.
     */
    private void startSeekTimer(long totalTime) {
        if (seekTimer == null) {
            seekTimer = new SeekProgressTimer(totalTime);
            seekTimer.start();
        }
    }

    private void stopSeekTimer() {
        if (seekTimer != null) {
            seekTimer.cancel();
            seekTimer = null;
        }
    }

    /**
     * Offline mode plays the local vid immediately. Online, nothing happens until canPlay is true;
     * then the mission log is initialised and the mission details are posted.
     */
    public void requestMission() {
        if (isOfflineMode) { // 离线播放
            // canPlay is forced true so playVideo does not skip the local file.
            canPlay = true;
            // 播放本地视频
            playVideo(vid, PolyvBitRate.ziDong.getNum(), true);
        } else {
            if (canPlay) {
                initMissionLog();
                ArrayMap<String, Object> params = new ArrayMap<>();

                params.put("mission_id", missionId);
                Logger.debug(TAG, ApiUrls.URL_MISSION_DETAILS);
                HttpRequestManager.post(ApiUrls.URL_MISSION_DETAILS, params, new
                        HttpResultCallback<Mission>() {
                            @Override
                            public void onHttpResult(RequestTask task, @Nullable final Mission
                                    result) {

                                // A null result leaves the screen in its loading state.
                                if (result != null) {
                                    mission = result;
                                    mediaController.setTitle(result.getName());

                                    // setVideoStart gets the mission's getVid() value, while
                                    // playback uses getVideoId() below.
                                    setVideoStart(result.getVid());

                                    Logger.debug(TAG, "视频id: " + result.getVideoId());
                                    // With no video id a toast is shown and the activity is told
                                    // to finish.
                                    if (TextUtils.isEmpty(result.getVideoId())) {
                                        Toast.makeText(VideoActivity.this, "该关卡没有视频！",
                                                Toast.LENGTH_SHORT)
                                                .show();
                                        finish();
                                    }

                                    vid = result.getVideoId();

                                    // On the first run the guide overlay covers the video and
                                    // playback starts only when the user taps it; later runs play
                                    // at once.
                                    if (!AppPreferences.hasShowVideoGuide(VideoActivity.this)) {
                                        Logger.debug(TAG, "hasShowVideoGuide");

                                        loadingView.setVisibility(View.GONE); // 隐藏loading
                                        guideStub.inflate().setOnClickListener(new View.OnClickListener() {
                                            // 显示引导

                                            @Override
                                            public void onClick(View v) {
                                                AppPreferences.setHasShowVideoGuide
                                                        (VideoActivity.this, true);
                                                videoLayout.removeView(v);
                                                playVideo(vid, PolyvBitRate.ziDong.getNum(), false);
                                            }
                                        });
                                    } else {
                                        Logger.debug(TAG, "******play video");
                                        playVideo(vid, PolyvBitRate.ziDong.getNum(), false);
                                    }

                                    // missionId is replaced by the id from the response, which is
                                    // the id the log and download checks use from here on.
                                    videoPoints = result.getVideoPoints();
                                    missionId = result.getId();

                                    missionName = result.getName();
                                    Logger.debug(TAG, "关卡名称：" + result.getName());

                                    // Points become seek ticks and set records, and each set gets
                                    // default question logs so unanswered sets are still reported.
                                    if (videoPoints != null) {
                                        // 根据时间点生成seekPoint
                                        buildSeekTicks(videoPoints);
                                        // 初始化每道题目答题日志
                                        for (VideoPoint videoPoint : videoPoints) {
                                            int setId = videoPoint.getSetId();
                                            List<QuestionContent> questionContentList = videoPoint
                                                    .getQuestions();

                                            MissionLog.getInstance(VideoActivity.this)
                                                    .initDefaultQuestionLogs(setId,
                                                            questionContentList);
                                        }

                                        // 将关卡视频添加到下载队列
                                        if (downloadService != null) {
                                            // Queues the mission video for download only if the
                                            // service is already bound when the response arrives.
                                            List<DownloadVideoBean> downloads = new ArrayList<>();
                                            downloads.add(buildDownloadBean(mission));
                                            downloadService.addDownloads(downloads);
                                        }
                                    }

                                }
                            }

                            @Override
                            public void onError(int code, String message) {
                                // A generic toast is shown first, then the server message if there
                                // is one; three specific codes also close the activity.
                                super.onError(code, message);
                                Toast.makeText(VideoActivity.this, "视频异常", Toast
                                        .LENGTH_SHORT).show();
                                if (!TextUtils.isEmpty(message)) {
                                    Toast.makeText(VideoActivity.this, message, Toast
                                            .LENGTH_SHORT).show();
                                    if (-4002 == code || -4004 == code || -4005 == code) {
                                        finish();
                                    }
                                }
                            }

                        });
            }
        }
    }

    /**
     * For each point the time in seconds becomes milliseconds, a window of tickRange on each side
     * is clamped to the video, and a blank SetRecord is stored under its key.
     */
    private void buildSeekTicks(List<VideoPoint> points) {
        if (points != null && !points.isEmpty()) {
            // 设置拖动点
            int startPosition = 0;
            int endPosition = 0;
            int pointMillis = 0;
            for (VideoPoint point : points) {
                // 向下取整
                pointMillis = (int) (point.getTime() * 1000.0F);

                Logger.debug(TAG, "时间点：" + point.getTime());
                Logger.debug(TAG, "转化后的毫秒数：" + pointMillis);

                startPosition = pointMillis - tickRange;
                endPosition = pointMillis + tickRange;

                tickMillis.add(pointMillis);
                SeekTick seekTick = new SeekTick();
                seekTick.pointMillis = pointMillis;
                // With tickRange 8000, a point at 5000 ms gets a window 0 to 13000, since negative
                // starts become 0 and ends past the duration become the duration.
                seekTick.startPosition = startPosition < 0 ? 0 : startPosition;
                seekTick.endPosition = endPosition > videoView.getDuration() ? videoView.getDuration() :
                        endPosition;

                seekTicks.add(seekTick);
                String key = point.getSetId() + "-" + point.getTimePoint();
                setRecords.put(key, new SetRecord(point.getSetId(), point.getTime(), point
                        .getTimePoint()));

            }
        }
    }

    /**
     * Called from the poll timer and after a gesture seek; it opens the first untriggered point
     * whose formatted time equals the current formatted position.
     */
    private void checkSeekPoints() {
        // 检测拖动点位置
        if (seekTicks != null && !seekTicks.isEmpty() && videoView != null) {
            for (int i = 0; i < seekTicks.size(); i++) {

                SeekTick point = seekTicks.get(i);
                // Stops if the tick list is longer than videoPoints, so both lists are indexed
                // only within range.
                if (i >= videoPoints.size()) {
                    break;
                }
                VideoPoint videoPoint = videoPoints.get(i);

                String time = DateUtils.formatDuration(videoView.getCurrentPosition());
                String pointTime = DateUtils.formatDuration(point.pointMillis);
                // Matching compares DateUtils.formatDuration text, so a point matches whenever
                // both values format the same way at that precision.
                boolean isMatch = pointTime.equals(time);

                if (!point.triggered && isMatch) {

                    logSeek();

                    eventParams.clear();
                    UserBean user = UserDbManager.getInstance(VideoActivity.this)
                            .getCurrentUser();
                    eventParams.put("userID", String.valueOf(user.getUid()));
                    eventParams.put("questionID", String.valueOf(videoPoint.getSetId()));
                    eventParams.put("question_time", videoPoint.getTimePoint());
                    eventParams.put("select", "自动出现");
                    Analytics.recordEventWithParams(VideoActivity.this, "dhvideo0087", eventParams);

                    String recordKey = videoPoint.getSetId() + "-" + videoPoint
                            .getTimePoint();
                    // Opens the question set for the matched point; unlike onSeekTick it does not
                    // set pointOpened.
                    SetActivity.startForResult(this, videoPoint, setRecords.get(recordKey), missionId, 0);

                    point.triggered = true;

                    lastPointMillis = point.pointMillis;

                    // Only one set is opened per check.
                    break;

                }
            }
        }

    }

    /**
     * Clears every trigger flag so all points can open again; run one second after a set screen
     * returns.
     */
    private void resetPointFlags() {
        if (seekTicks != null) {
            for (SeekTick point : seekTicks) {
                point.triggered = false;
            }
        }

    }

    /**
     * Any return marks returnedFromSet. Only an OK result with data for request code 0 is handled:
     * it seeks past the point, parses the SetRecord JSON and stores it.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(TAG, "onActivityResult");
        returnedFromSet = true;
        switch (resultCode) {
            case RESULT_OK:
                if (data != null) {
                    if (requestCode == 0) {
                        int duration = videoView.getDuration();
                        // Resumes one second past the point so it does not match again at once,
                        // for example a point at 12500 ms seeks to 13500, clamped to the duration.
                        int seekPosition = lastPointMillis + 1000;
                        videoView.seekTo(seekPosition > duration ? duration : seekPosition);
                        Logger.debug(TAG, "seekPosition: " + seekPosition + "duration: " + duration);

                        String json = data.getStringExtra("SetRecordExtra");
                        Logger.debug(TAG, json);
                        // The record arrives as JSON in the SetRecordExtra extra; the map-key
                        // option lets Gson read maps with complex keys.
                        SetRecord record = new GsonBuilder().enableComplexMapKeySerialization().create().fromJson(json, SetRecord.class);

                        String key = record.getSetId() + "-" + record.getTimePoint();
                        Logger.debug(TAG, "onResult recordKey: " + key);

                        setRecords.put(key, record);

                        // Completion is checked after 500 ms, before the flags are reset after
                        // 1000 ms.
                        videoView.postDelayed(resetPointsRunnable, 1000);
                        videoView.postDelayed(completionCheckRunnable, 500);
                    }

                }
                break;
            default:
                break;
        }
    }

    /**
     * An empty vid does nothing. Otherwise the controller is hidden, and the player is released
     * and given the new vid only when canPlay is true.
     */
    public void playVideo(String vid, int bitRate, boolean playImmediately) {
        if (!TextUtils.isEmpty(vid)) {

            Logger.debug(TAG, "play: " + canPlay);
            if (videoView != null && canPlay) { // 只有选择了流量播放才会重新播放
                videoView.release();
                videoView.setVid(vid, bitRate, playImmediately);
            }

            mediaController.hide();
        }
    }

    /**
     * Finish the video, upload the history.
     */
    private void uploadAndFinish() {
        // Runs only when no seek-bar set is open. It marks the mission done, stamps the end times,
        // saves the log and uploads it.
        if (!pointOpened) {

            // Defaults to true, so starts that omit this extra go to the main screen after the
            // feedback page.
            final boolean isToMainActivity = getIntent().getBooleanExtra(EXTRA_TO_MAIN_ACTIVITY, true);
            setDoneStatus(true);
            markMissionEnd();
            markVideoEnd();
            final MissionLog missionLog = MissionLog.getInstance(this);
            // The log is saved before uploading so its fields are stored even if the upload fails.
            missionLog.apply();

            missionLog.uploadLog(new FinalTypeCaptureCallback<HttpResult>() {
                @Override public void onSuccess(RequestTask requestTask, @Nullable HttpResult
                        httpResult) {
                    if (httpResult != null) {
                        MissionLog missionLog = MissionLog.getInstance(VideoActivity.this);
                        int id = missionLog.getMissionId();
                        String missionUnique = missionLog.getMissionUnique();
                        Logger.debug(TAG, "**upload status: " + httpResult.getStatus() +
                                "message: " + httpResult.getMessage());
                        // Only a non-null upload result moves on to the feedback screen, finishes
                        // this activity and clears the log; without one the user stays here.
                        QuestionFeedbackActivity.startWithRedirect(VideoActivity.this, id, missionName,
                                missionUnique, missionCache, isToMainActivity);
                        finish();

                        missionLog.clearLog();
                    }
                }

            });

            // The analytics event is sent right away, not after the upload, and reports whether
            // questions were answered.
            eventParams.clear();
            UserBean user = UserDbManager.getInstance(VideoActivity.this).getCurrentUser();
            eventParams.put("userID", String.valueOf(user.getUid()));
            eventParams.put("missionID", String.valueOf(missionId));
            eventParams.put("question", String.valueOf(missionLog.getIsDoQuestion()));
            eventParams.put("subjects", LogFilter.getSubjectNameById(subjectId));
            Analytics.recordEventWithParams(VideoActivity.this, "dhvideo0088", eventParams);

        }

    }

    /**
     * Must run before the mission request: it sets the mission id, user passport id, a
     * timestamp-based unique id and the start time on the shared log.
     */
    private void initMissionLog() {
        String missionBeginTime = DateUtils.getCurrentDateTime();
        MissionLog missionLog = MissionLog.getInstance(this);

        missionLog.setMissionId(missionId);
        missionLog.setPid(UserDbManager.getInstance(this).getCurrentUser().getPassportId());

        missionLog.setMissionUnique(ScreenUtils.formatTimestamp(System.currentTimeMillis()));
        missionLog.setMissionBeginTime(missionBeginTime);
        Logger.debug(TAG, "时间戳：" + ScreenUtils.formatTimestamp(System.currentTimeMillis()));
        Logger.debug(TAG, "开始时间：" + missionBeginTime);
    }

    private void markMissionEnd() {
        MissionLog missionLog = MissionLog.getInstance(this);
        missionLog.setMissionEndTime(DateUtils.getCurrentDateTime());
    }

    /**
     * Sets done status 1 when the player reports completion and 0 otherwise, then saves the log.
     */
    private void recordCompletion() {
        if (videoView != null) {
            Logger.debug(TAG, "isCompleted: " + videoView.isCompletedState());
            int doneStatus = videoView.isCompletedState() ? 1 : 0;
            MissionLog missionLog = MissionLog.getInstance(this);
            missionLog.setDoneStatus(doneStatus);
            missionLog.apply();
        }
    }

    /**
     * Writes 1 for a finished video (uploadAndFinish) or 0 for leaving early (back dialog) and
     * saves the log.
     */
    private void setDoneStatus(boolean positive) {
        int status = positive ? 1 : 0;
        Logger.debug(TAG, "doneStatus: " + status);

        MissionLog missionLog = MissionLog.getInstance(VideoActivity.this);
        missionLog.setDoneStatus(status);
        missionLog.apply();
    }

    // add log of video
    private void setVideoStart(int vid) {
        // Stamps the video id and start time when the mission response arrives.
        MissionLog missionLog = MissionLog.getInstance(this);
        missionLog.setVideoId(vid);
        missionLog.setVideoBeginTime(DateUtils.getCurrentDateTime());
    }

    private void markVideoEnd() {
        // 视频结束
        MissionLog missionLog = MissionLog.getInstance(this);
        missionLog.setVideoEndTime(DateUtils.getCurrentDateTime());
    }

    private void logPlay() {
        if (videoView != null) {
            MissionLog missionLog = MissionLog.getInstance(this);
            // Operation type 1 with the position in whole seconds, for example 65400 ms is logged
            // as 65; logPause uses type 2 and logSeek type 3.
            missionLog.addOpLog(1, videoView.getCurrentPosition() / 1000, DateUtils
                    .getCurrentDateTime());
        }
    }

    private void logPause() {
        if (videoView != null) {
            MissionLog missionLog = MissionLog.getInstance(this);
            missionLog.addOpLog(2, videoView.getCurrentPosition() / 1000, DateUtils
                    .getCurrentDateTime());
        }
    }

    private void logSeek() {
        if (videoView != null) {
            MissionLog missionLog = MissionLog.getInstance(this);
            missionLog.addOpLog(3, videoView.getCurrentPosition() / 1000, DateUtils
                    .getCurrentDateTime());
        }
    }

    /**
     * Pauses playback and asks before leaving. Confirming leaves with done status 0 and uploads
     * the log; cancelling resumes only if the player is paused.
     */
    @Override public void onBackPressed() {
        if (videoView.isPlaying()) {
            videoView.pause();
        }
        exitDialog = SimpleDialogFragment.newInstanceWithListeners(null, "是否退出视频？", new DialogInterface
                .OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // The default back handling runs first, and the log is then marked not done,
                // end-stamped, saved and uploaded.
                VideoActivity.super.onBackPressed();
                final MissionLog missionLog = MissionLog.getInstance(VideoActivity.this);
                setDoneStatus(false);
                markMissionEnd();
                markVideoEnd();
                missionLog.apply();
                missionLog.uploadLog(new FinalTypeCaptureCallback<HttpResult>() {
                    @Override public void onSuccess(RequestTask requestTask, @Nullable HttpResult
                            httpResult) {
                        if (httpResult != null) {
                            Logger.debug(TAG, "**upload status: " + httpResult.getStatus() +
                                    "message: " + httpResult.getMessage());
                            // The log is cleared only when the upload returns a result.
                            missionLog.clearLog();
                        }
                    }

                });
                // The exit analytics event names the video page and the current mission.
                eventParams.clear();
                UserBean user = UserDbManager.getInstance(VideoActivity.this).getCurrentUser();
                eventParams.put("userID", String.valueOf(user.getUid()));
                eventParams.put("missionID", String.valueOf(missionId));
                eventParams.put("page", "视频");
                Analytics.recordEventWithParams(VideoActivity.this, "dhother0121", eventParams);

            }
        }, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // 按取消键,继续播放
                if (videoView.isPauseState()) {
                    videoView.start();
                }
            }
        });
        exitDialog.show(getSupportFragmentManager(), TAG_EXIT_DIALOG);
    }

    /**
     * One class serves both side regions, so downward swipes on left and right both lower the
     * volume.
     */
    private class GestureDownListener implements IPolyvOnGestureLeftDownListener,
            IPolyvOnGestureRightDownListener {
        @Override public void callback(boolean isFirst, boolean isEnd) {
            adjustVolume(isEnd, false);
        }
    }

    /**
     * Upward swipes on either side raise the volume.
     */
    private class GestureUpListener implements IPolyvOnGestureLeftUpListener,
            IPolyvOnGestureRightUpListener {
        @Override public void callback(boolean isFirst, boolean isEnd) {
            adjustVolume(isEnd, true);
        }
    }

    /**
     * Polls the play position once per second for the length of the video.
     */
    private class SeekProgressTimer extends CountDownTimer {
        public SeekProgressTimer(long totalTime) {
            super(totalTime, 1000L); // 倒数间隔为1s
        }

        @Override public void onTick(long time) {
            // 获取当前播放时间
            if (videoView != null) {
                // Keeps currentPosition in sync with playback so gesture seeking and saved state
                // start from the real position.
                currentPosition = videoView.getCurrentPosition();

                checkSeekPoints();
            }
        }

        @Override public void onFinish() {
            // Reaching the end only cancels; a new timer is created on the next play or seek.
            this.cancel();
        }
    }

    /**
     * Counts down the "not understood" feedback lock, showing the remaining seconds on the button
     * and restoring its label and enabled state at the end.
     */
    private class FeedbackCountdownTimer extends CountDownTimer {
        public FeedbackCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override public void onTick(long millisUntilFinished) {

            if (notUnderstandButton != null) {
                // Shows whole seconds left, for example 6500 ms remaining gives "(6s)反馈成功".
                notUnderstandButton.setText("(" + millisUntilFinished / 1000 + "s)" + "反馈成功");
            }
        }

        @Override public void onFinish() {
            if (notUnderstandButton != null) {
                notUnderstandButton.setEnabled(true);
                notUnderstandButton.setText("这听不懂");
            }
        }
    }

    /**
     * Self-repeating sampler: each run schedules the next one 600 ms later, then sends the bytes
     * received since the last sample to speedHandler.
     */
    private class SpeedUpdateTask implements Runnable {
        public void run() {
            // Rescheduling first keeps the cycle going; stopSpeedMonitor breaks it by removing
            // speedTask callbacks.
            speedHandler.postDelayed(speedTask, 600L);

            Message message = speedHandler.obtainMessage();
            message.what = MSG_SHOW;
            message.arg1 = readTrafficDelta();

            speedHandler.sendMessage(message);
        }
    }

    // 自上次读取以来接收的字节数
    private int readTrafficDelta() {
        // The difference since the last reading is cast to int for Message.arg1.
        long received = TrafficStats.getTotalRxBytes() - lastRxBytes;
        lastRxBytes = TrafficStats.getTotalRxBytes();
        return (int) received;
    }

    /**
     * Posts the sampler at once; the existing task is reused if present.
     */
    private void startSpeedMonitor() {
        if (speedHandler != null) {
            if (speedTask == null) {
                speedTask = new SpeedUpdateTask();
            }
            speedHandler.post(speedTask);
        }
    }

    /**
     * Removes pending runs of the sampler and drops it so the next buffering start creates a fresh
     * one.
     */
    private void stopSpeedMonitor() {
        if (speedHandler != null) {
            speedHandler.removeCallbacks(speedTask);
            speedTask = null;
        }
    }

    /**
     * Only online playback listens for network changes. The receiver and its listener are created
     * when missing and registered on every resume.
     */
    private void registerWifiReceiver() {
        if (!isOfflineMode) {
            if (wifiReceiver == null) {
                wifiReceiver = new WifiReceiver();
                wifiReceiver.setStateListener(new WifiReceiver.WifiStateListener() {
                    @Override public void onNetworkChanged(boolean connected, boolean wifi) {
                        Logger.debug(TAG, "isConnected: " + connected + ", isWifi: " + wifi);
                        if (videoView != null) {
                            // Losing the connection pauses playback; a Wi-Fi connection only logs,
                            // so playback does not restart on its own.
                            if (!connected || wifi) { // 断网或连上wifi
                                if (!connected) {
                                    videoView.pause();
                                    if (returnedFromSet) {
                                        returnedFromSet = false;
                                    }

                                } else {
                                    Logger.debug(TAG, "connected and wifi true");
                                    if (needResume) {
                                        Logger.debug(TAG, "start video");
                                    }
                                }
                            } else { // 移动网络
                                // On mobile data the video pauses and the warning dialog is reused
                                // from the fragment manager by tag, or newly created.
                                videoView.pause();

                                wifiDialog = (SimpleDialogFragment) getSupportFragmentManager()
                                        .findFragmentByTag("WifiDialogFragment");

                                if (wifiDialog == null) {
                                    wifiDialog = SimpleDialogFragment.newInstance(null,
                                            "正在使用手机流量，继续播放将收取流量费用");
                                }

                                // The dialog cannot be dismissed by touching outside or by the
                                // back key, so the user must pick continue or exit.
                                wifiDialog.setCanceledOnTouchOutside(false);
                                wifiDialog.setBlockBackKey(true);
                                wifiDialog.setPositiveText("土豪请随意");
                                wifiDialog.setPositiveListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // canPlay still false means requestMission did nothing yet
                                        // (opened on mobile data); otherwise the mission was already
                                        // requested, e.g. it is still loading or the guide shows.
                                        boolean missionRequested = canPlay;
                                        canPlay = true;
                                        mobileDataAllowed = true;

                                        if (videoView != null) {
                                            // The mission is requested now that canPlay is true.
                                            if (!missionRequested) {
                                                requestMission();
                                            } else {
                                                videoView.start();
                                                RangeBar seekBar = mediaController.getSeekBar();
                                                seekBar.setProgress((int) ((float) videoView
                                                        .getCurrentPosition() / videoView.getDuration() *
                                                        seekBar.getMax()));
                                            }
                                        }
                                    }
                                });
                                // Declining pauses and closes the activity.
                                wifiDialog.setNegativeListener(new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        videoView.pause();
                                        finish();
                                    }
                                });

                                // Before the user allows mobile data the dialog is added (once,
                                // and not while finishing); afterwards playback simply restarts.
                                if (!mobileDataAllowed) {
                                    if (!isFinishing() && !wifiDialog.isAdded()) { // 防止多次显示
                                        getSupportFragmentManager().beginTransaction().add(wifiDialog,
                                                "WifiDialogFragment")
                                                .commitAllowingStateLoss();
                                    }

                                } else {
                                    videoView.start();
                                }
                            }
                        }

                    }

                    @Override public void onWifiStateChanged(boolean isEnabled) {

                    }
                });
            }

            // Registered here and unregistered in onStop, so the listener runs only while the
            // activity is visible.
            wifiReceiver.register(this);
        }
    }

    /**
     * Offline mode never registered a receiver, so nothing is removed there.
     */
    private void unregisterWifiReceiver() {
        if (!isOfflineMode && wifiReceiver != null) {
            wifiReceiver.unregister(this);
            wifiReceiver = null;
        }
    }

    /**
     * The service is started as well as bound, so the binding can end with the activity while the
     * service keeps running.
     */
    private void startDownloadService() {
        Intent intent = new Intent(this, DownloadService.class);
        startService(intent);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    private DownloadService downloadService;

    /**
     * Stores the service when bound and attaches downloadListener; downloadService stays null
     * until then, which the queueing code checks.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            downloadService = ((DownloadService.LocalBinder) binder).getService();
            if (downloadListener != null) {
                downloadService.addStateListener(downloadListener);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            downloadService = null;
        }

    };

    public static final int REQUEST_CODE_VIDEO = 0x1001;

    /**
     * Only item updates are handled: an item for the current mission switches the button to the
     * finished icon.
     */
    DownloadRefreshListener<DownloadVideoBean> downloadListener = new DownloadRefreshListener
            <DownloadVideoBean>() {

        @Override
        public void onStateChanged(boolean changed, boolean isDownloading) {

        }

        @Override
        public void onItemChanged(@NonNull DownloadVideoBean item) {
            if (mediaController != null && item.getMissionId() == missionId) {
                mediaController.setDownloadImageButtonRes(R.drawable.icon_download_over);
            }
        }
    };

    /**
     * 在按钮上方弹出提示窗口
     */
    private void showTipPopup(@NonNull View atView) {
        // Shows the tip only when no tip popup is open. Its width is the text-size dimension times
        // the tip's character count, and it is placed half that width to the left and one popup
        // height above the button.
        if (tipPopup == null || !tipPopup.isShowing()) {
            int popwidth, popheight;
            popheight = (int) getResources().getDimension(R.dimen.video_tips_height);
            // For example a 28 px text size and the seven-character tip give a width of 196, so
            // the popup starts 98 px left of the button.
            popwidth = (int) getResources().getDimension(R.dimen.text_size_14) * "听不懂点这里哦".length();

            int wmargin = popwidth / 2;
            int hmargin = popheight;

            int[] locations = new int[2];
            atView.getLocationOnScreen(locations);

            // Screen coordinates of the button are shifted so the popup, drawn with no gravity,
            // sits above the button.
            final int x = locations[0] - wmargin;
            final int y = locations[1] - hmargin;
            TextView tipView = new TextView(this);
            tipView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    popheight));
            tipView.setGravity(Gravity.CENTER);
            tipView.setBackground(getResources().getDrawable(R.drawable.icon_tip_down));

            tipView.setText("听不懂点这里哦");
            tipView.setTextColor(getResources().getColor(R.color.white));
            tipView.setTextSize(14.0f);

            // 创建一个PopuWidow对象
            tipPopup = new PopupWindow(tipView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            // 使其聚集 要想监听菜单里控件的事件就必须要调用此方法
            tipPopup.setFocusable(true);

            // 设置允许在外点击消失
            tipPopup.setOutsideTouchable(true);

            // 设置背景
            tipPopup.setBackgroundDrawable(new BitmapDrawable());

            // 设置弹出窗体的位置
            tipPopup.showAtLocation(atView, Gravity.NO_GRAVITY, x, y);

            // Stops the tap handler from scheduling the tip again on this screen.
            tipShown = true;
        }
    }

    /**
     * Sends a download-click analytics event with user, mission and subject; a null mission sends
     * nothing.
     */
    private void logDownloadClick(Mission mission) {
        if (mission != null) {
            Map<String, String> params = new HashMap<>();
            UserBean user = UserDbManager.getInstance(this).getCurrentUser();
            params.put("userID", String.valueOf(user.getUid()));
            params.put("missionID", String.valueOf(mission.getId()));
            params.put("subjects", LogFilter.getSubjectNameById(mission.getSubjectId()));

            Analytics.recordEventWithParams(VideoActivity.this, "dhvideo0093", params);
        }
    }

    /**
     * Posts the mission and subject to the download-list endpoint; a non-null result goes to
     * addToDownloadQueue, which checks storage. The task is kept so onDestroy can cancel it.
     */
    private void requestDownloadList(final DownloadVideoBean bean) {
        if (bean != null) {
            int missionId = bean.getMissionId();
            int subject = bean.getSubject();

            ArrayMap<String, Object> params = new ArrayMap<>();
            params.put("mission_id", missionId);
            params.put("subject", subject);
            downloadListTask = HttpRequestManager.post(ApiUrls.URL_DOWNLOAD_LIST, params, new HttpResultCallback<DownloadVideoResultBean>() {

                @Override
                public void onHttpResult(RequestTask task, @Nullable DownloadVideoResultBean result) {
                    if (result == null) {
                        // An empty result shows the generic network error instead of queuing.
                        showToast(getString(R.string.network_error));
                    } else {

                        // 检查空间
                        addToDownloadQueue(bean);

                    }
                }

                @Override
                public void onError(int code, String message) {
                    showToast(message);
                }

                @Override
                public void onFailure(Request request, Exception exception) {
                    super.onFailure(request, exception);
                    showToast(getString(R.string.network_error));
                }
            });
        }
    }

    private void showToast(String message) {
        Toast.makeText(VideoActivity.this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the download bean from the mission's video info: the number of entries in the size
     * map is used as the bitrate, and the size stored under that key becomes the file size.
     */
    private DownloadVideoBean buildDownloadBean(Mission mission) {
        DownloadVideoBean bean = new DownloadVideoBean(mission);
        VideoInfo video = mission.getVideoInfo();

        if (video != null) {
            Map<Integer, Long> fileSizes = video
                    .getFileSizeMap();

            if (fileSizes != null) {
                // For example a size map with three entries gives bitrate 3 and the file size
                // stored under key 3.
                int bitrate = fileSizes.size();

                bean.setFileSize(video
                        .getFileSizeMap().get(bitrate));
                bean.setBitrate(bitrate);
                bean.setPolyvId(mission.getVideoId());
                bean.setRate(rate);
                bean.setLevel(level);
                bean.setDoing(doing);

                return bean;
            }
        }
        // With no video info or no size map the result is null, which addToDownloadQueue ignores.
        return null;
    }

    /**
     * One entry per video point, in point order.
     */
    private class SeekTick {
        /**
         * startPosition and endPosition bound the point's window, pointMillis - tickRange to
         * pointMillis + tickRange, clamped to the video.
         */
        int startPosition;
        int pointMillis;
        int endPosition;
        /**
         * Set when the point's set is opened and cleared by resetPointFlags, so each point opens
         * at most once between resets.
         */
        boolean triggered;
    }

}
