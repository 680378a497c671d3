/*
 * Hosts the login and registration screens as two fragments under a two-tab TabLayout, with one
 * shared bottom button that calls into whichever fragment is showing. Flags read from the
 * launching intent decide whether the visitor entry is shown, what back does, and which flags
 * openMain passes to MainActivity. Switching tabs hides the previous fragment and shows or adds
 * the next one, keeping currentPosition in step with selectedTab. Collapsing the AppBarLayout past
 * 40 percent of its range fades the tabs out and a title in. On the register tab, back returns to
 * login; otherwise it either finishes or needs two presses within two seconds to broadcast an app
 * exit.
 */
package com.norteno.dahai.account;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norteno.dahai.AccountManager.LoginManager;
import com.norteno.dahai.R;
import com.norteno.dahai.activity.BaseActivity;
import com.norteno.dahai.activity.MainActivity;
import com.norteno.dahai.analytics.Analytics;
import com.norteno.dahai.database.UserDbManager;
import com.norteno.dahai.fragment.MineFragment;
import com.norteno.dahai.mine.AccountSettingActivity;
import com.norteno.dahai.splash.SplashActivity;
import com.norteno.dahai.tools.NetworkUtils;
import com.norteno.dahai.tools.ScreenUtils;
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;

/**
 * @描述 登录界面,登录，注册
 */
