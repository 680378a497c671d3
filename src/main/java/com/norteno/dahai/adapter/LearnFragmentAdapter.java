/*
 * Supplies a three-tab ViewPager of MapFragment pages, one per title, each created with the
 * current school. Created pages are also kept as school-change listeners, so setSchool can push a
 * new school to every live page, and setPrimaryItem records which page is shown for
 * getCurrentFragment.
 */
package com.norteno.dahai.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.norteno.dahai.fragment.MapFragment;
import com.norteno.dahai.model.SchoolBean;

import java.util.ArrayList;

public class LearnFragmentAdapter extends FragmentPagerAdapter {

  private OnSchoolChangeListener schoolChangeListener;

  public interface OnSchoolChangeListener {
    void onSchoolChanged(SchoolBean school);
  }

  // 标签标题
  private String tabTitles[] = new String[] { "英语", "语文", "数学" };
  private SchoolBean school = null;
  private ArrayList<OnSchoolChangeListener> fragments;

  public LearnFragmentAdapter(FragmentManager fm) {
    this(fm, null);
  }

  public LearnFragmentAdapter(FragmentManager fm, SchoolBean school) {
    super(fm);
    this.school = school;
    this.fragments = new ArrayList<>();
  }

  /**
   * Null is ignored, so once any page has been created the listener stays set; setSchool uses it
   * only as a gate before notifying the list.
   */
  private void setSchoolChangeListener(OnSchoolChangeListener listener) {
    if (listener != null) {
      this.schoolChangeListener = listener;
    }
  }

  @Override
  public Fragment getItem(int position) {
    // 创建Fragment
    MapFragment mapFragment = MapFragment.newInstance(position, school);
    setSchoolChangeListener(mapFragment);
    fragments.add(position, mapFragment);
    return mapFragment;
  }

  private MapFragment currentFragment;

  @Override
  public void setPrimaryItem(ViewGroup container, int position, Object object) {
    super.setPrimaryItem(container, position, object);
    // The cast holds because getItem only creates MapFragment pages.
    currentFragment = (MapFragment) object;
  }

  public MapFragment getCurrentFragment() {
    return currentFragment;
  }

  @Override
  public int getCount() {
    return tabTitles.length;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    super.destroyItem(container, position, object);
    setSchoolChangeListener(null);
    // Removed by object: after an earlier removal the list index no longer matches the position.
    fragments.remove(object);
  }

  /**
   * 更换答题地图
   */
  public void setSchool(SchoolBean school) {
    // Stored even when null, so pages created later start with it; only a non-null school is
    // pushed to existing pages.
    this.school = school;
    if (this.school != null && schoolChangeListener != null) {
      for (OnSchoolChangeListener changeListener : fragments) {
        changeListener.onSchoolChanged(school);
      }
    }
  }

  public void releaseFragments() {
    if (fragments != null) {
      fragments.clear();
      fragments = null;
    }
  }
}
