/*
 * Shows one answered question: its LaTeX title and images, each option colored by whether the
 * learner picked it, the correct answer text and, optionally, the analysis with its images.
 * setData stores the submitted answer and the question content, and render then empties the three
 * containers and rebuilds them. Calling it again for another question therefore does not stack
 * views. An option gets the error or correct color when its index matches any submitted answer,
 * chosen by the answer's judge value. Images go into grids as image views that open on click.
 */
package com.norteno.dahai.ui.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norteno.dahai.R;
import com.norteno.dahai.model.MissionResult;
import com.norteno.dahai.model.question.Option;
import com.norteno.dahai.model.question.Question;
import com.norteno.dahai.model.question.QuestionContent;
import com.norteno.dahai.tools.ImageClickListener;
import com.norteno.dahai.ui.view.LaTexTextView;
import com.norteno.dahai.ui.view.QuestionImageView;

import java.util.List;

public class QuestionView extends LinearLayout {
    private static final String TAG = QuestionView.class.getSimpleName();

    private TextView correctAnswerView;
    private GridLayout questionImagesGrid;
    private LinearLayout optionsLayout;
    private LaTexTextView questionTitleView;

    private LaTexTextView analysisView;
    private View divider;
    private GridLayout analysisImagesGrid;

    private QuestionContent questionContent;
    private MissionResult.SubmitAnswer submitAnswer;
    private Context context;
    private TextView analysisTitleView;

    public QuestionView(Context context) {
        super(context);
        initViews(context);
    }

