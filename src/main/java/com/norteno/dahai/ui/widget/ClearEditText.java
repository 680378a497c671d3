/*
 * EditText whose right compound drawable works as a button: either a clear icon that empties the
 * text or an eye icon that toggles between hidden and visible password input. The mode is fixed at
 * inflation. A clearIcon attribute selects clear mode and discards the password icons; otherwise
 * the field starts in password mode with the hide icon. The text and focus callbacks show the
 * clear icon only while the field is focused and not empty. onTouchEvent treats a touch released
 * over the right icon's area as a press of that icon.
 */
package com.norteno.dahai.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.norteno.dahai.R;

public class ClearEditText extends AppCompatEditText {
    private static final int MODE_NORMAL = 0;
    private static final int MODE_PASSWORD_HIDDEN = 1;
    private static final int MODE_PASSWORD_VISIBLE = 2;
    private static final int MODE_CLEAR = 3;

    private TypedArray attributes;

    //是否是隐藏密码状态
    private boolean passwordHidden = true;
    //是否可清空
    private boolean clearEnabled = true;

    private Drawable passwordHideIcon;

    private Drawable passwordShowIcon;

    private Drawable clearIcon;

    public ClearEditText(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    //初始化属性
    private void initAttributes(Context context, AttributeSet attrSet) {
        if (attrSet != null) {
            attributes = context.obtainStyledAttributes(attrSet, R.styleable.ClearEditText);
            int hiddenId = attributes.getResourceId(R.styleable.ClearEditText_hidePasswordIcon, 0);
            int visibleId = attributes.getResourceId(R.styleable.ClearEditText_showPasswordIcon, 0);
            int clearId = attributes.getResourceId(R.styleable.ClearEditText_clearIcon, 0);

            if (hiddenId != 0) {
                passwordHideIcon = getResources().getDrawable(hiddenId);
            }
            if (visibleId != 0) {
                passwordShowIcon = getResources().getDrawable(visibleId);
            }
            if (clearId != 0) {
                clearIcon = getResources().getDrawable(clearId);
            }
            // A clear icon takes precedence: the password icons are dropped, so the field never
            // toggles.
            if (clearIcon != null) {
                clearEnabled = true;
                passwordHideIcon = null;
                passwordShowIcon = null;
            } else {
                clearEnabled = false;
                // Shows the hide icon; the input type is not changed here, so it comes from the
                // XML.
                hidePassword();
            }
            // Recycled right after reading, so the TypedArray is not used afterwards.
            attributes.recycle();
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (clearEnabled) {
            // Checks focus as well, so text set while the field is unfocused does not show the
            // icon.
            setClearIconVisible(hasFocus() && length() > 0);
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (clearEnabled) {
            setClearIconVisible(focused && length() > 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // Index 2 of the compound drawables is the right one (left, top, right, bottom).
                Drawable rightIcon = getCompoundDrawables()[2];
                // The hit area is the icon's width just inside the right padding. Example: width
                // 300, right padding 10 and an icon 24 wide accept x from 266 to 290.
                if (rightIcon != null && (event.getX() <= (getWidth() - getPaddingRight())) && (event.getX() >= (getWidth() -
                        getPaddingRight() - rightIcon.getBounds().width()))) {
                    //清空状态
                    if (clearEnabled) {
                        // Emptying the text triggers onTextChanged, which hides the clear icon.
                        setText("");
                    } else if (passwordHidden) {
                        //显示密码
                        setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                        showPassword();
                    } else {
                        setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                        hidePassword();
                    }
                }
                break;
            case MotionEvent.ACTION_DOWN:
                break;
        }
        // The event still reaches EditText, so cursor placement and focus keep working.
        return super.onTouchEvent(event);
    }

    public void setClearIconVisible(boolean visible) {
        // Replaces only the right drawable and keeps the other three.
        setCompoundDrawablesWithIntrinsicBounds(getCompoundDrawables()[0],
                getCompoundDrawables()[1],
                visible ? clearIcon : null,
                getCompoundDrawables()[3]);
    }

    private void showPassword() {
        passwordHidden = false;
        setCompoundDrawablesWithIntrinsicBounds(getCompoundDrawables()[0],
                getCompoundDrawables()[1],
                passwordShowIcon,
                getCompoundDrawables()[3]);

    }

    private void hidePassword() {
        passwordHidden = true;
        setCompoundDrawablesWithIntrinsicBounds(getCompoundDrawables()[0],
                getCompoundDrawables()[1],
                passwordHideIcon,
                getCompoundDrawables()[3]);
    }

}
