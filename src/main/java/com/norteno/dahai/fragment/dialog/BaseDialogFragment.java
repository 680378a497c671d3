/*
 * Builds a fixed-layout alert dialog that only its own buttons can close, and lets subclasses
 * supply the content. onCreateDialog inflates the shared layout and calls initViews, which binds
 * the view fields and asks the subclass for the icon and the positive label. It then blocks
 * outside touches and the back key and calls onSetupContent, where the subclass fills in the
 * message, title or style. Both buttons dismiss the dialog first and then notify the single
 * registered listener. onStart then fixes the window width.
 */
package com.norteno.dahai.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norteno.dahai.R;

/**
 * 基础Dialog，可定制样式
 */
public abstract class BaseDialogFragment extends DialogFragment {
    private static final String TAG = BaseDialogFragment.class.getSimpleName();

    private ImageView imageView;
    private TextView messageView;
    private TextView titleView;
    private Button cancelButton;
    private Button positiveButton;
    private LinearLayout buttonLayout;

    /**
     * 需要设置的顶部的图片资源Id
     *
     * @return R.drawable.xxx
     */
    protected abstract int getIconRes();

    /**
     * 正向按钮显示内容
     *
     * @return 按钮显示内容
     */
    protected abstract CharSequence getPositiveText();


    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflating with a null root means the layout's root width is not applied, so the width is
        // set later in onStart instead.
        View viewContent = LayoutInflater.from(getActivity()).inflate(R.layout.layout_base_dialog, null);
        initViews(viewContent);

        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setView(viewContent);

        // 拦截返回键，只能通过按钮关闭
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Returning true consumes both the down and up events of the back key, so the
                // dialog stays open; every other key returns false and gets normal handling.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        return true;

                    default:
                        return false;
                }
            }
        });

        // This must run after initViews, because the setters that subclasses call here only act on
        // views that are already bound.
        onSetupContent(savedInstanceState);

        return alertDialog;
    }

    @Override
    public Dialog getDialog() {
        return super.getDialog();
    }

    private void initViews(View parent) {
        imageView = (ImageView) parent.findViewById(R.id.img_content);
        imageView.setImageResource(getIconRes());

        messageView = (TextView) parent.findViewById(R.id.tv_message);

        titleView = (TextView) parent.findViewById(R.id.tv_title);

        positiveButton = (Button) parent.findViewById(R.id.btn_positive);
        positiveButton.setText(getPositiveText());

        buttonLayout = (LinearLayout) parent.findViewById(R.id.ll_btn);

        cancelButton = (Button) parent.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismissAllowingStateLoss does not throw if the click comes after the host saved
                // its state. The listener runs after the dismiss and is read at click time, so a
                // listener set after the dialog was shown still gets the click.
                dismissAllowingStateLoss();
                if (listener != null) {
                    listener.onCancelClick(v);
                }
            }
        });

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
                if (listener != null) {
                    listener.onPositiveClick(v);
                }
            }
        });
    }

    /**
     * Before onCreateDialog has bound the views, messageView is null and the call does nothing, so
     * the text is not kept for later.
     */
    public void setMessage(CharSequence message) {
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    /**
     * 设置标题，为空时不显示
     */
    public void setTitle(CharSequence title) {
        // A null or empty title leaves the title view as the layout defines it. A title that was
        // shown once is never hidden again by this method.
        if (titleView != null && !TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
    }

    /**
     * 子类必须实现的方法，用于填充内容Dialog的内容
     *
     * @param savedInstanceState
     */
    protected abstract void onSetupContent(Bundle savedInstanceState);

    public interface OnButtonClickListener {
        void onPositiveClick(@SuppressWarnings("unused") View v);

        void onCancelClick(@SuppressWarnings("unused") View v);
    }

    private OnButtonClickListener listener;

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        this.listener = listener;
    }

    /**
     * Like setMessage, this does nothing until the views are bound.
     */
    public void setCancelHidden(boolean hidden) {
        if (cancelButton != null) {
            cancelButton.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Unlike the setters above, this has no null check, so buttonLayout must already be bound. A
     * null Boolean cannot be unboxed here.
     */
    public void setButtonsHidden(Boolean hidden) {
        buttonLayout.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    /**
     * textColorRes is a color resource id that is resolved here, and it is applied only to the
     * cancel button. The positive button's text color comes from the layout. The cancel button
     * must already be bound.
     */
    public void setButtonStyle(int textColorRes, int bgCancel, int bgPositive) {
        cancelButton.setTextColor(getResources().getColor(textColorRes));
        cancelButton.setBackgroundResource(bgCancel);
        positiveButton.setBackgroundResource(bgPositive);
    }

    @Override
    public void onStart() {
        super.onStart();
        //大小
        int width = 300;
        if (getResources() != null) {
            width = getResources().getDimensionPixelSize(R.dimen.base_dialog_width);
        }
        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = width;
            window.setAttributes(params);
        }
    }
}
