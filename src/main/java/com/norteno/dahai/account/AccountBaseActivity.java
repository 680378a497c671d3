/*
 * The collapsing header is driven by two listeners registered while onCreate runs. The app bar
 * offset listener turns scroll position into a fraction and crossfades the expanded title block
 * against the collapsed top title when that fraction crosses a threshold. A layout listener on the
 * scroll view collapses or expands the bar when its height changes by more than a third of the
 * screen, such as when a soft keyboard appears. The collapsed and titleLocked flags decide whether
 * a crossing animates and whether the top title text may be replaced. onDestroy detaches the
 * layout listener.
 */
package com.norteno.dahai.account;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norteno.dahai.R;
import com.norteno.dahai.activity.BaseActivity;
import com.norteno.dahai.tools.ScreenUtils;

/**
 * Base screen for account pages. It provides a collapsing header with main and deputy titles, a
 * content area filled from getContentLayoutId() and a bottom button. Views are looked up in
 * onCreate, so subclasses call the setters after super.onCreate.
 */
public abstract class AccountBaseActivity extends BaseActivity
        implements AppBarLayout.OnOffsetChangedListener {

    /**
     * Fraction of the total scroll range at which the header counts as collapsed; with a 300 px
     * range, an offset of -120 gives 0.4 and collapses it.
     */
    private static final float SCROLL_THRESHOLD = 0.4f;
    /**
     * Length in milliseconds of each alpha fade.
     */
    private static final int ANIMATION_DURATION = 200;

    private NestedScrollView scrollView;
    private AppBarLayout appBarLayout;
    private Toolbar toolbar;
    private ImageView backButton; //左上角返回按钮
    private LinearLayout mainTitleLayout; //主标题外层
    private TextView topTitle; //塌缩后的标题
    private TextView mainTitle; //主标题
    private TextView deputyTitle; //副标题
    private TextView rightTitle; //右上角标题
    private LinearLayout bottomLayout; //底部按钮外层
    private Button bottomButton;

    /**
     * -1 means no collapsed title text is set, and topTitle then keeps whatever text it already
     * has when the bar collapses.
     */
    private int titleResId = -1; //塌缩后的标题id
    /**
     * When true, collapse and expand still fade the main title block but leave topTitle's text and
     * alpha untouched.
     */
    private boolean titleLocked = false; //在塌缩状态下的标题是否锁定
    /**
     * Records the last state so the fades run once per threshold crossing rather than on every
     * offset callback.
     */
    private boolean collapsed = false;

    /**
     * Set in initHeader to a third of the screen height; height changes at or below it are
     * ignored.
     */
    public float keyboardThreshold = 0;

    // 布局高度变化超过阈值时（如软键盘弹出/收起）折叠或展开标题栏
    View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                              int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Requiring both bottoms to be nonzero skips the first layout pass, where oldBottom is
            // 0. Example: with a 1920 px screen the threshold is 640, so a bottom falling from
            // 1800 to 1000 (800 more) collapses the bar and rising back expands it.
            if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom > keyboardThreshold)) {
                appBarLayout.setExpanded(false);
            } else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom > keyboardThreshold)){
                appBarLayout.setExpanded(true);
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base layout must be set before initHeader and initBottom look up its views.
        setContentView(R.layout.account_base_layout);
        initHeader();
        initBottom();
    }

    private void initHeader() {
        scrollView = (NestedScrollView) findViewById(R.id.bind_scrollview);
        appBarLayout = (AppBarLayout) findViewById(R.id.appbarlayout);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        backButton = (ImageView) findViewById(R.id.iv_back);
        mainTitleLayout = (LinearLayout) findViewById(R.id.ll_main_title_layout);
        topTitle = (TextView) findViewById(R.id.tv_top_title);
        mainTitle = (TextView) findViewById(R.id.tv_main_title);
        deputyTitle = (TextView) findViewById(R.id.tv_deputy_title);
        rightTitle = (TextView) findViewById(R.id.tv_right_title);

        // Registered on this activity, so each scroll offset reaches onOffsetChanged.
        appBarLayout.addOnOffsetChangedListener(this);

        inflateContent();
        // Computed once at creation, after the content is inflated and before the layout listener
        // can fire.
        keyboardThreshold = ScreenUtils.getScreenHeight(this) / 3;
        scrollView.addOnLayoutChangeListener(layoutChangeListener);
    }

    private void inflateContent() {
        // A return value of 0 inflates nothing and leaves the content area empty.
        if (getContentLayoutId() != 0) {
            LinearLayout contentLayout = (LinearLayout) findViewById(R.id.ll_content_layout);
            // With attachToRoot true, the inflated views are added straight into the content
            // layout.
            LayoutInflater.from(this).inflate(getContentLayoutId(), contentLayout, true);
        }
    }

    private void replaceContent(View view) {
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.ll_content_layout);
        contentLayout.removeAllViews();
        contentLayout.addView(view);
    }

    private void initBottom() {
        bottomButton = (Button) findViewById(R.id.btn_bottom);
        bottomLayout = (LinearLayout) findViewById(R.id.ll_bottom_layout);
    }

    /** 返回内容区域的布局id，0表示不加载 */
    public abstract int getContentLayoutId();

    /**
     * The null checks in these setters make calls harmless if they come before onCreate has looked
     * up the views.
     */
    public void setBottomLayoutVisible(boolean visible) {
        if (bottomLayout != null)
            bottomLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setBottomButtonText(@StringRes int text) {
        if (bottomButton != null)
            bottomButton.setText(text);
    }

    public void setBottomButtonEnabled(boolean enabled) {
        if (bottomButton != null)
            bottomButton.setEnabled(enabled);
    }

    /** 设置右上角按钮文本 */
    public void setRightTitleRes(@StringRes int textRes){
        // Shows the right title the first time text is set; none of these methods hide it again.
        if (rightTitle != null){
            rightTitle.setVisibility(View.VISIBLE);
            rightTitle.setText(textRes);
        }
    }

    /** 设置右上角按钮事件 */
    public void setRightTitleListener(View.OnClickListener listener){
        // A null listener is ignored: it neither clears an existing listener nor shows the view.
        if (rightTitle != null && listener != null){
            rightTitle.setVisibility(View.VISIBLE);
            rightTitle.setOnClickListener(listener);
        }
    }

    /**
     * Passing -1 for the main or deputy title hides that view, and nothing here shows it again.
     * resId only takes effect on the next collapse. The method does nothing if the views have not
     * been looked up yet.
     */
    public void setTitles(@StringRes int resId, @StringRes int mainTitleRes, @StringRes int deputyTitleRes) {
        if (mainTitle == null || deputyTitle == null || topTitle == null) {
            return;
        }

        if (mainTitleRes != -1) {
            mainTitle.setText(mainTitleRes);
        } else {
            mainTitle.setVisibility(View.GONE);
        }

        this.titleResId = resId;
        if (deputyTitleRes != -1) {
            deputyTitle.setText(deputyTitleRes);
        } else {
            deputyTitle.setVisibility(View.GONE);
        }
    }

    public void setTitlesWithText(@StringRes int resId, @StringRes int mainTitleRes, String deputyTitle) {
            if (mainTitle == null || this.deputyTitle == null || topTitle == null) {
                return;
            }

            if (mainTitleRes != -1) {
                mainTitle.setText(mainTitleRes);
            } else {
                mainTitle.setVisibility(View.GONE);
            }

            this.titleResId = resId;
            // The parameter shadows the field; this.deputyTitle is the view. The string must be
            // non-null, because isEmpty is called on it, and an empty string hides the view.
            if (deputyTitle.isEmpty() == false) {
                this.deputyTitle.setText(deputyTitle);
            } else {
                this.deputyTitle.setVisibility(View.GONE);
            }
    }

    public void setBottomButtonListener(View.OnClickListener listener) {
        if (listener == null || bottomButton == null)
            return;

        bottomButton.setOnClickListener(listener);
    }

    public void setBackListener(View.OnClickListener listener) {
        if (listener == null || backButton == null)
            return;

        // The back button becomes visible only once a non-null listener is given.
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(listener);
    }

    public void setTitleLocked(boolean locked) {
        this.titleLocked = locked;
    }

    public void setTopTitle(String title){
        if (topTitle != null){
            topTitle.setText(title);
            // Locking keeps later collapse and expand passes from overwriting or clearing this
            // text.
            setTitleLocked(true);
        }
    }

    public void setMainTitle(String title) {
        if (mainTitle != null)
            mainTitle.setText(title);
    }

    public void setDeputyTitle(String title) {
        if (deputyTitle != null)
            deputyTitle.setText(title);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        final int totalScrollRange = appBarLayout.getTotalScrollRange();
        // The division is in float, so a zero scroll range gives NaN for a zero offset, which
        // stays expanded, and Infinity otherwise, which collapses.
        updateTitleVisibility((float) Math.abs(verticalOffset)/totalScrollRange);
    }

    private void updateTitleVisibility(float percentage) {
        boolean pastThreshold = percentage >= SCROLL_THRESHOLD;

        if (pastThreshold) {
            if (!collapsed) {
                // Only alpha changes, so the faded block keeps its layout visibility.
                animateAlpha(mainTitleLayout, ANIMATION_DURATION, View.INVISIBLE);
                if (!titleLocked) {
                    animateAlpha(topTitle, ANIMATION_DURATION, View.VISIBLE);
                    // With titleResId at -1, topTitle fades in showing its previous text.
                    if (this.titleResId != -1) {
                        topTitle.setText(titleResId);
                    }
                }
                collapsed = true;
            }
        } else {
            if (collapsed) {
                animateAlpha(mainTitleLayout, ANIMATION_DURATION, View.VISIBLE);
                if (!titleLocked) {
                    animateAlpha(topTitle, ANIMATION_DURATION, View.INVISIBLE);
                    // The text is cleared on expand so a stale collapsed title is not left behind.
                    topTitle.setText("");
                }
                collapsed = false;
            }
        }
    }

    /**
     * The visibility argument only picks the fade direction: VISIBLE fades 0 to 1 and anything
     * else fades 1 to 0; setVisibility is never called.
     */
    private void animateAlpha(View view, long duration, int visibility) {
        if (visibility == View.VISIBLE) {
            ObjectAnimator.ofFloat(view, "alpha", 0f, 1f).setDuration(duration).start();
        } else {
            ObjectAnimator.ofFloat(view, "alpha", 1f, 0f).setDuration(duration).start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is nulled after removal so a second pass skips the removal.
        if (scrollView != null && layoutChangeListener != null) {
            scrollView.removeOnLayoutChangeListener(layoutChangeListener);
            layoutChangeListener = null;
        }
    }
}
