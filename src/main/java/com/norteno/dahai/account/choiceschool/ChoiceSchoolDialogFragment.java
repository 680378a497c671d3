/*
 * Bottom dialog that walks the user through up to four tabs, one per level (province, city, county
 * and school), each page a ChoiceTabFragment. titles, keyed by tab position, is the state: its
 * size is the page count the adapter reports. A pick rewrites it so the picked tab shows the
 * chosen name, the next tab shows the prompt string, and deeper tabs are dropped. After a pick in
 * the first three tabs, the pager moves to the next tab and asks that tab's fragment to load
 * choices filtered by the ids picked so far. A pick in the fourth tab goes to the listener and
 * closes the dialog.
 */
package com.norteno.dahai.account.choiceschool;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.logging.util.Logger;
import com.norteno.dahai.R;
import com.norteno.dahai.model.ChoiceItemBean;
import com.norteno.dahai.tools.ScreenUtils;

/**
 * 用来展示省，市，区，学校列表的dialog fragment
 */
public class ChoiceSchoolDialogFragment extends DialogFragment {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private SchoolPagerAdapter adapter;
    private ImageView closeButton;
    /**
     * Receives only the final school pick; without it, a school pick leaves the dialog open.
     */
    private ChoiceSelectCallback listener;
    /**
     * Maps tab position to tab title; positions always run from 0 to size - 1, since entries are
     * added at size and removed from the end.
     */
    private ArrayMap<Integer, String> titles = new ArrayMap<>();

