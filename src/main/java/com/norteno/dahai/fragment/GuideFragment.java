/*
 * Shows one page of an intro guide: a looping Lottie animation over a caption with highlighted
 * words. The guideType passed to newInstance selects the animation JSON, its image asset folder
 * and the caption text. Types 0, 1 and every other value each get their own set. The animation
 * plays only while the page is visible, driven by notifyVisibilityChanged from BaseFragment.
 */
package com.norteno.dahai.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.norteno.dahai.R;

public class GuideFragment extends BaseFragment{

    private int guideType = 0;

    private LottieAnimationView animationView;

    public static GuideFragment newInstance(int guideType) {
        Bundle args = new Bundle();
        args.putInt("key_guide_type", guideType);

        GuideFragment fragment = new GuideFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getInt returns 0 when the key is absent, which selects the first guide.
        guideType = this.getArguments().getInt("key_guide_type");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.guide_child_layout, container, false);
        this.initView(view);
        return view;
    }

    private void initView(View view) {
        animationView = (LottieAnimationView) view.findViewById(R.id.animation_view);
        animationView.loop(true);
        TextView contentView = (TextView) view.findViewById(R.id.tv_content);
        // Span offsets are built from the lengths of the very literals that are joined into
        // content, so the highlights stay aligned if a piece changes.
        if (guideType == 0) {
            animationView.setAnimation("lanch_data.json", LottieAnimationView.CacheStrategy.Weak);
            animationView.setImageAssetsFolder("images/");

            int textStart = 0;
            int firstPieceLength = "全部通关上".length();

            int highlightStart = textStart + firstPieceLength;
            // Here the first piece has 5 chars and the next 3, so the highlight spans 5 to 8 (end
            // exclusive), including the newline. Adding 5 more gives the second span, 13 to 15.
            int highlightEnd = highlightStart + "本科\n".length();

            int secondHighlightStart = highlightEnd + "全部满级上".length();
            int secondHighlightEnd = secondHighlightStart + "重点".length();


            String content = "全部通关上" + "本科\n" + "全部满级上" + "重点";
            SpannableString spannableString = new SpannableString(content);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FFD800")), highlightStart, highlightEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FFD800")), secondHighlightStart, secondHighlightEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            contentView.setText(spannableString);
        } else if (guideType == 1) {
            animationView.setAnimation("lanch1_data.json", LottieAnimationView.CacheStrategy.Weak);
            animationView.setImageAssetsFolder("images01/");

            int textStart = 0;
            // This piece counts 8 chars including spaces and the newline, so the highlight spans 8
            // to 12.
            int firstPieceLength = "视频 + 习题\n".length();

            int highlightStart = textStart + firstPieceLength;
            int highlightEnd = highlightStart + "15分钟".length();
            String content = "视频 + 习题\n" +  "15分钟" + "搞定一个考点";
            SpannableString spannableString = new SpannableString(content);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FFD800")), highlightStart, highlightEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            contentView.setText(spannableString);

        } else {
            animationView.setAnimation("lanch2_data.json", LottieAnimationView.CacheStrategy.Weak);
            animationView.setImageAssetsFolder("images02/");

            int textStart = 0;
            int firstPieceLength = "当天问题当天补\n".length();

            int highlightStart = textStart + firstPieceLength;
            // The 8-char first line puts the highlight at 8 to 12.
            int highlightEnd = highlightStart + "战胜拖延".length();
            String content = "当天问题当天补\n" +  "战胜拖延"+ "小怪兽";
            SpannableString spannableString = new SpannableString(content);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FFD800")), highlightStart, highlightEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            contentView.setText(spannableString);
        }
    }

    @Override
    public void notifyVisibilityChanged(boolean isVisibleToUser, boolean isVisibilityChanged) {
        super.notifyVisibilityChanged(isVisibleToUser, isVisibilityChanged);
        if (isVisibleToUser) {
            animationView.playAnimation();
            animationView.setVisibility(View.VISIBLE);
        } else {
            animationView.setVisibility(View.GONE);
            animationView.cancelAnimation();
        }
    }
}
