/*
 * Shows a swipeable full-screen gallery of image URLs. start passes the URLs, the first page and
 * the orientation. onCreate applies that orientation, builds one PhotoFragment per URL and puts
 * them in a ViewPager. Opening and closing both use fade animations.
 */
package com.norteno.dahai.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.logging.util.Logger;
import com.norteno.dahai.R;
import com.norteno.dahai.fragment.PhotoFragment;
import com.norteno.dahai.tools.ScreenOrientationUtils;
import com.norteno.dahai.tools.StatusBarHelper;

/**
 * 照片查看页面
 *
 */
public class PhotoActivity extends BaseActivity {
    private static final String IMAGE_URLS_EXTRA = "ImageUrlsExtra";
    private static final String POSITION_EXTRA = "PositionExtra";
    private static final String IS_PORTRAIT_EXTRA = "IsPortraitExtra";
    private static final String TAG = PhotoActivity.class.getSimpleName();

    public static void start(Context context, String[] imageUrls, int position, boolean isPortrait) {
        Intent intent = new Intent(context, PhotoActivity.class);
        intent.putExtra(IMAGE_URLS_EXTRA, imageUrls);
        intent.putExtra(POSITION_EXTRA, position);
        intent.putExtra(IS_PORTRAIT_EXTRA, isPortrait);
        context.startActivity(intent);
        // overridePendingTransition is an Activity method, so the fade is applied only when the
        // caller is an activity; other contexts get the default transition.
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        initViews();
    }

    private void initViews() {
        StatusBarHelper.setTranslucent(this);
        String[] imageUrls = getIntent().getStringArrayExtra(IMAGE_URLS_EXTRA);
        int position = getIntent().getIntExtra(POSITION_EXTRA, 0);
        // With no extra the page is shown in portrait.
        boolean isPortrait = getIntent().getBooleanExtra(IS_PORTRAIT_EXTRA, true);
        if (isPortrait) {
            ScreenOrientationUtils.setPortrait(this);
        } else {
            ScreenOrientationUtils.setLandscape(this);
        }

        // All pages are built before the adapter is set, one per URL. getItem returns these
        // instances, and the array length is the page count.
        final Fragment[] fragments = new Fragment[imageUrls.length];
        for (int i = 0; i < imageUrls.length; i++) {
            Logger.log(TAG, "url: " + imageUrls[i]);
            fragments[i] = PhotoFragment.newInstance(imageUrls[i]);
        }
        ViewPager pager = (ViewPager) findViewById(R.id.pager_photo);
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }
        });
        // Only positions past the end are rejected, and the pager then stays on its first page;
        // false jumps to the page without the scroll animation.
        if (position < fragments.length) {
            pager.setCurrentItem(position, false);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed so the fade replaces the default closing animation.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