    public static ChoiceSchoolDialogFragment newInstance() {

        Bundle args = new Bundle();
        ChoiceSchoolDialogFragment fragment = new ChoiceSchoolDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.style_dialog);
        // Cleared and re-seeded on each onCreate, so a recreated dialog starts again with one
        // prompt tab.
        titles.clear();
        titles.put(0, getString(R.string.plase_select));
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                window.setGravity(Gravity.BOTTOM);
                double scaleHeight = 0.57;
                // Same sizing as the grade dialog: 57% of the screen height, for example 1094 for
                // a height of 1920.
                int height = (int) (ScreenUtils.getScreenHeight(getActivity()) * scaleHeight);
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = height;
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.choice_school_layout, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        tabLayout = (TabLayout) view.findViewById(R.id.choice_tablayout_layout);
        viewPager = (ViewPager) view.findViewById(R.id.choice_viewpager);
        closeButton = (ImageView) view.findViewById(R.id.ic_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels without telling the listener, so the activity's onCancel is not reached
                // from here.
                getDialog().cancel();
            }
        });

        // Keeps up to four pages beyond the current one alive, so tab fragments and their loaded
        // lists survive moving between tabs.
        viewPager.setOffscreenPageLimit(4);
        adapter = new SchoolPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        ScreenUtils.adjustTabLayout(getActivity(), tabLayout);
        // Because it is set up with the pager, the TabLayout rebuilds its tabs from getPageTitle
        // whenever the adapter reports a change.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition(), true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    public void setListener(ChoiceSelectCallback listener) {
        this.listener = listener;
    }

    private class SchoolPagerAdapter extends FragmentPagerAdapter implements ChoiceTabFragment.OnItemSelectListener {
        /**
         * Maps tab position to the live fragment, so that fillNextTab can reach the page after the
         * one picked.
         */
        private ArrayMap<Integer, ChoiceTabFragment> fragments = new ArrayMap<>();

        public SchoolPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when no fragment exists yet for the
            // position; instantiateItem below tracks the ones it reattaches or restores.
            ChoiceTabFragment fragment = ChoiceTabFragment.newInstance(position);
            fragment.setOnItemSelectListener(this);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super.instantiateItem either returns a fragment the child manager already holds or
            // calls getItem. The listener is set again here so that fragments restored after
            // recreation still report picks.
            ChoiceTabFragment fragment = (ChoiceTabFragment) super.instantiateItem(container, position);
            fragment.setOnItemSelectListener(this);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            if (position < fragments.size()) fragments.remove(position);
        }

        @Override
        public int getCount() {
            // The page count follows titles, which has between 1 and 4 entries.
            return titles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public void onItemSelected(int tabPosition, ChoiceItemBean choiceItem) {
            // Level 0 uses the province name, 1 the city, 2 the county, and any other level the
            // school name.
            int level = choiceItem.getLevel();
            String currentTitle;
            if (level == 0) {
                currentTitle = choiceItem.getProvinceName();
            } else if (level == 1) {
                currentTitle = choiceItem.getCityName();
            } else if (level == 2) {
                currentTitle = choiceItem.getCountyName();
            } else {
                currentTitle = choiceItem.getSchoolName();
            }

            //TODO 这里的判断需要化简，不够直观
            int provinceId = choiceItem.getProvinceId();
            int cityId = choiceItem.getCityId();
            int countyId = choiceItem.getCountyId();
            int size = titles.size();
            // For titles sizes 1 to 4, every tab position falls into one of the branches below;
            // the log line is reached only otherwise.
            if (tabPosition == size - 1) {//选择了最后一个Tab
                titles.put(tabPosition, currentTitle);
                // Only the fourth tab, at position 3, reaches the listener; notifyDataSetChanged
                // still runs after it.
                if (tabPosition < 3) {//选择了不是学校的item
                    titles.put(tabPosition + 1, getString(R.string.plase_select));
                } else {//真正选择了一个学校
                    if (listener != null) {
                        listener.onChoiceItemSelected(choiceItem);
                        getDialog().cancel();
                    }
                }
            } else if (size > 1 && tabPosition == size - 2) {//选择了倒数第二个Tab
                titles.put(tabPosition, currentTitle);
                titles.put(tabPosition + 1, getString(R.string.plase_select));
            } else if (tabPosition == 0 && size == 3) {//当前有3个Tab，选择第一个
                titles.put(tabPosition, currentTitle);
                titles.put(tabPosition + 1, getString(R.string.plase_select));
                titles.remove(size - 1);
            } else if (tabPosition == 0 && size == 4) {//当前有4个Tab，选择第一个
                titles.put(tabPosition, currentTitle);
                titles.put(tabPosition + 1, getString(R.string.plase_select));
                // remove() takes the boxed Integer as a key, so keys 3 and 2 are removed and 2
                // tabs remain.
                titles.remove(size - 1);
                titles.remove(size - 2);
            } else if (tabPosition == 1 && size == 4) {//当前有4个Tab，选择第二个
                titles.put(tabPosition, currentTitle);
                titles.put(tabPosition + 1, getString(R.string.plase_select));
                titles.remove(size - 1);
            } else {
                Logger.e("没有处理我 position: " + tabPosition + "   length:" + size);
            }

            // Makes the pager re-read getCount and the titles, and through it the TabLayout.
            notifyDataSetChanged();

            //显示下一个tab
            if (tabPosition < 3) {
                viewPager.setCurrentItem(tabPosition + 1);
                fillNextTab(tabPosition, level, provinceId, cityId, countyId);
            }
        }

        /**
         * The level, not the position, picks the ids passed on; for example, a city pick (level 1)
         * loads the next tab with province and city ids and zeros. Any other level, or a next page
         * not yet created, loads nothing.
         */
        private void fillNextTab(int position, int level, int provinceId, int cityId, int countyId) {
            ChoiceTabFragment nextFragment = fragments.get(position + 1);
            if (nextFragment != null) {
                switch (level) {
                    case 0:
                        nextFragment.loadChoices(provinceId, 0, 0, 0);
                        break;
                    case 1:
                        nextFragment.loadChoices(provinceId, cityId, 0, 0);
                        break;
                    case 2:
                        nextFragment.loadChoices(provinceId, cityId, countyId, 0);
                        break;
                }
            }
        }

        private void handleTabFragment(String title, ChoiceTabFragment fragment) {
        }

        private void reset() {
        }
    }

}
