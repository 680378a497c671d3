/*
 * Funnels resume, pause and user-visible-hint changes into a single notifyVisibilityChanged hook
 * that subclasses override. Resume and pause report only while the hint is visible, and hint
 * changes report only while the fragment is resumed. The second argument is true only when a hint
 * change caused the call.
 */
package com.norteno.dahai.fragment;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint()) {
            notifyVisibilityChanged(true, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getUserVisibleHint()) {
            notifyVisibilityChanged(false, false);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isResumed()) {
            notifyVisibilityChanged(isVisibleToUser, true);
        }
    }

    /**
     * Visibility changed.
     */
    public void notifyVisibilityChanged(boolean isVisibleToUser, boolean isVisibilityChanged) {

    }
}
