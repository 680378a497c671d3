/*
 * Hosts a DiscoveryFragment for the URL given in the intent, with a back arrow and a toolbar title
 * that follows the page title. The fragment is created only when the container is empty. The title
 * listener is attached to whichever fragment is present.
 */
package com.norteno.dahai.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;

import com.norteno.dahai.R;
import com.norteno.dahai.fragment.DiscoveryFragment;

public class WebActivity extends ToolbarActivity {

    private static final String TAG = WebActivity.class.getSimpleName();
    private static final String URL_EXTRA = "UrlExtra";


    public static void start(Context context, String urlExtra) {
        Intent starter = new Intent(context, WebActivity.class);
        starter.putExtra(URL_EXTRA, urlExtra);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        setNavigationIcon(R.drawable.icon_back);
        setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        String urlExtra = getIntent().getStringExtra(URL_EXTRA);

        // After recreation the fragment manager restores the existing fragment; reusing it avoids
        // adding a second copy.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.layout_container);

        if (fragment == null) {
            fragment = DiscoveryFragment.newInstance(urlExtra);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.layout_container, fragment)
                    .commitNowAllowingStateLoss();
        }

        // Runs for new and restored fragments alike, so a recreated screen still updates its
        // title.
        if (fragment instanceof DiscoveryFragment) {
            DiscoveryFragment discoveryFragment = ((DiscoveryFragment) fragment);
            discoveryFragment.setTitleListener(new DiscoveryFragment.TitleListener() {
                @Override
                public void onTitleChanged(WebView webView, String title) {

                    setTitleText(title);
                }
            });

        }


    }
}
