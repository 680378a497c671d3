/*
 * Base activity that wraps every subclass layout in a shared frame with a toolbar, an underline
 * and a content column. onCreate installs the frame. The overridden setContentView methods add the
 * subclass view into the root column, and only then look up the toolbar parts. The public helpers
 * show, hide, label and wire the title, the left and right text, the right icon and optional
 * custom toolbar content. Most do nothing when the matching view is absent.
 */
package com.norteno.dahai.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norteno.dahai.R;
import com.norteno.dahai.tools.ScreenUtils;

public abstract class ToolbarActivity extends BaseActivity {

    private LinearLayout rootLayout;
    private FrameLayout toolbarContentLayout;
    private TextView titleView;
    private TextView rightTextView;
    private TextView leftTextView;
    private Toolbar toolbar;
    private View underLineView;
    private ImageView rightIconView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls the superclass setContentView directly to install the frame; the overrides below
        // handle subclass content. Subclasses must call super.onCreate before their own
        // setContentView. Otherwise the root column is not found and their content is never added.
        super.setContentView(R.layout.activity_base);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflated with no parent, so the root tag's layout params are not applied; the view gets
        // match-parent size instead.
        setContentView(View.inflate(this,layoutResID,null));
    }

    @Override
    public void setContentView(View contentView) {
        // Without a root column the content is dropped and the toolbar fields stay null, so the
        // null-checked helpers do nothing.
        rootLayout = (LinearLayout) findViewById(R.id.root_layout);
        if (rootLayout != null) {
            rootLayout.addView(contentView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            underLineView = findViewById(R.id.under_line_view);
            // Toolbar fields are filled only once content is set; helpers called before that point
            // have no effect.
            initViews();
        }
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        toolbarContentLayout = (FrameLayout) findViewById(R.id.tool_bar_content_layout);
        titleView = (TextView) findViewById(R.id.tv_toolbar_title);
        rightTextView = (TextView) findViewById(R.id.btn_toolbar_right);
        leftTextView = (TextView) findViewById(R.id.btn_toolbar_left);
        rightIconView= (ImageView) findViewById(R.id.iv_right);
    }

    /**
     * Passing -1 hides and empties the custom area. Any other id shows the area, hides the title
     * and inflates into it. With attachToRoot set, the return value is the container itself; for
     * -1 it is null. Each call with an id adds another copy of the layout.
     */
    public View inflateToolbarContent(int layoutId) {
        View inflate = null;
        if (layoutId != -1) {
            toolbarContentLayout.setVisibility(View.VISIBLE);
            hideTitle();
            inflate = LayoutInflater.from(this).inflate(layoutId, toolbarContentLayout, true);
        } else {
            toolbarContentLayout.setVisibility(View.GONE);
            toolbarContentLayout.removeAllViews();
        }
        return inflate;
    }

    private void applyStatusBarMargin() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setMarginTopToStatusBarHeight(toolbar);
        }else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            setMarginTopToStatusBarHeight(toolbar);
        }

    }

    /**
     * Sets the top margin to the status bar height on KitKat and later. The view's layout params
     * must be margin layout params, or the cast fails.
     */
    public void setMarginTopToStatusBarHeight(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && view != null) {
            ViewGroup.MarginLayoutParams layoutParams = ((ViewGroup.MarginLayoutParams) view.getLayoutParams());
            layoutParams.topMargin= ScreenUtils.getStatusBarHeight(this);
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * Setting an icon also makes it visible.
     */
    public void setRightIconResource(@DrawableRes int drawableId){
        if (rightIconView!=null){
            rightIconView.setVisibility(View.VISIBLE);
            rightIconView.setImageResource(drawableId);
        }
    }

    /**
     * A null listener is ignored, so this cannot clear a handler; setting one also shows the icon.
     */
    public void setRightIconClickListener(View.OnClickListener listener){
        if (rightIconView!=null&&listener!=null){
            rightIconView.setVisibility(View.VISIBLE);
            rightIconView.setOnClickListener(listener);
        }
    }

    public void hideRightIcon(){
        if (rightIconView!=null){
            rightIconView.setVisibility(View.GONE);
        }
    }

    public void setRightText(String text){
        if (rightTextView!=null){
            showRightText();
            rightTextView.setText(text);
        }
    }

    public void setRightTextResource(@StringRes int text){
        if (rightTextView!=null){
            showRightText();
            rightTextView.setText(text);
        }
    }

    /**
     * Unlike the icon setter, this leaves visibility unchanged.
     */
    public void setRightTextClickListener(View.OnClickListener listener){
        if (rightTextView!=null&&listener!=null){
            rightTextView.setOnClickListener(listener);
        }
    }


    public void hideRightText(){
        if (rightTextView!=null){
            rightTextView.setVisibility(View.GONE);
        }
    }

    public void showRightText(){
        if (rightTextView!=null){
            rightTextView.setVisibility(View.VISIBLE);
        }
    }

    public void setLeftVisible(boolean visible){
        if (leftTextView!=null){
            leftTextView.setVisibility(visible?View.VISIBLE:View.GONE);
        }
    }

    public void setLeftText(String text){
        if (leftTextView!=null){
            setLeftVisible(true);
            leftTextView.setText(text);
        }
    }

    public void setLeftTextResource(@StringRes int text){
        if (leftTextView!=null){
            setLeftVisible(true);
            leftTextView.setText(text);
        }
    }

    public void setLeftClickListener(View.OnClickListener listener){
        if (leftTextView!=null&&listener!=null){
            leftTextView.setOnClickListener(listener);
        }
    }

    /**
     * Takes a color resource id, not a color value. Applies only when both the left and the right
     * text exist.
     */
    public void setTextColors(int color){
        if (leftTextView!=null&&rightTextView!=null){
            leftTextView.setTextColor(getResources().getColor(color));
            rightTextView.setTextColor(getResources().getColor(color));
        }
    }

    /**
     * Hiding or showing the toolbar also hides or shows the underline.
     */
    public void hideToolbar(){
        if (toolbar!=null){
            toolbar.setVisibility(View.GONE);
            setUnderLineVisible(false);
        }
    }

    public void showToolbar(){
        if (toolbar!=null){
            toolbar.setVisibility(View.VISIBLE);
            setUnderLineVisible(true);
        }
    }

    public void setUnderLineVisible(boolean visible){
        underLineView.setVisibility(visible? View.VISIBLE:View.GONE);
    }

    protected void hideTitle() {
        if (titleView !=null) {
            titleView.setVisibility(View.GONE);
        }
    }

    /**
     * A title hides the custom content area, so the two are not shown together; a null title is
     * ignored.
     */
    protected void setTitleText(String title) {
        if (titleView !=null&&title!=null) {
            toolbarContentLayout.setVisibility(View.GONE);
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
    }

    /**
     * Same as setTitleText, for a string resource.
     */
    @Override
    public void setTitle(@StringRes int title) {
        if (titleView !=null) {
            toolbarContentLayout.setVisibility(View.GONE);
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
    }

    protected void setNavigationIcon(@DrawableRes int iconRes) {
        if (toolbar !=null) {
            toolbar.setNavigationIcon(iconRes);
        }
    }

    protected void setNavigationClickListener(View.OnClickListener onClickListener) {
        if (toolbar !=null){
            toolbar.setNavigationOnClickListener(onClickListener);
        }
    }
}
