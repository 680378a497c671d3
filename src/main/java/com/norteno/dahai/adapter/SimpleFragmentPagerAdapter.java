/*
 * Pages through a fixed list of fragments supplied by the caller, one page per entry, kept as
 * given.
 */
package com.norteno.dahai.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {

  private List<Fragment> fragments;

  public SimpleFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
    super(fm);
    this.fragments = fragments;
  }

  @Override
  public Fragment getItem(int position) {
    // Called only when the FragmentManager has no fragment for the position yet.
    return fragments.get(position);
  }

  @Override
  public int getCount() {
    return fragments.size();
  }

}
