/*
 * Hosts the app's three bottom-navigation tabs and the school and grade header shown above the
 * first tab. onCreate resolves the current school from preferences or the stored user, builds the
 * header for tab 0, wires the navigation bar, creates the three fragments and adds the one at
 * currentTab. Later tab switches hide the old fragment and show or add the new one. Results from
 * the school, grade, search and video screens, and the same results replayed from onNewIntent
 * extras, update currentSchool and the header and are then forwarded to the learn fragment. On
 * first launch with no school set, a location permission flow finds nearby schools and reports the
 * outcome through the SchoolListener, which is the learn fragment.
 */
package com.norteno.dahai.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.logging.util.Logger;
import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.norteno.dahai.R;
import com.norteno.dahai.analytics.Analytics;
import com.norteno.dahai.database.UserDbManager;
import com.norteno.dahai.fragment.DiscoveryFragment;
import com.norteno.dahai.fragment.LearnFragment;
import com.norteno.dahai.fragment.MineFragment;
import com.norteno.dahai.location.SchoolLocator;
import com.norteno.dahai.model.MissionCache;
import com.norteno.dahai.model.SchoolBean;
import com.norteno.dahai.model.SchoolListBean;
import com.norteno.dahai.model.db.UserBean;
import com.norteno.dahai.tools.AppPreferences;
import com.norteno.dahai.tools.PushUrlRouter;
import com.norteno.dahai.tools.ScreenUtils;
import com.norteno.dahai.tools.StatusBarHelper;

import java.util.ArrayList;
import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * 应用主界面，底部导航栏展示各个Fragment
 */
@RuntimePermissions
public class MainActivity extends CheckMissionBaseActivity {

    public static final String MISSION_LEVEL_EXTRA = "MissionLevelExtra";
    /**
     * onNewIntent reads MISSION_CACHE_EXTRA, and when it holds a MissionCache it replays the whole
     * intent as a successful video result.
     */
    public static final String MISSION_CACHE_EXTRA = "MissionCacheExtra";

    /**
     * Only onNewIntent reads these booleans: the first selects tab 0, and the second replays the
     * intent as a result with request code 4112.
     */
    public static final String EXTRA_NEED_MOVE_TO_LEARN = "extra_need_move_to_learn";
    public static final String EXTRA_NEED_REFRESH_MAIN = "extra_need_refresh_main";
    public static final String TAG = MainActivity.class.getSimpleName();

    private FrameLayout contentFrame;

    private BottomNavigationBar bottomNavigationBar;

    /**
     * Time in milliseconds of the last back press that showed the exit toast. Starting at 0 makes
     * the difference with the current time exceed 2000, so the first press always shows the toast.
     */
    private long lastBackPressTime = 0L;
    /**
     * The same instance is the school listener and entry 0 of fragments, and every handled
     * activity result is forwarded to it.
     */
    private LearnFragment learnFragment;
    /**
     * Schools from the last successful location lookup. It stays null until then and is passed as
     * it is to SelectSchoolActivity.
     */
    private ArrayList<SchoolBean> schoolList;
    private SchoolBean currentSchool;
    private TextView schoolNameView;
    private TextView gradeNameView;
    /**
     * Index into fragments of the tab on screen. showFirstFragment adds the fragment at this
     * index, and switchTab updates it after committing.
     */
    private int currentTab = 0;
    private UserBean user;

    /**
     * Only one listener is held, so a later call replaces it; initFragments sets it to the learn
     * fragment.
     */
    public void setSchoolListener(SchoolListener listener) {
        this.listener = listener;
    }

    private SchoolListener listener;

    /**
     * 通过推送跳转
     */
    public static void startWithPushUrl(Context context, String url) {
        // handlePushUrl reads the url back under the same key, in onCreate or in onNewIntent.
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("key_intent_push_url", url);
        context.startActivity(intent);
    }

