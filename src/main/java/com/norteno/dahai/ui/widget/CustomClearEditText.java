/*
 * Compound input row inflated from a layout, made of a left icon, an EditText, a clear button, a
 * password toggle, a verification-code button and an error label. Styled attributes set the hint,
 * a length limit, the input type and which right-hand control is shown. Internal listeners show
 * the clear button only while the field is focused and not empty, hide the error on each edit, and
 * pass text changes and verify clicks to the registered listeners. The verify button's sending,
 * countdown and resend states are delegated to SendVerifyCodeButton.
 */
package com.norteno.dahai.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norteno.dahai.R;

public class CustomClearEditText extends LinearLayout {
    private ImageView leftIcon;
    private SendVerifyCodeButton verifyButton;
    private ImageView clearIcon;
    private ImageView passwordIcon;
    private EditText editText;
    private TextView errorView;

    /**
     * Kept after construction until releaseAttributes recycles it.
     */
    private TypedArray attributes;
    private int maxLength;
    private int inputType;
    private String hint;
    private InputChangedListener inputChangedListener;
    private VerifyClickListener verifyClickListener;

    /**
     * 0 hides both right controls, 1 shows the password toggle, and any other value shows the
     * verify button.
     */
    private int rightViewMode = 0;
    private int leftIconResId = 0;

    public CustomClearEditText(Context context) {
        super(context);
        initView(context, null);
    }

