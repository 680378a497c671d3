/*
 * Inflates course_layout into a fragment. newInstance stores the given name in the arguments under
 * the key NAME, and onCreate adds nothing beyond the base class behaviour.
 */
package com.norteno.dahai.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norteno.dahai.R;

public class CourseFragment extends Fragment {

    /**
     * The name travels in the arguments Bundle, so it survives the fragment being recreated by the
     * system.
     */
    public static CourseFragment newInstance(String name) {
        Bundle args = new Bundle();
        args.putString("NAME", name);
        CourseFragment fragment = new CourseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.course_layout, container, false);
    }
}
