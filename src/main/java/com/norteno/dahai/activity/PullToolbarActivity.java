/*
 * Hosts a screen that places subclass content in a nested scroll view under a toolbar whose
 * background view fades in as the content scrolls. onCreate sets the shared layout, makes the
 * status bar translucent on KitKat and later, and pads the toolbar down by the status bar height.
 * It then caches the toolbar's child views, inflates the subclass layout into the scroll view and
 * registers this activity as that view's scroll listener. Every setter checks its cached view for
 * null, so calls made before onCreate has found the views do nothing. addBottomView pins an extra
 * bar to the bottom and shrinks the scroll view's space to match.
 */
package com.norteno.dahai.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norteno.dahai.R;
import com.norteno.dahai.tools.ScreenUtils;
import com.norteno.dahai.tools.StatusBarHelper;

/**
 * Base screen whose toolbar background fades in as the content scrolls. Subclasses return the
 * content layout id from getContentLayoutId(); 0 means nothing is inflated.
 */
public abstract class PullToolbarActivity extends BaseActivity implements NestedScrollView.OnScrollChangeListener {

    private static final String TAG = PullToolbarActivity.class.getSimpleName();
    private RelativeLayout rootLayout;
    private TextView      titleView;
    private ImageView     backImage;
    private View          toolbarBackground;
    private ImageView     backgroundImage;
    private ImageView     rightImage;
    private NestedScrollView scrollView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_fade_tool_bar);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        // The status bar becomes translucent here, so without the top padding the toolbar's
        // contents would be drawn underneath it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            StatusBarHelper.setTranslucentStatusBar(this);
            setPaddingTopToStatusBarHeight(toolbar);
        }
        rootLayout = (RelativeLayout) findViewById(R.id.root_view);
        toolbarBackground = findViewById(R.id.layout_toolbar_background);
        titleView = (TextView) findViewById(R.id.tv_top_title);
        rightImage = (ImageView) findViewById(R.id.iv_right);
        backgroundImage = (ImageView) findViewById(R.id.iv_background);
        backImage = (ImageView) findViewById(R.id.iv_back);
        // This must run after setContentView(). It runs inside super.onCreate, so a subclass's
        // getContentLayoutId() is called before the rest of that subclass's onCreate body.
        inflateContent();
    }

    private void inflateContent() {
        // The scroll view must exist in layout_fade_tool_bar. Registering this activity as its
        // listener is what drives the fade in onScrollChange.
        scrollView = (NestedScrollView) findViewById(R.id.scrollview_layout);
        scrollView.setOnScrollChangeListener(this);
        //初始化页面布局
        int layoutId = getContentLayoutId();
        // The layout is attached directly as the scroll view's child. A scroll view holds only one
        // direct child, so the layout should have a single root.
        if (layoutId != 0) {
            LayoutInflater.from(this)
                   .inflate(layoutId, scrollView, true);
        }
    }

    protected void addBottomView(int layoutRes) {
        // The bar is inflated with rootLayout as its parent but not attached, so its XML
        // attributes resolve against RelativeLayout. Its layout params are then replaced so that
        // it sits at the bottom at full width.
        View bottomLayout = getLayoutInflater().inflate(layoutRes, rootLayout, false);
        RelativeLayout.LayoutParams bottomLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bottomLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomLayout.setLayoutParams(bottomLayoutParam);
        rootLayout.addView(bottomLayout);

        // These new params replace the scroll view's params from the XML, including any rules or
        // margins they set. The bar is measured at exactly the screen width with an unconstrained
        // height to find its natural height. For example, a bar measuring 120px makes the scroll
        // view stop 120px above the bottom, so the bar never covers the content.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Measured here: callers add the bar while setting up, before any layout has given it a height.
        bottomLayout.measure(View.MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels,
                View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        params.bottomMargin = bottomLayout.getMeasuredHeight();
        scrollView.setLayoutParams(params);
    }

    public void setToolbarBackgroundColor(int bgColor) {
        if (toolbarBackground != null) {
            toolbarBackground.setBackgroundColor(bgColor);
        }
    }

    public void setTitleRes(@StringRes int titleRes) {
        if (titleView != null) {
            titleView.setText(titleRes);
        }
    }

    public void setTitleText(CharSequence title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setTitleColor(int color) {
        if (titleView != null) {
            titleView.setTextColor(color);
        }
    }

    public void setBackImageResource(@DrawableRes int resId) {
        if (backImage != null) {
            backImage.setImageResource(resId);
        }
    }

    public void setBackClickListener(View.OnClickListener listener) {
        // A null listener is ignored, so it never clears a listener that was set earlier.
        if (backImage != null && listener != null) {
            backImage.setOnClickListener(listener);
        }
    }

    public void setBackgroundImageResource(@DrawableRes int resId) {
        if (backgroundImage != null) {
            backgroundImage.setImageResource(resId);
        }
    }

    public void setRightImageResource(@DrawableRes int resId) {
        if (rightImage != null) {
            rightImage.setImageResource(resId);
        }
    }

    public void setRightClickListener(View.OnClickListener listener) {
        if (listener != null && rightImage != null) {
            rightImage.setOnClickListener(listener);
        }
    }

    @Override
    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Alpha grows linearly and reaches full opacity after half the background's height has
        // scrolled by. For example, with a 200px background, scrollY 50 gives 0.5 and scrollY 100
        // gives 1.0.
        float alpha = scrollY / (toolbarBackground.getHeight() / 2f);
        toolbarBackground.setAlpha(alpha);
    }

    /**
     * 5.x 以上手机更改状态栏颜色
     *
     * @param isTransparent true：状态栏透明
     */
    private void applyStatusBarColor(boolean isTransparent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(isTransparent ? R.color.transparent : R.color.white));
        }
    }

    /**
     * 在4.4以上的版本中将paddingTop设置为状态栏高度。
     * 使用方法： setPaddingTopToStatusBarHeight(mToolbar)
     * @param view 设置padding的view
     */
    public void setPaddingTopToStatusBarHeight(View view) {
        // Left, right and bottom padding are set to 0, so any padding the view already had on
        // those sides is lost.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && view != null) {
            //状态栏高度
            int statusBarHeight = ScreenUtils.getStatusBarHeight(this);
            view.setPadding(0, statusBarHeight, 0, 0);
        }
    }

    /**
     * 返回填充到滚动容器中的布局id，为0时不填充
     */
    abstract int getContentLayoutId();
}
