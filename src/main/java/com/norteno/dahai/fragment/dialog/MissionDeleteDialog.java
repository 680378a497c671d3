/*
 * A confirmation dialog on BaseDialogFragment for deleting a mission, with a delete icon.
 * newInstance puts the message into the arguments, onSetupContent shows it, and the positive label
 * comes from a string resource.
 */
package com.norteno.dahai.fragment.dialog;

import android.os.Bundle;

import com.norteno.dahai.R;

/**
 * 删除任务的二次确认
 */
public class MissionDeleteDialog extends BaseDialogFragment {
    public static final String TAG= MissionDeleteDialog.class.getSimpleName();
    private static final String ARG_MESSAGE = "MessageBundle";

    /**
     * The message is shown in the body; the title view stays as the layout sets it.
     */
    public static MissionDeleteDialog newInstance(String message) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_MESSAGE, message);
        MissionDeleteDialog fragment = new MissionDeleteDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onSetupContent(Bundle savedInstanceState) {
        // No setButtonStyle call here, so both buttons keep the colors and backgrounds from the
        // shared layout.
        setMessage(getArguments().getString(ARG_MESSAGE, ""));
    }

    @Override
    protected int getIconRes() {
        return R.drawable.ic_video_delete;
    }

    @Override
    protected CharSequence getPositiveText() {
        // The label is read from resources when initViews runs, so it follows the current locale.
        return getResources().getString(R.string.delete);
    }
}