    public CustomClearEditText(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public CustomClearEditText(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrSet) {

        if (attrSet!=null) {
            attributes = context.obtainStyledAttributes(attrSet, R.styleable.CustomClearEditText);
            rightViewMode = attributes.getInt(R.styleable.CustomClearEditText_cce_right_mode,0);
            leftIconResId = attributes.getResourceId(R.styleable.CustomClearEditText_cce_left_icon, 0);
            hint = attributes.getString(R.styleable.CustomClearEditText_cce_hint);
            // 0 means no length limit.
            maxLength = attributes.getInt(R.styleable.CustomClearEditText_cce_max_length, 0);
            inputType = attributes.getInt(R.styleable.CustomClearEditText_cce_input_type, 0);
        }

        // Inflates into this layout, so the findViewById calls below must come after it.
        LayoutInflater.from(context).inflate(R.layout.custom_clearn_edittext_layout, this);
        leftIcon = (ImageView) findViewById(R.id.iv_left);
        verifyButton = (SendVerifyCodeButton)findViewById(R.id.btn_verify);
        editText = (EditText) findViewById(R.id.ed_content);
        clearIcon = (ImageView) findViewById(R.id.iv_clear);
        passwordIcon = (ImageView) findViewById(R.id.iv_password);
        // The selected state means "password currently hidden"; the toggle reads and flips it.
        passwordIcon.setSelected(true);
        errorView = (TextView)findViewById(R.id.tv_error);

        if (!TextUtils.isEmpty(hint)) {
            editText.setHint(hint);
        }
        if (leftIconResId != 0) {
            leftIcon.setImageResource(leftIconResId);
        }
        if (maxLength != 0) {
            // For example, maxLength 11 makes the EditText reject input beyond 11 characters.
            InputFilter[] filters = {new InputFilter.LengthFilter(maxLength)};
            editText.setFilters(filters);
        }
        // Values other than 0, 1 and 2 leave the input type set by the layout.
        if (inputType == 0) {
            //默认，正常显示文本
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        } else if (inputType == 1) {
            //不可见的文字
            editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        } else if (inputType == 2) {
            //只能输入数字
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        if (rightViewMode == 0) {//全隐藏
            passwordIcon.setVisibility(GONE);
            verifyButton.setVisibility(GONE);
        } else if (rightViewMode == 1) {//显示密码
            passwordIcon.setVisibility(VISIBLE);
            verifyButton.setVisibility(GONE);
        } else {//显示验证码
            passwordIcon.setVisibility(GONE);
            verifyButton.setVisibility(VISIBLE);
            leftIcon.setVisibility(VISIBLE);
        }

        clearIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editText!=null) {
                    editText.setText("");
                }
            }
        });

        passwordIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //显示密码
                if (passwordIcon.isSelected()) {
                    passwordIcon.setImageResource(R.drawable.icon_open_password);
                    editText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    // Puts the cursor back at the end after the input type change.
                    editText.setSelection(editText.getText().length());
                    passwordIcon.setSelected(false);
                } else {
                    passwordIcon.setImageResource(R.drawable.icon_close_password);
                    editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    editText.setSelection(editText.getText().length());
                    passwordIcon.setSelected(true);
                }

            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (null != clearIcon && null != editText) {
                    // Both focus and non-empty text are needed, so text set on an unfocused field
                    // keeps the button hidden.
                    boolean isVisible = editText.hasFocus() && editText.length() > 0;
                    if (isVisible) {
                        clearIcon.setVisibility(VISIBLE);
                    } else {
                        clearIcon.setVisibility(GONE);
                    }
                    // Any edit hides a previously shown error.
                    hideErrorText();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Called after the text has changed, so the listener can read the new value.
                if (inputChangedListener!=null) {
                    inputChangedListener.onInputChanged();
                }
            }
        });

        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (null != clearIcon) {
                    if (hasFocus) {
                        //当前有输入
                        if (editText.length() > 0) {
                            clearIcon.setVisibility(VISIBLE);
                        } else {
                            clearIcon.setVisibility(GONE);
                        }
                    } else {
                        // Losing focus always hides the clear button, even when there is text.
                        clearIcon.setVisibility(GONE);
                    }
                }
            }
        });

        verifyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (verifyClickListener!=null) {
                    verifyClickListener.onVerifyClick(v);
                }
            }
        });
    }

    /**
     * Each verify state call does nothing when the button was not found in the layout.
     */
    public void setVerifySending() {
        if (verifyButton != null) {
            verifyButton.setSending();
        }
    }

    public void startVerifyCountdown() {
        if (verifyButton != null) {
            verifyButton.startCountdown();
        }

    }

    public void setVerifyResendState() {
        if (verifyButton != null) {
            verifyButton.setResendState();
        }
    }

    public void setOnInputChangedListener(InputChangedListener listener) {
        this.inputChangedListener = listener;
    }

    public void setOnVerifyBtnClickListener(VerifyClickListener listener) {
        this.verifyClickListener = listener;
    }

    public void setOnEditTouchListener(OnTouchListener listener) {
        // null is ignored, so a touch listener that was set cannot be removed through this method.
        if (listener != null) {
            editText.setOnTouchListener(listener);
        }
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        if (editText!=null) {
            editText.setOnEditorActionListener(listener);
        }
    }

    /**
     * Clears focus, then makes the field focusable again, so the request works even after
     * setTextAndEditable turned focusability off.
     */
    public void requestEditFocus() {

        editText.clearFocus();
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
    }

    public void setOnEditClickListener(OnClickListener listener) {
        if (listener!=null) {
            editText.setOnClickListener(listener);
        }
    }

    /**
     * Reports the inner EditText's focus instead of this layout's.
     */
    @Override
    public boolean isFocused() {
        return editText.isFocused();
    }

    public void setErrorText(String errorText) {
        if (errorView!=null) {
            errorView.setVisibility(VISIBLE);
            errorView.setText(errorText);
        }
    }

    public void hideErrorText() {
        if (errorView!=null) {
            errorView.setVisibility(GONE);
        }
    }

    public void setErrorText(@StringRes int strId) {
        if (errorView!=null) {
            errorView.setVisibility(VISIBLE);
            errorView.setText(strId);
        }
    }
    public void setText(@NonNull String text) {
        if (editText!=null) {
            editText.setText(text);
            // Puts the cursor after the new text; text must not be null because its length is
            // read.
            editText.setSelection(text.length());
        }
    }

    public void setTextAndEditable(@NonNull String text,boolean isFocus) {
        if (editText!=null) {
            editText.setText(text);
            editText.setSelection(text.length());
            editText.setFocusable(isFocus);
            editText.setFocusableInTouchMode(isFocus);
            // Removing the key listener blocks typing whatever isFocus is.
            editText.setKeyListener(null);
        }
    }

    public EditText getEditText() {
        return this.editText;
    }

    public String getText() {
        // Trimmed text; null only when the EditText was not found.
        return editText==null? null : editText.getText().toString().trim();
    }

    public void releaseAttributes() {
        if (attributes!=null) {
            // Set to null after recycling, so later calls do nothing.
            attributes.recycle();
            attributes = null;
        }
    }

    public interface InputChangedListener {
        void onInputChanged();
    }

    public interface VerifyClickListener {
        void onVerifyClick(View v);
    }
}
