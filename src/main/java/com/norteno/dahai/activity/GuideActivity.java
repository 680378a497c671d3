/*
 * Shows a three-page intro pager with a row of dot indicators and two buttons that lead to login.
 * onPageSelected disables the dot at currentPage and enables the dot for the new page, so only one
 * dot is lit at a time. Both buttons start LoginActivity and finish this screen.
 */
package com.norteno.dahai.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norteno.dahai.R;
import com.norteno.dahai.account.LoginActivity;
import com.norteno.dahai.analytics.Analytics;
import com.norteno.dahai.fragment.GuideFragment;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * The index of the one enabled dot; it starts at 0 to match the dot enabled at the end of
     * addIndicators.
     */
    private int currentPage = 0;
    private LinearLayout indicatorLayout;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, GuideActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_guide);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor exists only from Lollipop, so older devices keep their default
            // status bar.
            getWindow().setStatusBarColor(getResources().getColor(R.color.transparent));
        }
        PushAgent.getInstance(this).onAppStart();
        // setupViews has to run first because it assigns indicatorLayout, which addIndicators
        // fills.
        setupViews();
        addIndicators();
    }

    private void setupViews() {
        indicatorLayout = (LinearLayout) findViewById(R.id.indicator_layout);
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.tv_login).setOnClickListener(this);
        ViewPager viewPager = (ViewPager) findViewById(R.id.guide_viewpager);
        GuidePagerAdapter pagerAdapter = new GuidePagerAdapter(getSupportFragmentManager());
        // With three pages, a limit of 3 keeps every guide page alive and none are rebuilt while
        // swiping.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Relies on exactly one dot per page; both the icon array and getCount give 3.
                indicatorLayout.getChildAt(currentPage).setEnabled(false);
                indicatorLayout.getChildAt(position).setEnabled(true);
                currentPage = position;
            }
        });
    }

    private void goToLogin() {
        LoginActivity.start(this);
        // Finishing the guide means Back from login does not return to it.
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                goToLogin();
                break;
            case R.id.tv_login:
                goToLogin();
                break;
        }
    }

    private void addIndicators() {
        List<ImageView> indicatorView = new ArrayList<>();
        // The length of this array sets the number of dots, which has to match getCount.
        int[] indicatorIcons = {R.drawable.indicator_enable, R.drawable.indicator_unenable, R.drawable.indicator_unenable};
        for (int indicatorIcon : indicatorIcons) {
            ImageView imageView = new ImageView(this);
            imageView.setBackgroundResource(indicatorIcon);
            indicatorView.add(imageView);
            View view = new View(this);
            view.setBackgroundResource(R.drawable.indicator_bg);
            // Every dot starts disabled; after the loop only the first is enabled, matching
            // currentPage 0.
            view.setEnabled(false);
            int indicatorWH = (int) getResources().getDimension(R.dimen.guide_indicator_width);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(indicatorWH, indicatorWH);
            // Only the first icon equals indicatorIcons[0], so left margins run 0, m, m across the
            // three dots.
            if (indicatorIcon != indicatorIcons[0]) {
                params.leftMargin = (int) getResources().getDimension(R.dimen.guide_indicator_margin);
            }
            indicatorLayout.addView(view, params);
        }
        indicatorLayout.getChildAt(0).setEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.onPageResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.onPagePause(this);
    }

    /**
     * Builds one GuideFragment per index from 0 to 2 and remembers which one the pager shows.
     */
    private class GuidePagerAdapter extends FragmentPagerAdapter {
        private Fragment currentFragment;

        GuidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return GuideFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The pager calls this with the fragment it shows, and getCurrentFragment returns that
            // fragment.
            currentFragment = (Fragment) object;
            super.setPrimaryItem(container, position, object);
        }

        Fragment getCurrentFragment() {
            return currentFragment;
        }
    }
}