public class LoginActivity extends BaseActivity implements AppBarLayout.OnOffsetChangedListener {
    /**
     * Collapse fraction at which the title replaces the tabs; with a 300-pixel scroll range the
     * switch happens at 120 pixels.
     */
    private static final float TITLE_SHOW_RATIO = 0.4f;
    /**
     * Length of each alpha fade, in milliseconds.
     */
    private static final int ANIM_DURATION = 200;
    public static final String TAG = LoginActivity.class.getSimpleName();
    private TabLayout tabLayout;
    private TextView titleView, visitorView;
    private Toolbar toolbar;
    private ImageView backButton;
    private Button loginButton;
    private AppBarLayout appBarLayout;
    private NestedScrollView scrollView;
    /**
     * Index 0 holds the LoginFragment and index 1 the RegistFragment; submitCurrentTab and
     * onVisitorLogin cast according to this order.
     */
    private ArrayList<Fragment> fragments;
    /**
     * Index of the fragment now showing, set by switchTab; selectedTab is the tab the user picked.
     */
    private int currentPosition;
    private int selectedTab = 0;
    /**
     * Records which side of the threshold was last drawn, so each fade runs once per crossing.
     */
    private boolean isTitleShown = false;
    /**
     * True when launched with a type other than the splash or account-setting one; it hides the
     * visitor entry, keeps back visible and makes back finish.
     */
    private boolean isFirstEntry = false;
    private boolean isFromMine = false;//是否来自个人中心页面
    private boolean isFromResetPassword = false;
    /**
     * Time of the back press that last showed the exit tip.
     */
    private long lastBackTime;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);
    }

    /**
     * from names the caller and is compared against TAG values in readEntryFlags.
     */
    public static void startWithType(Activity activity, String from) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("intent_key_login_type", from);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_login);
        // The flags must be read before initViews, which uses isFirstEntry to set the visitor
        // entry's visibility.
        readEntryFlags();
        initViews();
        initTabs();
        updateTitleForTab(selectedTab);
    }

    // 不保存实例状态
    @Override
    @SuppressLint("MissingSuperCall")
    protected void onSaveInstanceState(Bundle outState) {
    }

    private void readEntryFlags() {
        // With no type extra, as with start(Activity), all three flags stay false.
        String loginType = getIntent().getStringExtra("intent_key_login_type");
        if (!TextUtils.isEmpty(loginType)) {
            // Launched from MineFragment this gives isFirstEntry and isFromMine both true; from
            // AccountSettingActivity, isFirstEntry is false and isFromMine is true.
            isFirstEntry = !SplashActivity.TAG.equals(loginType) && !AccountSettingActivity.TAG.equals(loginType);
            isFromMine = MineFragment.TAG.equals(loginType) || AccountSettingActivity.TAG.equals(loginType);
            isFromResetPassword = ResetPasswordActivity.SIMPLE_NAME.equals(loginType);
        }
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        titleView = (TextView) findViewById(R.id.tv_title);
        visitorView = (TextView) findViewById(R.id.tv_visitor);
        scrollView = (NestedScrollView) findViewById(R.id.scrollview);
        backButton = (ImageView) findViewById(R.id.iv_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backToLoginTab();
            }
        });
        visitorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The visitor entry needs network. When a current user is already stored it goes
                // straight to main; otherwise the login fragment performs a visitor login.
                if (!NetworkUtils.isNetworkAvailable(LoginActivity.this)) {
                    Toast.makeText(LoginActivity.this, R.string.network_invaild, Toast.LENGTH_SHORT).show();
                } else {
                    Analytics.recordEvent(LoginActivity.this, "dhlogin0001");
                    if (UserDbManager.getInstance(LoginActivity.this).getCurrentUser() != null) {//已有用户则直接进入主页
                        openMain();
                    } else {
                        onVisitorLogin();
                    }
                }
            }
        });
        visitorView.setVisibility(isFirstEntry ? View.GONE : View.VISIBLE);
    }

    private void initTabs() {
        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        appBarLayout = (AppBarLayout) findViewById(R.id.appbarlayout);
        appBarLayout.addOnOffsetChangedListener(this);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // The login tab starts selected; picking the register tab later fires the listener below.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.login), true);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.regist), false);
        ScreenUtils.adjustTabLayout(this, tabLayout);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // switchTab updates currentPosition, and updateTitleForTab then adjusts the
                // controls for the new tab.
                selectedTab = tab.getPosition();
                switchTab(selectedTab);
                updateTitleForTab(selectedTab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        loginButton = (Button) findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCurrentTab();
            }
        });
        // The first fragment is committed at once, so it exists before any button press.
        initFragments();
        showFirstFragment();
    }

    private void initFragments() {
        fragments = new ArrayList<>();
        fragments.add(LoginFragment.newInstance());
        fragments.add(RegistFragment.newInstance());
    }

    private void showFirstFragment() {
        // currentPosition is still 0 here, so this is the LoginFragment; replace clears whatever
        // the container held.
        LoginFragment firstFragment = (LoginFragment) fragments.get(currentPosition);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fl_layout, firstFragment);
        fragmentTransaction.commitNow();
        currentPosition = 0;
        Analytics.recordEvent(this, "dhlogin0004");
    }

    private void switchTab(int position) {
        // Out-of-range positions are ignored.
        if (fragments == null || position >= fragments.size()) return;
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment currentFragment = fragments.get(position);
        Fragment lastFragment = fragments.get(currentPosition);
        if (currentFragment == null || lastFragment == null) return;
        // Hiding and showing keeps both fragments alive, along with their typed input; a fragment
        // is added the first time its tab is picked.
        fragmentTransaction.hide(lastFragment);
        if (currentFragment.isAdded()) {
            fragmentTransaction.show(currentFragment);
        } else {
            fragmentTransaction.add(R.id.fl_layout, currentFragment);
        }
        currentPosition = position;
        // commitNow applies the change synchronously, so the visible fragment matches
        // currentPosition when this returns.
        fragmentTransaction.commitNow();
        if (position == 0) {
            Analytics.recordEvent(this, "dhlogin0004");
        } else {
            Analytics.recordEvent(this, "dhlogin0006");
        }
    }

    @Override
    public void onBackPressed() {
        if (selectedTab == 1) {
            backToLoginTab();
        } else if (isFirstEntry) {
            finish();
        } else {
            // A press 1.5 seconds after the tip exits; a press 2.5 seconds after it shows the tip
            // again and restarts the window.
            if (System.currentTimeMillis() - lastBackTime > 2000) {
                Toast.makeText(this, R.string.exit_app_tips, Toast.LENGTH_SHORT).show();
                lastBackTime = System.currentTimeMillis();
            } else {
                exitApp();
            }
        }
    }

    /**
     * 退出程序
     */
    private void exitApp() {
        // The broadcast carries no extras; only the action string identifies it.
        sendBroadcast(new Intent().setAction("action.exit"));
    }

    private void backToLoginTab() {
        // On first entry, back from the login tab finishes. Otherwise it shows tab 0 and selects
        // it, which fires onTabSelected and so runs switchTab(0) again and updates the title.
        if (selectedTab == 0 && isFirstEntry) {
            finish();
        } else {
            switchTab(0);
            TabLayout.Tab tab = tabLayout.getTabAt(0);
            if (tab != null) {
                tab.select();
            }
        }
    }

    private void submitCurrentTab() {
        if (selectedTab == 0) {
            // After switchTab, currentPosition equals selectedTab, so the cast matches the
            // fragment order.
            LoginFragment loginFragment = (LoginFragment) fragments.get(currentPosition);
            if (loginFragment != null) {
                loginFragment.onLoginClick();
            }
        } else {
            RegistFragment registFragment = (RegistFragment) fragments.get(currentPosition);
            if (registFragment != null) {
                registFragment.register();
            }
        }
    }

    private void onVisitorLogin() {
        // Visitor login runs only from the login tab; on the register tab this does nothing.
        if (selectedTab == 0) {
            LoginFragment loginFragment = (LoginFragment) fragments.get(currentPosition);
            if (loginFragment != null) {
                loginFragment.loginAsVisitor();
            }
        }
    }

    private void updateTitleForTab(int position) {
        // Returns early until the views are bound.
        if (toolbar == null || titleView == null || visitorView == null) return;
        if (position == 0) {//login
            titleView.setText(R.string.empty);
            visitorView.setText(R.string.visitor_login);
            backButton.setVisibility(View.GONE);
            loginButton.setText(R.string.login);
            appBarLayout.setExpanded(true);
        } else {
            titleView.setText(R.string.empty);
            visitorView.setText(R.string.empty);
            backButton.setVisibility(View.VISIBLE);
            loginButton.setText(R.string.next);
            appBarLayout.setExpanded(true);
        }
        // First entry overrides both tabs: the visitor entry stays hidden and back stays visible.
        if (isFirstEntry) {
            visitorView.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
        }
    }

    private void updateTitleAnimation(float ratio) {
        // Returns early while the state is unchanged, so fades start only when the fraction
        // crosses 0.4 in either direction.
        if (ratio >= TITLE_SHOW_RATIO) {
            if (isTitleShown) return;
            fadeView(titleView, ANIM_DURATION, View.VISIBLE);
            fadeView(tabLayout, ANIM_DURATION, View.INVISIBLE);
            // On first entry the visitor view is already hidden, so it is left alone.
            if (!isFirstEntry) {
                fadeView(visitorView, ANIM_DURATION, View.GONE);
            }
            if (selectedTab == 0) {
                titleView.setText(R.string.login);
            } else {
                titleView.setText(R.string.regist);
            }
            isTitleShown = true;
        } else {
            if (!isTitleShown) return;
            fadeView(titleView, ANIM_DURATION, View.INVISIBLE);
            fadeView(tabLayout, ANIM_DURATION, View.VISIBLE);
            if (!isFirstEntry) {
                fadeView(visitorView, ANIM_DURATION, View.VISIBLE);
            }
            titleView.setText(R.string.empty);
            isTitleShown = false;
        }
    }

    private void fadeView(View view, long duration, int visibility) {
        // View.VISIBLE fades in, while any other value fades out. Only alpha is
        // animated, and the visibility flag is left as it is.
        if (visibility == View.VISIBLE) {
            ObjectAnimator.ofFloat(view, "alpha", 0f, 1f).setDuration(duration).start();
        } else {
            ObjectAnimator.ofFloat(view, "alpha", 1f, 0f).setDuration(duration).start();
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // An offset of -150 in a 300-pixel range gives 0.5, which shows the title. A range of 0
        // gives NaN, which fails the comparison and takes the hide branch.
        int maxLength = appBarLayout.getTotalScrollRange();
        int currentLength = Math.abs(verticalOffset);
        float fraction = currentLength / (float) maxLength;
        updateTitleAnimation(fraction);
    }

    public void openMain() {
        // Passes the reset-password and mine entry flags on to MainActivity, then closes login.
        MainActivity.startWithFlags(this, isFromResetPassword, isFromMine);
        finish();
    }

    public void setLoginEnabled(boolean enabled) {
        if (loginButton != null) {
            loginButton.setEnabled(enabled);
        }
    }

    public void setAppBarExpanded(boolean expanded) {
        if (appBarLayout != null) {
            appBarLayout.setExpanded(expanded);
        }
    }

    /**
     * Hides the soft keyboard using the window token of the given view.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is also forwarded to the LoginManager singleton.
        LoginManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the UMShareAPI instance obtained for this activity.
        UMShareAPI.get(this).release();
    }


}
