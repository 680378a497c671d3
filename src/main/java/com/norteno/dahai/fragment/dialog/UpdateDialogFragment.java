package com.norteno.dahai.fragment.dialog;

import android.os.Bundle;

import com.norteno.dahai.R;

/**
 * 升级提示
 */
public class UpdateDialogFragment extends BaseDialogFragment {

    private static final String ARG_MESSAGE = "MessageBundle";
    private static final String ARG_TITLE = "TitleBundle";
    private static final String ARG_CANCEL_HIDDEN = "bundle_cancel_visible";

    /**
     * When isNeedForceUpdate is true the cancel button is hidden; with back and outside touches
     * blocked, the user can only start the update.
     */
    public static UpdateDialogFragment newInstance(String message, String title, boolean isNeedForceUpdate) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_MESSAGE, message);
        bundle.putString(ARG_TITLE, title);
        bundle.putBoolean(ARG_CANCEL_HIDDEN, isNeedForceUpdate);
        UpdateDialogFragment fragment = new UpdateDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    protected void onSetupContent(Bundle savedInstanceState) {
        setMessage(getArguments().getString(ARG_MESSAGE, ""));
        // An empty title leaves the title view as the layout sets it.
        setTitle(getArguments().getString(ARG_TITLE, ""));
        // A missing flag reads as false, so the cancel button shows.
        setCancelHidden(getArguments().getBoolean(ARG_CANCEL_HIDDEN));
    }

    @Override
    protected int getIconRes() {
        return R.drawable.icon_update_bg;
    }

    @Override
    protected CharSequence getPositiveText() {
        return getString(R.string.update_now);
    }
}
