/*
 * Renders one page of a question review. It shows the question text and images, every option
 * coloured by whether the user picked it, the correct answer indices, and the analysis.
 * onCreateView runs loadArguments, bindViews, bindListeners and bindQuestion in that order,
 * because bindQuestion needs both the arguments and the bound views. The root view is registered
 * with a NestedViewPager at this page's position. That pager comes either from setViewPager or
 * from the hosting QuestionFeedbackActivity. newAnswerInstance supplies the answer, question and
 * position; newFeedbackInstance stores only a QuestionFeedback and the position.
 */
package com.norteno.dahai.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.logging.util.Logger;
import com.norteno.dahai.R;
import com.norteno.dahai.activity.QuestionFeedbackActivity;
import com.norteno.dahai.model.MissionResult;
import com.norteno.dahai.model.question.Option;
import com.norteno.dahai.model.question.Question;
import com.norteno.dahai.model.question.QuestionContent;
import com.norteno.dahai.model.question.QuestionFeedback;
import com.norteno.dahai.tools.ImageClickListener;
import com.norteno.dahai.ui.view.LaTexTextView;
import com.norteno.dahai.ui.view.NestedViewPager;
import com.norteno.dahai.ui.view.QuestionImageView;

import java.util.List;

public class FeedbackOptionsFragment extends BaseFragment {

    private static final String TAG = FeedbackOptionsFragment.class.getSimpleName();

    private static final String POSITION_BUNDLE_KEY = "PositionBundle";

    private static final String SUBMIT_ANSWER_BUNDLE_KEY = "SubmitAnswerBundle";

    private static final String QUESTION_CONTENT_BUNDLE_KEY = "QuestionContentBundle";

    private static final String FEEDBACK_BUNDLE_KEY = "FeedbackBundle";

    private NestedViewPager viewPager;

    private LaTexTextView questionNameView;

    private GridLayout questionImagesLayout;

    private LinearLayout optionsLayout;

    private TextView correctTextView;

    private LaTexTextView analysisNameView;

    private GridLayout analysisImagesLayout;

    private QuestionContent questionContent;

    private MissionResult.SubmitAnswer submitAnswer;

    /**
     * Index of this page in the pager, used when registering the view; it is read with 0 as the
     * default.
     */
    private int position;


    /**
     * Both objects travel as Serializable bundle entries. bindQuestion reads submitAnswer whenever
     * questionContent holds a question, so the two are meant to be passed together.
     */
    public static FeedbackOptionsFragment newAnswerInstance(MissionResult.SubmitAnswer submitAnswer,
                                                          QuestionContent questionContent, int position) {
        Bundle args = new Bundle();
        args.putSerializable(SUBMIT_ANSWER_BUNDLE_KEY, submitAnswer);
        args.putSerializable(QUESTION_CONTENT_BUNDLE_KEY, questionContent);
        args.putInt(POSITION_BUNDLE_KEY, position);
        FeedbackOptionsFragment fragment = new FeedbackOptionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static FeedbackOptionsFragment newFeedbackInstance(QuestionFeedback feedback, int position) {
        Bundle args = new Bundle();
        args.putSerializable(FEEDBACK_BUNDLE_KEY, feedback);
        args.putInt(POSITION_BUNDLE_KEY, position);
        FeedbackOptionsFragment fragment = new FeedbackOptionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_options_feedback, container, false);
        loadArguments();
        bindViews(contentView);
        bindListeners();
        bindQuestion();
        return contentView;
    }

    /**
     * Missing serializable entries come back as null. bindQuestion then renders nothing when
     * questionContent is null.
     */
    private void loadArguments() {
        position = getArguments().getInt(POSITION_BUNDLE_KEY, 0);
        submitAnswer = (MissionResult.SubmitAnswer) getArguments().getSerializable(SUBMIT_ANSWER_BUNDLE_KEY);
        questionContent = (QuestionContent) getArguments().getSerializable(QUESTION_CONTENT_BUNDLE_KEY);
    }

    /**
     * A pager set through setViewPager takes precedence. Otherwise the pager is taken from the
     * host activity, provided that is a QuestionFeedbackActivity.
     */
    private void bindViews(View contentView) {
        if (viewPager != null) {
            Logger.debug(TAG, "ViewPager is not null");
            viewPager.setViewForPosition(contentView, position);
        } else {
            if (getActivity() instanceof QuestionFeedbackActivity) {
                viewPager = ((QuestionFeedbackActivity) getActivity()).getViewPager();
            }
            viewPager.setViewForPosition(contentView, position);
        }
        // The title and analysis sections reuse the same child IDs, tv_question_name and
        // grid_images. Each is therefore looked up inside its own container, not from contentView.
        View titleLayout = contentView.findViewById(R.id.layout_question_title);
        questionNameView = (LaTexTextView) titleLayout.findViewById(R.id.tv_question_name);
        questionImagesLayout = (GridLayout) titleLayout.findViewById(R.id.grid_images);

        optionsLayout = (LinearLayout) contentView.findViewById(R.id.layout_options);
        correctTextView = (TextView) contentView.findViewById(R.id.tv_correct);
        View analysisLayout = contentView.findViewById(R.id.layout_analysis);
        analysisNameView = (LaTexTextView) analysisLayout.findViewById(R.id.tv_question_name);
        analysisImagesLayout = (GridLayout) analysisLayout.findViewById(R.id.grid_images);
    }

