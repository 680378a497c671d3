/*
 * A share sheet anchored at the bottom of the screen that sends a web link to the WEIXIN platform
 * through the Umeng share SDK. newInstance stores the link in the arguments, and onCreateView
 * reads it back, binds the two buttons and wires their listeners. Tapping the share button builds
 * a UMWeb with a title and a description from string resources and starts a ShareAction. The
 * result, error and cancel callbacks each dismiss the sheet, and the cancel button dismisses it
 * directly.
 */
package com.norteno.dahai.fragment.dialog;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.norteno.dahai.R;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

/**
 * 分享Dialog
 */
public class ShareDialogFragment extends DialogFragment {

    private static final String TAG = ShareDialogFragment.class.getSimpleName();

    private static final String ARG_LINK_URL = "LinkUrlBundle";

    private View rootView;
    private ImageButton weChatShareButton;
    private Button cancelButton;
    private String linkUrl;

    public static ShareDialogFragment newInstance(String linkUrl) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_LINK_URL, linkUrl);
        ShareDialogFragment shareDialogFragment = new ShareDialogFragment();
        shareDialogFragment.setArguments(bundle);
        return shareDialogFragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Window attributes are set in onStart, once the dialog has been created from the view
        // that onCreateView returned.
        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.BOTTOM;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // The slide animation style and the bottom gravity work together. MATCH_PARENT
            // stretches the sheet across the full screen width.
            params.windowAnimations = R.style.BottomToTopAnim;
            window.setAttributes(params);
            // A ColorDrawable of 0 is fully transparent, so only the inflated layout's own
            // background is visible.
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_share_dialog, container, false);
        weChatShareButton = (ImageButton) rootView.findViewById(R.id.img_btn_weachat_share);
        cancelButton = (Button) rootView.findViewById(R.id.btn_cancel);
        // Without arguments linkUrl stays null. With arguments but no link, it becomes an empty
        // string.
        if (getArguments() != null) {
            linkUrl = getArguments().getString(ARG_LINK_URL, "");
        }
        // Must come after the two findViewById calls, because the listeners attach to those button
        // fields.
        initListeners();
        return rootView;
    }

    private void initListeners() {
        weChatShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // linkUrl is read at click time.
                UMWeb web = new UMWeb(linkUrl);
                web.setTitle(getString(R.string.share_title_parent));
                web.setDescription(getString(R.string.share_content_parent));
                // onStart is left empty, so the sheet stays open while the share is in progress.
                new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.WEIXIN).setCallback(new UMShareListener() {
                    @Override
                    public void onStart(SHARE_MEDIA platform) {
                    }

                    @Override
                    public void onResult(SHARE_MEDIA platform) {
                        dismissAllowingStateLoss();
                    }

                    @Override
                    public void onError(SHARE_MEDIA platform, Throwable throwable) {
                        // 未安装微信时提示
                        if (platform == SHARE_MEDIA.WEIXIN || platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
                            if (!UMShareAPI.get(getActivity()).isInstall(getActivity(), platform)) {
                                Toast.makeText(getActivity(),
                                        "您没有安装微信～", Toast.LENGTH_SHORT).show();
                            }
                        }
                        dismissAllowingStateLoss();
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA platform) {
                        dismissAllowingStateLoss();
                    }
                })
                        .withMedia(web)
                        .share();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
    }
}
