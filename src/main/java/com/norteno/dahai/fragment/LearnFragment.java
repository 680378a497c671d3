/*
 * Hosts the student level screen: a pager with three subject tabs whose pages come from
 * LearnFragmentAdapter, plus a school tip shown only on first launch. The selected school starts
 * from stored preferences. It is replaced when another activity returns one, when located schools
 * arrive through the SchoolListener callbacks, or when a result asks for preferences to be read
 * again. Each change is pushed to the adapter with setSchool. Tabs and pager are linked in both
 * directions, and the tab strip is restyled after its tabs are added. When the view is destroyed,
 * the adapter's fragments are released and the reference is cleared, so later callbacks skip page
 * updates.
 */
package com.norteno.dahai.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.logging.util.Logger;
import com.norteno.dahai.R;
import com.norteno.dahai.activity.MainActivity;
import com.norteno.dahai.activity.SearchSchoolActivity;
import com.norteno.dahai.activity.SelectGradeActivity;
import com.norteno.dahai.activity.SelectSchoolActivity;
import com.norteno.dahai.activity.VideoActivity;
import com.norteno.dahai.adapter.LearnFragmentAdapter;
import com.norteno.dahai.location.SchoolLocator;
import com.norteno.dahai.model.MissionCache;
import com.norteno.dahai.model.SchoolBean;
import com.norteno.dahai.tools.AppPreferences;
import com.norteno.dahai.tools.ScreenUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 学生端关卡主界面
 */
public class LearnFragment extends BaseFragment implements MainActivity.SchoolListener {

    /**
     * Text view inside the inflated school tip. It stays null unless the first-launch tip was
     * inflated, so the location callbacks check it before writing.
     */
    private TextView schoolTipView;
    private LearnFragmentAdapter adapter;
    /**
     * School currently shown. It is loaded from preferences in onCreate and overwritten by
     * activity results or located schools.
     */
    private SchoolBean selectedSchool;
    private ArrayList<SchoolBean> schoolList;

