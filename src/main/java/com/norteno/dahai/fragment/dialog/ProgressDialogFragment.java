/*
 * Shows a loading indicator as an undimmed dialog with a transparent background, plus an optional
 * line of text. onCreateDialog reads the message from the arguments and hides the text view when
 * there is none. onResume then gives the window a square size taken from a dimension resource.
 */
package com.norteno.dahai.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.norteno.dahai.R;

public class ProgressDialogFragment extends DialogFragment {

    private static final String ARG_MESSAGE = "MessageBundle";

    public static ProgressDialogFragment create() {
        // A null message makes onCreateDialog hide the text view, so only the indicator shows.
        return createWithMessage(null);
    }

    public static ProgressDialogFragment createWithMessage(String message) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_MESSAGE, message);
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Used only when getResources returns null. Otherwise the dimension resource sets both
            // sides, so the window is square.
            int diameter = 300;
            if (getResources() != null) {
                diameter = getResources().getDimensionPixelSize(R.dimen.progress_dialog_width_height);
            }
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = diameter;
                lp.height = diameter;
                window.setAttributes(lp);
            }
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The null default matches create(): a missing key and a null message are treated the same
        // way.
        String message = getArguments().getString(ARG_MESSAGE, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View viewContent = LayoutInflater.from(getActivity()).inflate(R.layout.layout_progress_dialog, null);

        TextView tvMessage = (TextView) viewContent.findViewById(R.id.tv_loading);
        // Only null hides the view. An empty string leaves it visible but blank.
        if (message == null) {
            tvMessage.setVisibility(View.GONE);
        } else {
            tvMessage.setVisibility(View.VISIBLE);
        }
        tvMessage.setText(message);

        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        Window window = alertDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            // These settings apply at creation. WRAP_CONTENT is later overridden by the fixed
            // square size in onResume. A dim amount of 0 leaves the activity behind undarkened,
            // and the transparent background shows only the inflated content.
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
            window.setDimAmount(0);
            window.setBackgroundDrawableResource(R.color.transparent);
        }

        alertDialog.setView(viewContent);
        return alertDialog;
    }
}