    private void bindListeners() {

    }

    /**
     * Inflated with a null parent, so the root's XML layout parameters are not applied.
     * optionsLayout's defaults apply when the view is added.
     */
    private View createOptionView(Option option, int optionTextColor) {
        View optionLayout = LayoutInflater.from(this.getActivity()).inflate(R.layout.include_question_option,
                null, false);
        if (option != null) {
            View resultView = optionLayout.findViewById(R.id.img_result);
            // The result marker is hidden; here only the text colour shows which options were
            // chosen.
            resultView.setVisibility(View.GONE);
            TextView optionIndex = (TextView) optionLayout.findViewById(R.id.tv_index);
            optionIndex.setText(option.getIndex());
            optionIndex.setTextColor(optionTextColor);
            LaTexTextView optionTv = (LaTexTextView) optionLayout.findViewById(R.id.tv_option);
            optionTv.setTextColor(optionTextColor);
            optionTv.setHtmlText(option.getText());
            Logger.debug(TAG, "optionTv text: " + option.getText());
            Logger.debug(TAG, "optionTv: " + optionTv.getText());
            // Checks the text after setHtmlText rendered it, not the raw string. An option whose
            // rendered text is empty, e.g. one made only of images, hides its text line.
            optionTv.setVisibility(TextUtils.isEmpty(optionTv.getText()) ? View.GONE : View.VISIBLE);
            List<String> images = option.getImages();
            GridLayout optionImages = (GridLayout) optionLayout.findViewById(R.id.grid_img_option);
            // The grid is hidden for a null or empty list. Only null skips addImages, which adds
            // nothing for an empty list.
            optionImages.setVisibility((images == null || images.isEmpty()) ? View.GONE : View.VISIBLE);
            if (images != null) {
                addImages(optionImages, images);
            }
        }
        return optionLayout;
    }

    /**
     * Example: with judge 0 and submitted {"B"}, option B is drawn in colorErrorIndicator and the
     * others in colorContentText. With any non-zero judge, B would use colorCorrectIndicator
     * instead.
     */
    private void bindQuestion() {
        if (questionContent != null) {
            Question question = questionContent.getQuestion();
            if (question != null) {
                String questionTitle = question.getText();
                questionNameView.setHtmlText(questionTitle);
                addImages(questionImagesLayout, question.getImages());
                int submittedColor = getResources().getColor(submitAnswer.getJudge() == 0
                        ? R.color.colorErrorIndicator : R.color.colorCorrectIndicator);
                int normalStateColor = getResources().getColor(R.color.colorContentText);
                String[] submitAnswers = submitAnswer.getSubmitAnswer();
                List<List<Option>> options = question.getOptions();
                for (int index = 0; index < options.size(); index++) {
                    // Each entry in the options list is itself a list, and only its first Option
                    // is displayed.
                    Option option = options.get(index).get(0);
                    int optionTextColor = normalStateColor;
                    // Compares the option's index with each submitted answer and stops at the
                    // first match, so duplicate submissions change nothing.
                    for (int i = 0; i < submitAnswers.length; i++) {
                        if (option.getIndex().equals(submitAnswers[i])) {
                            optionTextColor = submittedColor;
                            break;
                        }
                    }
                    optionsLayout.addView(createOptionView(option, optionTextColor));
                }
                // The correct answers are shown as the first index of each answer group, separated
                // by spaces.
                String correct = joinAnswer(question.getAnswer());
                correctTextView.setText(correct);

                // Only the first analysis entry is shown, always in the normal content colour.
                Option analysis = question.getAnalysis().get(0);
                analysisNameView.setHtmlText(analysis.getText());
                analysisNameView.setTextColor(getResources().getColor(R.color.colorContentText));
                addImages(analysisImagesLayout, analysis.getImages());
            }
        }
    }

    /**
     * Copies the list to an array so that every image's click listener gets the full set plus its
     * own index i. The viewer can then open at the tapped image.
     */
    private void addImages(GridLayout imagesLayout, List<String> images) {
        String[] questionImages = images.toArray(new String[images.size()]);
        for(int i = 0; i < questionImages.length; i++) {
            QuestionImageView imageView = new QuestionImageView(getContext());
            imageView.setOnClickListener(new ImageClickListener(getActivity(), questionImages, i, true));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imagesLayout.addView(imageView);
            imageView.loadImage(questionImages[i]);
        }
    }

    /**
     * Takes the first string of each inner list and follows each with a space. For example,
     * [["A"],["C"]] gives "A C " with a trailing space, and an empty list gives "".
     */
    private String joinAnswer(List<List<String>> answerIndex) {
        StringBuilder options = new StringBuilder();
        for(int i =0; i < answerIndex.size(); i++) {
            options.append(answerIndex.get(i).get(0)).append(" ");
        }
        return options.toString();
    }

    /**
     * Only takes effect if called before onCreateView; otherwise bindViews falls back to the host
     * activity's pager.
     */
    public void setViewPager(NestedViewPager viewPager) {
        this.viewPager = viewPager;
    }
}
