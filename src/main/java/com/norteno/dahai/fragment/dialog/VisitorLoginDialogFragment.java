/*
 * Login prompt dialog: newInstance stores the message in the fragment's arguments, and
 * onSetupContent reads it back to fill the dialog, whose icon and positive button text are fixed
 * here.
 */
package com.norteno.dahai.fragment.dialog;

import android.os.Bundle;

import com.norteno.dahai.R;

/**
 * Description: 未登陆时的提醒窗口
 */
public class VisitorLoginDialogFragment extends BaseDialogFragment {

    private static final String ARG_MESSAGE = "MessageBundle";

    public static VisitorLoginDialogFragment newInstance(final String message) {
        final Bundle bundle = new Bundle();
        bundle.putString(ARG_MESSAGE, message);
        final VisitorLoginDialogFragment fragment = new VisitorLoginDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onSetupContent(final Bundle savedInstanceState) {
        // Bundle.getString with a default gives "" both when the key is absent and when
        // newInstance was passed null.
        setMessage(getArguments().getString(ARG_MESSAGE, ""));
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_dialog_login;
    }

    @Override
    public CharSequence getPositiveText() {
        return "注册／登录";
    }
}
