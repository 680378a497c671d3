/*
 * Shows the user agreement in a WebView inside an alert dialog. onCreateDialog inflates the layout
 * and calls initWebView, which wires the close button, caps the WebView height, loads the
 * agreement URL and configures the WebSettings. The arguments bundle stays empty because nothing
 * is passed in.
 */
package com.norteno.dahai.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.norteno.dahai.R;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.tools.ScreenUtils;

/**
 * 用户协议Dialog
 */

public class RegistPrivacyDialog extends DialogFragment {

    public static RegistPrivacyDialog newInstance() {
        Bundle args = new Bundle();
        RegistPrivacyDialog fragment = new RegistPrivacyDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returns whatever the base class returns. The dialog's content comes entirely from
        // onCreateDialog.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(View parent) {
        parent.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegistPrivacyDialog.this.dismiss();
            }
        });

        WebView webView = (WebView) parent.findViewById(R.id.webview);
        // The cap is 80% of the screen height. For example, with a 1920-pixel screen and a
        // dimension of 1600, the limit is 1536, so the height becomes 1536. A dimension of 1200
        // stays unchanged.
        int webViewMaxHeight = (int) getResources().getDimension(R.dimen.regist_privacy_height);
        int screenHeight = ScreenUtils.getScreenHeight(getActivity());
        if (webViewMaxHeight > screenHeight * 0.8) {
            webViewMaxHeight = (int) (screenHeight * 0.8);
        }
        // The WebView gets a LinearLayout.LayoutParams with full width and the capped height.
        LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, webViewMaxHeight);
        webView.setLayoutParams(webParams);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.loadUrl(ApiUrls.URL_USER_AGREEMENT);

        // WebView 设置
        WebSettings settings = webView.getSettings();
        // 开启应用缓存
        settings.setAppCacheEnabled(true);
        // getDir creates the directory if it is missing, in app-private storage, with MODE_PRIVATE
        // access.
        settings.setAppCachePath(getActivity().getDir("cache", Context.MODE_PRIVATE).getPath());
        settings.setJavaScriptEnabled(true);
        // 允许Javascript打开新窗口
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowContentAccess(true);
        // 允许WebView使用File协议
        settings.setAllowFileAccess(true);
        // 开启 DOM storage API 功能
        settings.setDomStorageEnabled(true);
        // A wide viewport together with overview mode scales the page to fit the view's width.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        // setMixedContentMode exists only from API 21 on, so older devices skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_regist_privacy, null, false);

        initWebView(view);

        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }
}
