/*
 * Reports a network error through BaseDialogFragment. The message from newInstance travels in the
 * arguments bundle and is shown in onSetupContent. The positive button's label is a string
 * resource, and the icon marks a network error.
 */
package com.norteno.dahai.fragment.dialog;

import android.os.Bundle;

import com.norteno.dahai.R;

/**
 * 网络错误的提示
 */
public class NetworkErrorDialog extends BaseDialogFragment {
    public static final String TAG= NetworkErrorDialog.class.getSimpleName();
    private static final String ARG_MESSAGE = "MessageBundle";

    public static NetworkErrorDialog newInstance(String message) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_MESSAGE, message);
        NetworkErrorDialog fragment = new NetworkErrorDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onSetupContent(Bundle savedInstanceState) {
        // The empty-string default means a missing message shows blank.
        setMessage(getArguments().getString(ARG_MESSAGE, ""));
    }

    @Override
    protected int getIconRes() {
        return R.drawable.ic_network_error;
    }

    @Override
    protected CharSequence getPositiveText() {
        return getResources().getString(R.string.goon);
    }
}
