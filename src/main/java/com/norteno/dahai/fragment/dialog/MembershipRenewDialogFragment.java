/*
 * A confirmation dialog on BaseDialogFragment with a renew icon and a fixed literal positive
 * label. The message passes through the arguments bundle from newInstance to onSetupContent, and
 * the buttons get the same light-brown style that setButtonStyle applies.
 */
package com.norteno.dahai.fragment.dialog;

import android.os.Bundle;

import com.norteno.dahai.R;

public class MembershipRenewDialogFragment extends BaseDialogFragment {
    private static final String TAG = MembershipRenewDialogFragment.class.getSimpleName();
    private static final String ARG_MESSAGE = "MessageBundle";


    public static MembershipRenewDialogFragment newInstance(String message) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_MESSAGE, message);
        MembershipRenewDialogFragment fragment = new MembershipRenewDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onSetupContent(Bundle savedInstanceState) {
        // The empty-string default keeps a bundle without the message from setting null text.
        setMessage(getArguments().getString(ARG_MESSAGE, ""));
        setButtonStyle(R.color.colorBottomBtn, R.drawable.bg_light_brown_stroke_r2, R.drawable.bg_light_brown_r2);
    }

    @Override
    protected int getIconRes() {
        return R.drawable.ic_dialog_renew;
    }

    @Override
    protected CharSequence getPositiveText() {
        return "开通";
    }
}
