/*
 * A confirmation dialog on BaseDialogFragment that asks whether to update a video. The message
 * goes through the arguments bundle into the message view. The icon and the positive label come
 * from resources, and the buttons keep the layout's style.
 */
package com.norteno.dahai.fragment.dialog;

import android.os.Bundle;

import com.norteno.dahai.R;

/**
 * 视频需要更新时的确认
 */
public class NeedUpdateVideoDialog extends BaseDialogFragment {
    public static final String TAG= NeedUpdateVideoDialog.class.getSimpleName();
    private static final String ARG_MESSAGE = "MessageBundle";

    public static NeedUpdateVideoDialog newInstance(String message) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_MESSAGE, message);
        NeedUpdateVideoDialog fragment = new NeedUpdateVideoDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onSetupContent(Bundle savedInstanceState) {
        // A bundle without the message gives empty text.
        setMessage(getArguments().getString(ARG_MESSAGE, ""));
    }

    @Override
    protected int getIconRes() {
        return R.drawable.ic_mission_update;
    }

    @Override
    protected CharSequence getPositiveText() {
        return getResources().getString(R.string.update);
    }
}
