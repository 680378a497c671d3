/*
 * A confirmation dialog on BaseDialogFragment with a success icon and a fixed literal positive
 * label. newInstance stores the message in the arguments bundle so that it survives recreation.
 * onSetupContent reads the message back with an empty-string default and applies the light-brown
 * button style.
 */
package com.norteno.dahai.fragment.dialog;

import android.os.Bundle;

import com.norteno.dahai.R;

public class LoginedDialogFragment extends BaseDialogFragment {

    private static final String TAG = LoginedDialogFragment.class.getSimpleName();

    private static final String ARG_MESSAGE = "MessageBundle";

    public static LoginedDialogFragment newInstance(String message) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_MESSAGE, message);
        LoginedDialogFragment fragment = new LoginedDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onSetupContent(Bundle savedInstanceState) {
        // A missing message shows as empty text rather than null. The button style sets the cancel
        // text color and the backgrounds of both buttons.
        setMessage(getArguments().getString(ARG_MESSAGE, ""));
        setButtonStyle(R.color.colorBottomBtn, R.drawable.bg_light_brown_stroke_r2, R.drawable.bg_light_brown_r2);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_pay_success;
    }

    @Override
    public CharSequence getPositiveText() {
        return "开通";
    }
}
