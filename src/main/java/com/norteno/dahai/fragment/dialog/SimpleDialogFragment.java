/*
 * Wraps a standard AlertDialog with an optional title and message, a positive button and a
 * negative button. Title and message travel in the arguments bundle. The button listeners, the
 * positive label and the flags live only in fields, set through the private constructor or the
 * setters. onCreateDialog reads all of them at creation time, so setters called after the dialog
 * exists have no effect on it. A fragment rebuilt through the public no-argument constructor has
 * only what the bundle holds.
 */
package com.norteno.dahai.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.logging.util.Logger;

/**
 * 创建简版的Alert对话框
 */
@SuppressLint("ValidFragment")
public class SimpleDialogFragment extends DialogFragment {

    private final static String TAG = SimpleDialogFragment.class.getSimpleName();

    private static final String ARG_TITLE = "TitleBundle";
    private static final String ARG_MESSAGE = "MessageBundle";

    /**
     * Controls only outside-touch cancelling. Back-key handling is governed separately by
     * blockBackKey.
     */
    private boolean cancelable = true;

    /**
     * Default is true
     */
    private boolean blockBackKey = true;

    private String message;
    private String title;
    private String positiveText;

    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;

    /**
     * Reached only from newInstanceWithListeners. The ValidFragment suppression on the class
     * covers this non-default constructor.
     */
    private SimpleDialogFragment(DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        this.positiveListener = positiveListener;
        this.negativeListener = negativeListener;
        // Logs true when the listener is missing, because the expression tests for null.
        Logger.debug(TAG, "SimpleDialogFragment po listener: " + (this.positiveListener == null));
        Logger.debug(TAG, "SimpleDialogFragment ne listener: " + (this.negativeListener == null));
    }

    public SimpleDialogFragment() {
    }


    public static SimpleDialogFragment newInstanceWithListeners(String title, String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_TITLE, title);
        bundle.putString(ARG_MESSAGE, message);

        SimpleDialogFragment fragment = new SimpleDialogFragment(positiveListener, negativeListener);
        fragment.setArguments(bundle);

        return fragment;
    }

    public static SimpleDialogFragment newInstance(String title, String message) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_TITLE, title);
        bundle.putString(ARG_MESSAGE, message);

        SimpleDialogFragment fragment = new SimpleDialogFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing key gives null, and null skips setMessage or setTitle below, so the dialog
        // omits that part.
        message = getArguments().getString(ARG_MESSAGE, null);
        title = getArguments().getString(ARG_TITLE, null);


        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // A null or empty positiveText falls back to a fixed literal label. A null
        // positiveListener still leaves a button that closes the dialog, because AlertDialog
        // buttons dismiss on click.
        builder.setPositiveButton(TextUtils.isEmpty(positiveText) ? "确定" : positiveText, positiveListener);
        Logger.debug(TAG, "listener is null: " + (negativeListener == null));
        // When no negative listener is given, the fallback closes the dialog through
        // dismissAllowingStateLoss, so it does not throw after the host has saved its state.
        builder.setNegativeButton("取消", negativeListener != null ? negativeListener : new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.debug(TAG, "dialog onClick");
                dismissAllowingStateLoss();
            }
        });

        if (message != null) {
            builder.setMessage(message);
        }

        if (title != null) {
            builder.setTitle(title);
        }

        AlertDialog dialog = builder.create();
        // The cancelable field is read once here, so setCanceledOnTouchOutside must be called
        // before the dialog is created.
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes both the down and up events of the back key only while blockBackKey is
                // true. Any other key, or the back key when blocking is off, falls through to the
                // default handling, which cancels the dialog.
                return KeyEvent.KEYCODE_BACK == keyCode && blockBackKey;
            }
        });
        return dialog;
    }


    /**
     * Takes effect only if called before onCreateDialog, because the label is read there once.
     */
    public void setPositiveText(String positiveText) {
        this.positiveText = positiveText;
    }

    public void setCanceledOnTouchOutside(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setBlockBackKey(boolean blockBackKey) {
        this.blockBackKey = blockBackKey;
    }

    /**
     * Takes effect only before onCreateDialog. Like the constructor's listeners, this listener is
     * not saved in the bundle.
     */
    public void setPositiveListener(DialogInterface.OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
    }

    public void setNegativeListener(DialogInterface.OnClickListener negativeListener) {
        this.negativeListener = negativeListener;
    }
}