    public static LearnFragment newInstance(String name) {
        Bundle bundle = new Bundle();
        bundle.putString("NAME", name);
        LearnFragment f = new LearnFragment();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The initial school is only stored here. The adapter created in initViews does not
        // receive it; only later changes reach the adapter through setSchool.
        selectedSchool = AppPreferences.getSchoolBean(getActivity());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_learn, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View root) {
        ViewPager learnPager = root.findViewById(R.id.vp_learn);
        final ViewStub schoolTipStub = (ViewStub) root.findViewById(R.id.vs_learn_school_tip);

        TabLayout tabLayout = (TabLayout) root.findViewById(R.id.learn_tab_layout);
        // The tip stub is inflated only on first launch. Otherwise it stays an uninflated stub and
        // schoolTipView remains null.
        if (AppPreferences.isFirstLaunch(getActivity())) {
            setupSchoolTip(schoolTipStub);
        }
        // Keeps up to two pages on each side alive, so with three subject tabs every page stays in
        // memory once it has been created.
        learnPager.setOffscreenPageLimit(2);
        adapter = new LearnFragmentAdapter(getFragmentManager());
        learnPager.setAdapter(adapter);
        // Pager swipes update the selected tab; the tab listener below handles the reverse
        // direction.
        learnPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // English is added already selected, matching the pager's first page. The tab order must
        // match the adapter's page order because tab positions are used as page indexes.
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.english)), true);
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.chinese)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.math)));

        // Must run after the tabs are added, because it restyles the existing child views of the
        // strip.
        styleTabStrip(tabLayout);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                learnPager.setCurrentItem(tab.getPosition(), true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * 把滑动选项卡的左右缝隙去除,使各选项卡等宽
     */
    private void styleTabStrip(TabLayout tabLayout) {
        // Reads TabLayout's private mTabStrip field by reflection. If the field is absent, the
        // stack trace is printed and the tabs keep their default layout.
        Class<?> tabLayoutClass = tabLayout.getClass();
        LinearLayout tabStrip = null;
        Field tabStripField = null;
        try {
            tabStripField = tabLayoutClass.getDeclaredField("mTabStrip");
            tabStripField.setAccessible(true); // 设置可访问后，便可以通过tabStripField.get()强制获取该字段
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        try {
            if (tabStripField != null) {
                tabStrip = (LinearLayout) tabStripField.get(tabLayout);
            }
            if (tabStrip != null) {
                for (int i = 0; i < tabStrip.getChildCount(); i++) {
                    View tabView = tabStrip.getChildAt(i);
                    tabView.setPadding(0, 0, 0, 0);
                    // Zero width with weight 1 gives every tab an equal share of the strip; for
                    // example, three tabs each get a third of the width before margins.
                    LinearLayout.LayoutParams layoutParams =
                            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
                    // setMarginStart and setMarginEnd exist only from API 17, so older devices get
                    // equal widths without the 35dp side margins.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        layoutParams.setMarginStart(ScreenUtils.dp2px(getActivity(), 35.0f));
                        layoutParams.setMarginEnd(ScreenUtils.dp2px(getActivity(), 35.0f));
                    }
                    tabView.setLayoutParams(layoutParams);
                    tabView.invalidate();
                }
            }
        } catch (Exception e) {
            // Any failure while casting or restyling is printed and ignored, leaving the tabs
            // handled before the failure restyled.
            e.printStackTrace();
        }
    }

    private void setupSchoolTip(final ViewStub schoolTipStub) {
        // A ViewStub can be inflated only once. This method is reached only from initViews, on
        // first launch.
        RelativeLayout schoolTipView = (RelativeLayout) schoolTipStub.inflate();
        ImageView closeView = (ImageView) schoolTipView.findViewById(R.id.iv_close);
        this.schoolTipView = (TextView) schoolTipView.findViewById(R.id.tv_school_tip);

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After inflation, the stub's visibility is applied to the inflated tip layout, so
                // this hides the tip.
                schoolTipStub.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // School selection, grade selection, search and request code 4096 all return the chosen
        // school in the school_bean extra. A missing extra leaves the current school unchanged.
        if (requestCode == SelectSchoolActivity.REQUEST_CODE_SELECT_SCHOOL && resultCode == Activity.RESULT_OK) {
            SchoolBean  school = data.getParcelableExtra("school_bean");
            if (school != null) {
                selectedSchool = school;
                if (adapter != null) {
                    adapter.setSchool(selectedSchool);
                }
            }
        } else if (requestCode == SelectGradeActivity.REQUEST_CODE_GRADE && resultCode == Activity.RESULT_OK) {
            SchoolBean  school = data.getParcelableExtra("school_bean");
            if (school != null) {
                selectedSchool = school;
                if (adapter != null) {
                    adapter.setSchool(selectedSchool);
                }
            }
        } else if (requestCode == SearchSchoolActivity.REQUEST_CODE_SEARCH_SCHOOL && resultCode == Activity.RESULT_OK) {
            SchoolBean  school = data.getParcelableExtra("school_bean");
            if (school != null) {
                selectedSchool = school;
                if (adapter != null) {
                    adapter.setSchool(selectedSchool);
                }
            }
        } else if (requestCode == VideoActivity.REQUEST_CODE_VIDEO && resultCode == Activity.RESULT_OK) {
            // A missing level extra defaults to 0. The update is skipped for a negative position
            // or when no current page fragment exists, as after onDestroyView cleared the adapter.
            int missionLevel = data.getIntExtra("MissionLevelExtra", 0);
            MissionCache missionCache = data.getParcelableExtra("MissionCacheExtra");
            Logger.e("level:  " + missionLevel + "position: " + missionCache.getPosition() + " maxposition: " + missionCache.getMaxPosition());
            MapFragment fragment = adapter != null ? adapter.getCurrentFragment() : null;
            if (fragment != null && missionCache.getPosition() >= 0) {
                fragment.updateMissionLevel(missionCache.getPosition(), missionLevel);
            }
        } else if(requestCode == 4096 && resultCode == Activity.RESULT_OK) {
            SchoolBean school = data.getParcelableExtra("school_bean");
            if(school != null) {
                selectedSchool = school;
                if(adapter != null) {
                    adapter.setSchool(selectedSchool);
                }
            }
        }else if(requestCode == 4112 && resultCode == Activity.RESULT_OK) {
            // Request code 4112 carries no school in its intent; the school is read again from
            // preferences instead.
            SchoolBean school = AppPreferences.getSchoolBean(getActivity());
            if(school != null) {
                selectedSchool = school;
                if(adapter != null) {
                    adapter.setSchool(selectedSchool);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Shuts down the shared SchoolLocator instance together with this view.
        SchoolLocator.getInstance(getActivity()).destroy();
        if (adapter != null) {
            adapter.releaseFragments();
            // Nulling the adapter makes later activity results and school callbacks skip page
            // updates until the view is created again.
            adapter = null;
        }
    }

    @Override
    public void onSchoolsLoaded(List<SchoolBean> schools) {
        // The tip text exists only if the first-launch tip was inflated.
        if (schoolTipView != null) {
            schoolTipView.setText(R.string.show_school_tip_string);
        }

        // The first school in the list becomes the selection. A null or empty list keeps the
        // previous school, which is still pushed to the adapter.
        if (schools != null && !schools.isEmpty()) {
            selectedSchool = schools.get(0);
        }
        if (adapter != null) {
            adapter.setSchool(selectedSchool);
        }
    }

    @Override
    public void onSchoolsUnavailable() {
        // A location failure and a missing permission both show the same error text in the tip.
        if (schoolTipView != null) {
            schoolTipView.setText(R.string.locate_error_text);
        }
    }

    @Override
    public void onPermissionFailed() {
        if (schoolTipView != null) {
            schoolTipView.setText(R.string.locate_error_text);
        }
    }
}
