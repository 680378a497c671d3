/*
 * Shows one image full screen on a white background, in a ZoomImageView that fills its parent and
 * loads the image from the URL argument through Glide. Tapping the image acts like the back button
 * and plays a fade transition.
 */
package com.norteno.dahai.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.norteno.dahai.R;
import com.norteno.dahai.ui.widget.ZoomImageView;

public class PhotoFragment extends BaseFragment {
    private static final String TAG = PhotoFragment.class.getSimpleName();
    
    private static final String IMAGE_URL_KEY = "ImageUrlBundle";
    
    public static PhotoFragment newInstance(String imageUrl) {
        Bundle bundle = new Bundle();
        bundle.putString(IMAGE_URL_KEY, imageUrl);
        PhotoFragment fragment = new PhotoFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ZoomImageView imageView = new ZoomImageView(getActivity());
        imageView.setBackgroundColor(getResources().getColor(R.color.white));
        // With MATRIX scale type, the image is drawn through the view's image matrix instead of a
        // fixed fit, which leaves scaling to the view.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setLayoutParams(new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT));
        imageView.setOnClickListener(new ZoomImageView.OnTapListener() {
            @Override
            public void onTap(View v) {
                // A tap can arrive after the fragment has left its activity, and then there is
                // nothing to navigate.
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                    getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }
        });
        // A missing key yields an empty string, which is handed to Glide as is.
        String imageUrl = getArguments().getString(IMAGE_URL_KEY, "");
        Glide.with(getActivity()).load(imageUrl).into(imageView);
        return imageView;
    }
}