    public QuestionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public QuestionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;
        // The title and analysis blocks share the same child ids, so each lookup runs inside its
        // own block's root to tell them apart.
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_options_feedback, this, true);
        View questionTitleLayout = view.findViewById(R.id.layout_question_title);
        questionTitleView = (LaTexTextView) questionTitleLayout.findViewById(R.id.tv_question_name);
        questionImagesGrid = (GridLayout) questionTitleLayout.findViewById(R.id.grid_images);
        optionsLayout = (LinearLayout) view.findViewById(R.id.layout_options);
        correctAnswerView = (TextView) view.findViewById(R.id.tv_correct);

        View analysisLayout = view.findViewById(R.id.layout_analysis);
        analysisView = (LaTexTextView) analysisLayout.findViewById(R.id.tv_question_name);
        analysisImagesGrid = (GridLayout) analysisLayout.findViewById(R.id.grid_images);

        divider = view.findViewById(R.id.view_line);
        analysisTitleView = (TextView) view.findViewById(R.id.layout_analysis_title);
    }

    /**
     * Hides the analysis section; the two-argument form shows it.
     */
    public void setData(MissionResult.SubmitAnswer submitAnswer, QuestionContent questionContent,boolean resetAnswer) {
        setData(submitAnswer, questionContent, false, resetAnswer);
    }

    public void setData(MissionResult.SubmitAnswer submitAnswer, QuestionContent questionContent) {
        setData(submitAnswer, questionContent, true, false);
    }

    /**
     * resetAnswer is passed on to render, which does not read it.
     */
    public void setData(MissionResult.SubmitAnswer submitAnswer, QuestionContent questionContent, boolean showAnswer, boolean resetAnswer) {
        this.submitAnswer = submitAnswer;
        this.questionContent = questionContent;

        render(showAnswer,resetAnswer);
    }
    private void render(boolean showAnswer,boolean resetAnswer) {
        // With null content nothing is cleared, so the previous question stays on screen.
        if (questionContent != null) {
            if (questionImagesGrid != null && questionImagesGrid.getChildCount() > 0) {
                questionImagesGrid.removeAllViews();
            }
            if (optionsLayout != null && optionsLayout.getChildCount() > 0) {
                optionsLayout.removeAllViews();
            }
            if (analysisImagesGrid != null && analysisImagesGrid.getChildCount() > 0) {
                analysisImagesGrid.removeAllViews();
            }
            Question question = questionContent.getQuestion();
            if (question != null) {
                String text = question.getText();
                questionTitleView.setLaTexText(text, -1, question.getSubjectName());
                showImages(questionImagesGrid, question.getImages());

                // A judge value of 0 picks the error color and any other value picks the correct
                // color; submitAnswer and its submitted-answer array must be non-null here.
                int optionColor = getResources().getColor(submitAnswer.getJudge() == 0 ? R.color.colorErrorIndicator : R.color.colorCorrectIndicator);
                int color = getResources().getColor(R.color.colorContentText);
                String[] submitAnswers = submitAnswer.getSubmitAnswer();
                List<List<Option>> options = question.getOptions();
                // Only the first Option of each inner list is shown. With submitted answers {B}
                // and judge 0, option B gets the error color and every other option gets the
                // content text color.
                for (int i = 0; i < options.size(); i++) {
                    Option option = options.get(i).get(0);
                    int textColor = color;
                    for (int j = 0; j < submitAnswers.length; j++) {
                        if (option.getIndex().equals(submitAnswers[j])) {
                            textColor = optionColor;
                            break;
                        }
                    }
                    optionsLayout.addView(createOptionView(option, textColor));
                }
                // Each answer's first string is followed by a space, so [[A],[C]] becomes "A C "
                // with a trailing space.
                String answerText = joinText(question.getAnswer());
                correctAnswerView.setText(answerText);
                // The analysis text, divider and title are hidden together; the analysis image
                // grid was already emptied above, so nothing shows there either.
                if (!showAnswer) {
                    analysisView.setVisibility(GONE);
                    divider.setVisibility(GONE);
                    analysisTitleView.setVisibility(GONE);
                } else {
                    // The first analysis element is read without a check, so the analysis list must be
                    // non-empty when showAnswer is true.
                    Option analysisOption = question.getAnalysis().get(0);
                    analysisView.setVisibility(VISIBLE);
                    divider.setVisibility(VISIBLE);
                    analysisTitleView.setVisibility(VISIBLE);
                    analysisView.setHtmlText(analysisOption.getText());
                    analysisView.setTextColor(getResources().getColor(R.color.colorContentText));
                    showImages(analysisImagesGrid, analysisOption.getImages());
                }
            }
        }
    }

    private View createOptionView(Option option, int textColor) {
        // Inflated without a parent, so the option row takes the default layout params of
        // optionsLayout when it is added.
        View view = LayoutInflater.from(context).inflate(R.layout.include_question_option, null, false);
        if (option != null) {
            View resultView = view.findViewById(R.id.img_result);
            // The per-option result marker is always hidden; the text color shows the choice
            // instead.
            resultView.setVisibility(GONE);
            TextView indexView = (TextView) view.findViewById(R.id.tv_index);
            indexView.setText(option.getIndex());
            indexView.setTextColor(textColor);
            LaTexTextView textView = (LaTexTextView) view.findViewById(R.id.tv_option);
            //设置选项文本颜色
            textView.setTextColor(textColor);

            textView.setHtmlText(option.getText());
            // Checks the text the view holds after setHtmlText, not the raw option text.
            textView.setVisibility(TextUtils.isEmpty(textView.getText()) ? GONE : VISIBLE);
            List<String> images = option.getImages();
            GridLayout gridLayout = (GridLayout) view.findViewById(R.id.grid_img_option);
            // The grid is hidden for null or empty lists, and showImages runs only for non-null
            // ones because it converts the list to an array.
            gridLayout.setVisibility(images == null || images.isEmpty() ? GONE : VISIBLE);
            if (images != null) {
                showImages(gridLayout, images);
            }
        }
        return view;
    }

    /**
     * Each image view gets the whole URL array plus its own index, so its click handler can open
     * the full set at that image. The list must be non-null.
     */
    private void showImages(GridLayout gridLayout, List<String> images) {
        String[] urls = images.toArray(new String[images.size()]);
        for (int i = 0; i < urls.length; i++) {
            QuestionImageView imageView = new QuestionImageView(getContext());
            imageView.setOnClickListener(new ImageClickListener(context, urls, i, true));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            gridLayout.addView(imageView);
            imageView.loadImage(urls[i]);
        }
    }

    private String joinText(List<List<String>> list) {
        StringBuilder answerBuilder = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            List<String> item = list.get(i);
            answerBuilder.append(item.get(0)).append(" ");
        }
        return answerBuilder.toString();
    }

    public void refreshQuestion() {
        if (questionTitleView != null) {
            Question question = questionContent.getQuestion();
            if (question != null) {
                question.getText();
                question.getSubjectName();
            }
        }
    }
}