    /**
     * onCreate does not read these flags; they are handled only in onNewIntent.
     */
    public static void startWithFlags(Context context, boolean needMoveToLearn, boolean needRefreshMain) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(EXTRA_NEED_MOVE_TO_LEARN, needMoveToLearn);
        intent.putExtra(EXTRA_NEED_REFRESH_MAIN, needRefreshMain);
        context.startActivity(intent);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }

    /**
     * onNewIntent treats a non-null cache as a finished video and forwards the intent to the learn
     * fragment.
     */
    public static void startWithMission(Context context, int level, MissionCache missionCache) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(MISSION_LEVEL_EXTRA, level);
        intent.putExtra(MISSION_CACHE_EXTRA, missionCache);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Logger.debug(TAG, new Object[]{"device: " + ScreenUtils.getDeviceInfo(this)});
        // Order matters: the header built by configureTabContent(0) shows the currentSchool
        // resolved here, and showFirstFragment needs the list filled by initFragments.
        initSchool();

        configureTabContent(0);
        initBottomNavigation();
        initFragments();

        // show first fragment
        showFirstFragment(savedInstanceState);

        // 检查是否开启了通知
        checkNotificationPermission();

        // 处理推送跳转
        handlePushUrl();
    }

    /**
     * Resolves currentSchool. Preferences are tried first. If they hold nothing and a user is
     * stored, the school is rebuilt from the user's saved school when its id is positive;
     * otherwise a fixed default is saved, and on first launch location is requested. With no
     * cached school and no stored user, currentSchool stays null.
     */
    private void initSchool() {
        // 初始化学校信息
        currentSchool = AppPreferences.getSchoolBean(this);
        user = UserDbManager.getInstance(this).getCurrentUser();
        boolean missing = currentSchool == null && user != null; // 本地无缓存
        if (missing) {
            int schoolId = user.getSchoolId();
            if (schoolId > 0) { // 用户曾经设置过学校
                String schoolName = user.getSchoolName();
                int termId = user.getTermId();
                int schoolType = user.getSchoolType();
                currentSchool = new SchoolBean(schoolId, schoolName, schoolType, termId, 0);
                AppPreferences.saveSchoolBean(this, currentSchool);
            } else { // 用户未设置过学校, 则设置默认学校
                currentSchool = new SchoolBean(3254, "大海一中", 4, 1, 0); // 初始化首次进入的学校数据
                AppPreferences.saveSchoolBean(this, currentSchool);
                // The default is saved before locating, so the header has a school even if
                // permission is refused. locateSchools later replaces it only while the user's
                // school id is 0.
                if (AppPreferences.isFirstLaunch(this)) {
                    requestLocationPermission(); // 请求定位权限，获取定位学校
                }
            }
        }
    }

    private void requestLocationPermission() {
        // The helper chooses between startLocating and the denied or never-ask methods, and the
        // grant result comes back through onRequestPermissionsResult.
        MainActivityLocationPermissions.requestLocationPermission(this);
    }

    private void checkNotificationPermission() {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
        // The dialog appears only when notifications are disabled and AppPreferences also reports
        // a first launch.
        if (!notificationManagerCompat.areNotificationsEnabled() && AppPreferences.isFirstLaunch(this)) {
            showNotificationDialog(); // 引导开启通知
        }
    }

    private void showNotificationDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.permission_notification_title)
                .setMessage(R.string.permission_notification)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the general system settings screen, not a page for this app.
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        startActivity(intent);
                    }
                }).create().show();
    }

    private void handlePushUrl() {
        // Reads the current intent, which onNewIntent replaces first, so the newest url is used. A
        // missing or empty url is ignored.
        String pushUrl = getIntent().getStringExtra("key_intent_push_url");
        if (!TextUtils.isEmpty(pushUrl)) {
            PushUrlRouter.route(this, Uri.parse(pushUrl));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debug(TAG, new Object[]{"onNewIntent()"});
        // The school is re-resolved, and then the extras are replayed as activity results so that
        // the branches of onActivityResult handle them. The checks are independent, so one intent
        // can trigger several of them.
        initSchool();
        // This must come before handlePushUrl, which reads getIntent().
        setIntent(intent);
        MissionCache missionCache = intent.getParcelableExtra(MainActivity.MISSION_CACHE_EXTRA);
        if (missionCache != null) {
            // The data passed along is this new intent, which carries the MissionCache the learn
            // fragment receives.
            onActivityResult(VideoActivity.REQUEST_CODE_VIDEO, RESULT_OK, intent);
        }

        // The extra defaults to 0, so the replay happens only when the sender stored the
        // search-school request code under this key.
        if (SearchSchoolActivity.REQUEST_CODE_SEARCH_SCHOOL == intent.getIntExtra("intent_key_search_school", 0)) {
            onActivityResult(SearchSchoolActivity.REQUEST_CODE_SEARCH_SCHOOL, RESULT_OK, intent);
        }
        if (intent.getBooleanExtra(MainActivity.EXTRA_NEED_MOVE_TO_LEARN, false)) {
            if (bottomNavigationBar != null) {
                bottomNavigationBar.selectTab(0);
            }
        }
        if (intent.getBooleanExtra(MainActivity.EXTRA_NEED_REFRESH_MAIN, false)) {
            onActivityResult(4112, RESULT_OK, intent);
        }
        // 处理推送跳转
        handlePushUrl();
    }

    /**
     * The three items are added in the same order as the fragments in initFragments (learn,
     * discover, mine), so a tab position indexes the matching fragment.
     */
    private void initBottomNavigation() {
        contentFrame = (FrameLayout) findViewById(R.id.layFrame);
        bottomNavigationBar = (BottomNavigationBar) findViewById(R.id.bottom_navigation_bar);
        bottomNavigationBar.setMode(BottomNavigationBar.MODE_FIXED);
        bottomNavigationBar.setInActiveColor(R.color.colorContentText);// 底下导航栏未选中字体颜色
        bottomNavigationBar.setActiveColor(R.color.colorAccent);// 底下导航栏字体选中颜色
        bottomNavigationBar.setBackgroundStyle(BottomNavigationBar.BACKGROUND_STYLE_STATIC);
        bottomNavigationBar.addItem(new BottomNavigationItem(R.drawable.icon_learn_select, R.string.tab_learn)
                .setInactiveIcon(ContextCompat.getDrawable(this, R.drawable.icon_learn_unselect)))
                .addItem(new BottomNavigationItem(R.drawable.icon_discover_select, R.string.tab_discover)
                        .setInactiveIcon(ContextCompat.getDrawable(this, R.drawable.icon_discover_unselect)))
                .addItem(new BottomNavigationItem(R.drawable.icon_main_select, R.string.tab_main)
                        .setInactiveIcon(ContextCompat.getDrawable(this, R.drawable.icon_main_unselect)))
                .setFirstSelectedPosition(0)
                .initialise();

        // Only a change of selection acts; reselecting or leaving a tab does nothing.
        bottomNavigationBar.setTabSelectedListener(new BottomNavigationBar.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position) {
                switchTab(position);
            }

            @Override
            public void onTabUnselected(int position) {

            }

            @Override
            public void onTabReselected(int position) {

            }
        });
    }

    private void configureTab(int position) {
        // Called after each tab switch to rebuild the toolbar for the newly shown tab.
        configureTabContent(position);
    }

    /**
     * Position 0 inflates the school header and rebinds schoolNameView and gradeNameView to it.
     * Position 1 shows a plain toolbar titled with the discover label. Any other position hides
     * the toolbar. Each time tab 0 is configured, the view fields point at the newly inflated
     * header.
     */
    private void configureTabContent(int position) {
        if (position == 0) {
            showToolbar();
            setUnderLineVisible(false);
            View topView = inflateToolbarContent(R.layout.main_top_layout);
            schoolNameView = (TextView) topView.findViewById(R.id.tv_learn_school);
            gradeNameView = (TextView) topView.findViewById(R.id.tv_learn_grade);
            topView.findViewById(R.id.ll_school_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Analytics.recordEvent(MainActivity.this, "dhvideo0081");
                    // Passes the located list, which is still null if locating has not succeeded.
                    SelectSchoolActivity.start(MainActivity.this, 769, currentSchool, schoolList);
                }
            });
            gradeNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openGradeSelection();
                }
            });
            // Needs the two text views bound just above, and leaves them unchanged when
            // currentSchool is null.
            showSchool(currentSchool);
            ImageButton searchButton = (ImageButton) topView.findViewById(R.id.img_btn_search);
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Analytics.recordEvent(MainActivity.this, "dhvideo0083");
                    SearchActivity.start(MainActivity.this);
                }
            });
            hideRightIcon();
            StatusBarHelper.setStatusBarColor(this, R.color.white);
        } else if (position == 1) {
            showToolbar();
            inflateToolbarContent(-1);
            setTitle(R.string.tab_discover);
            StatusBarHelper.setStatusBarColor(this, R.color.white);
        } else {
            hideToolbar();
            inflateToolbarContent(-1);
            hideRightIcon();
            StatusBarHelper.setStatusBarColor(this, R.color.colorUserHeader);
        }
    }

    /**
     * The current school is sent under "school_bean", and the chosen one comes back under the same
     * key, which onActivityResult reads.
     */
    private void openGradeSelection() {
        Analytics.recordEvent(this, "dhvideo0082");
        ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(this, R.anim.slide_bottom_in, R.anim.anim_no);
        Intent i = new Intent(this, SelectGradeActivity.class);
        i.putExtra("school_bean", currentSchool);
        ActivityCompat.startActivityForResult(this, i, SelectGradeActivity.REQUEST_CODE_GRADE, options.toBundle());
    }

    /**
     * A null school leaves the header text as it was. The grade view shows the term name with the
     * suffix 地图 appended.
     */
    private void showSchool(SchoolBean schoolBean) {
        if (schoolBean != null) {
            schoolNameView.setText(schoolBean.getName());
            gradeNameView.setText(schoolBean.getMapTermNameById() + "地图");
        }
    }

    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    void startLocating() {
        locateSchools();
    }

    @OnShowRationale(Manifest.permission.ACCESS_FINE_LOCATION)
    void showLocationRationale(PermissionRequest request) {
    }

    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
    void onLocationDenied() {
        if (listener != null) {
            listener.onPermissionFailed();
        }
    }

    @OnNeverAskAgain(Manifest.permission.ACCESS_FINE_LOCATION)
    void onLocationNeverAskAgain() {
        if (listener != null) {
            listener.onPermissionFailed();
        }
    }

    /**
     * On failure the listener is told that schools are unavailable. On success, a non-null result
     * is cached in preferences, and a non-empty list becomes schoolList; while the user's school
     * id is 0, the list's first school is also saved and shown as current. The listener then
     * receives schoolList, which is still the earlier value, possibly null, when the list came
     * back empty.
     */
    private void locateSchools() {
        SchoolLocator.getInstance(this).start().setCallback(new SchoolLocator.SchoolCallback() {
            @Override
            public void onFailure(String message) {
                Logger.e("定位失败: " + message);
                if (listener != null) {
                    listener.onSchoolsUnavailable();
                }
            }

            @Override
            public void onSuccess(SchoolListBean schoolList) {
                if (schoolList != null) {
                    AppPreferences.saveLocateSchoolList(MainActivity.this, schoolList);
                    ArrayList<SchoolBean> list = (ArrayList<SchoolBean>) schoolList.getList();
                    if (list != null && !list.isEmpty()) {
                        MainActivity.this.schoolList = list;
                        // user is non-null on the path from initSchool, whose branch requires a
                        // stored user. A user with any nonzero school id keeps that school, and
                        // only the cached list changes.
                        if (user.getSchoolId() == 0) { // 用户未设置过学校才自动设置
                            MainActivity.this.currentSchool = list.get(0);
                            AppPreferences.saveSchoolBean(MainActivity.this, MainActivity.this.currentSchool);
                            showSchool(MainActivity.this.currentSchool);
                        }
                    }
                }
                if (listener != null) {
                    listener.onSchoolsLoaded(MainActivity.this.schoolList);
                }
            }
        });
    }

    /**
     * Four school-related request codes share one handling: a non-null "school_bean" is saved to
     * preferences, made current and shown. The video code only forwards, and 4112 reloads the
     * school from preferences instead of the intent. Each matched branch with RESULT_OK ends by
     * forwarding to learnFragment; any other code or result only reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(TAG, new Object[]{"onActivityResult: " + requestCode + "resultCode: " + resultCode});
        if (requestCode == SelectSchoolActivity.REQUEST_CODE_SELECT_SCHOOL && resultCode == RESULT_OK) {
            SchoolBean schoolBean = data.getParcelableExtra("school_bean");
            if (schoolBean != null) {
                AppPreferences.saveSchoolBean(this, schoolBean);
                currentSchool = schoolBean;
                showSchool(currentSchool);
            }
            if (learnFragment != null) {
                learnFragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == SelectGradeActivity.REQUEST_CODE_GRADE && resultCode == RESULT_OK) { // 学校+年级选择地图
            SchoolBean schoolBean = data.getParcelableExtra("school_bean");
            if (schoolBean != null) {
                AppPreferences.saveSchoolBean(this, schoolBean);
                currentSchool = schoolBean;
                showSchool(currentSchool);
            }
            if (learnFragment != null) {
                learnFragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == SearchSchoolActivity.REQUEST_CODE_SEARCH_SCHOOL && resultCode == RESULT_OK) {
            SchoolBean schoolBean = data.getParcelableExtra("school_bean");
            if (schoolBean != null) {
                AppPreferences.saveSchoolBean(this, schoolBean);
                currentSchool = schoolBean;
                showSchool(currentSchool);
            }
            if (learnFragment != null) {
                learnFragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 4096 && resultCode == RESULT_OK) {
            SchoolBean schoolBean = data.getParcelableExtra("school_bean");
            if (schoolBean != null) {
                AppPreferences.saveSchoolBean(this, schoolBean);
                currentSchool = schoolBean;
                showSchool(currentSchool);
            }
            if (learnFragment != null) {
                learnFragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == VideoActivity.REQUEST_CODE_VIDEO && resultCode == RESULT_OK) { //答题结束返回首页
            if (learnFragment != null) {
                learnFragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 4112 && resultCode == RESULT_OK) { //刷新首页
            //加载学校信息
            currentSchool = AppPreferences.getSchoolBean(this);
            showSchool(currentSchool);

            if (learnFragment != null) {
                learnFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Set in initFragments; fragments holds learn, discovery and mine at indexes 0, 1 and 2,
     * matching the bottom tabs.
     */
    private FragmentManager fragmentManager;
    private ArrayList<Fragment> fragments;

    /**
     * New instances are created on every call. The learn fragment is also registered as the school
     * listener so the outcome of locating reaches it.
     */
    private void initFragments() {
        fragmentManager = getSupportFragmentManager();
        fragments = new ArrayList<>();
        learnFragment = LearnFragment.newInstance(getString(R.string.tab_learn));
        setSchoolListener(learnFragment);
        fragments.add(learnFragment);
        fragments.add(DiscoveryFragment.newInstance(null));
        fragments.add(MineFragment.newInstance(getString(R.string.tab_main)));
    }

    /**
     * Adds only the current tab's fragment, and switchTab adds the others the first time they are
     * shown. commitNow applies the change at once, so the fragment is attached before onCreate
     * goes on. savedInstanceState is not consulted. The analytics event is the one switchTab
     * records for tab 0.
     */
    private void showFirstFragment(Bundle savedInstanceState) {
        if (fragments != null && !fragments.isEmpty()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.layFrame, fragments.get(currentTab));
            transaction.commitNow();
            Analytics.recordEvent(this, "dhtab0141");
        }
    }

    /**
     * Out-of-range positions are ignored. The old fragment is hidden, not removed, so each tab
     * keeps its state. For example, the first switch from 0 to 2 adds the mine fragment, while
     * going back from 2 to 0 hides it and shows the learn fragment.
     */
    private void switchTab(int position) {
        if (fragments == null || position >= fragments.size()) {
            return;
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment nextFragment = fragments.get(position);
        Fragment currentFragment = fragments.get(currentTab);

        if (nextFragment == null || currentFragment == null) {
            return;
        }
        transaction.hide(currentFragment);
        if (nextFragment.isAdded()) {
            transaction.show(nextFragment);
        } else {
            transaction.add(R.id.layFrame, nextFragment).show(nextFragment);
        }
        transaction.commitNow();
        // Updated only after the commit, so the next switch hides the fragment that is now
        // visible.
        currentTab = position;
        configureTab(position);

        // 统计
        if (position == 0) {
            Analytics.recordEvent(this, "dhtab0141");
        } else if (position == 1) {
            Analytics.recordEvent(this, "dhtab0142");
        } else if (position == 2) {
            Analytics.recordEvent(this, "dhtab0143");
        }
    }

    @Override
    public void onBackPressed() {
        // Two presses within 2000 ms send the exit broadcast: presses at 10000 and 11500 exit,
        // while presses at 10000 and 12500 show the toast twice. super.onBackPressed is never
        // called.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            Toast.makeText(this, R.string.exit_app_tips, Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            sendExitBroadcast();
        }
    }

    private void sendExitBroadcast() {
        // The exit broadcast goes to all receivers of "action.exit", registered by BaseActivity.
        Intent intent = new Intent().setAction(ACTION_EXIT);
        sendBroadcast(intent);
    }

    /**
     * Saves nothing, not even the superclass state, so fragments and views are not restored from a
     * bundle.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected String getTagName() {
        return TAG;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to the location permission handler, which calls startLocating on grant
        // or the denied and never-ask callbacks otherwise.
        MainActivityLocationPermissions.handleRequestResult(this, requestCode, grantResults);
    }

    /**
     * Implemented by the receiver set through setSchoolListener; the location flow calls exactly one of
     * these methods.
     */
    public interface SchoolListener {

        // 学校加载失败
        void onSchoolsUnavailable();

        // 学校加载成功
        void onSchoolsLoaded(List<SchoolBean> schoolList);

        // 定位权限请求失败
        void onPermissionFailed();
    }
}
