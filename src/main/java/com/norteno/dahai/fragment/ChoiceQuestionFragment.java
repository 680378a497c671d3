/*
 * Shows one choice question in a ListView. The question text and images sit in a header row, and
 * the options are supplied by OptionAdapter. onCreateView binds the header, reads the content,
 * prior record, index and single-or-multiple flag from the arguments, then builds the adapter. A
 * finished record is shown read-only. Callers invoke submitAnswer: it reads the checked rows,
 * compares them with the record's correct flags, merges them into the result array, reports
 * through OnAnswerListener and locks the list. The option state, checked and result arrays are
 * shared between readArguments, bindQuestion and submitAnswer.
 */
package com.norteno.dahai.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.logging.util.Logger;
import com.google.gson.Gson;
import com.norteno.dahai.R;
import com.norteno.dahai.adapter.OptionAdapter;
import com.norteno.dahai.model.question.Option;
import com.norteno.dahai.model.question.Question;
import com.norteno.dahai.model.question.QuestionContent;
import com.norteno.dahai.model.question.QuestionRecord;
import com.norteno.dahai.tools.ImageClickListener;
import com.norteno.dahai.ui.view.LaTexTextView;
import com.norteno.dahai.ui.view.QuestionImageView;

import java.util.List;

/**
 * 题目
 */

public class ChoiceQuestionFragment extends BaseFragment {
    private static final String TAG = ChoiceQuestionFragment.class.getSimpleName();
    private static final String QUESTION_KEY = "QuestionBundle";

    private static final String RECORD_KEY = "QuestionResultBundle";
    private static final String INDEX_KEY = "QuestionIndexBundle";
    private static final String SINGLE_CHOICE_KEY = "IsSingleChoice";

    /**
     * These keys are for saved instance state and are kept separate from the argument keys above.
     */
    private static final String STATE_KEY = "QuestionState";
    private static final String RECORD_STATE_KEY = "QuestionRecordState";
    private LaTexTextView questionText;
    private GridLayout imageGrid;
    private ListView optionList;
    private OptionAdapter optionAdapter;
    private QuestionContent content;

    private QuestionRecord questionRecord;
    /**
     * This index is zero-based; the question is numbered as index + 1 when displayed.
     */
    private int questionIndex;

    // 选项状态 0: 正确选项, -1: 其他
    private int[] optionStates;
    // 选中的项
    private boolean[] checkedPositions;

    // 这道题统计后的结果数组
    private boolean[] resultArray;

    /**
     * If no listener is set, submitAnswer still updates the options but reports the outcome to no
     * one.
     */
    private OnAnswerListener answerListener;

    /**
     * The record may be null, in which case readArguments builds a fresh one sized to the number
     * of options.
     */
    public static ChoiceQuestionFragment newInstance(QuestionContent content,
            QuestionRecord record, int index, boolean isSingleChoice) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(QUESTION_KEY, content);
        bundle.putSerializable(RECORD_KEY, record);
        bundle.putInt(INDEX_KEY, index);
        bundle.putBoolean(SINGLE_CHOICE_KEY, isSingleChoice);

        ChoiceQuestionFragment fragment = new ChoiceQuestionFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the content and the record are saved; the option state, checked and result arrays
        // are not.
        outState.putSerializable(STATE_KEY, content);
        outState.putSerializable(RECORD_STATE_KEY, questionRecord);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        // This runs after onCreateView, so the views were already bound from the arguments. The
        // restored values affect only later calls, such as the next save.
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            content = (QuestionContent) savedInstanceState.getSerializable(STATE_KEY);
            questionRecord = (QuestionRecord) savedInstanceState.getSerializable(RECORD_STATE_KEY);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choice_question, container, false);
        bindTitleView(view);
        // The order matters. readArguments sets the choice mode on optionList, which bindTitleView
        // looks up, and bindQuestion needs content and the arrays that readArguments fills.
        readArguments();
        bindQuestion();
        return view;
    }

    /**
     * Because the title is added as a header, list position 0 is the title and option i sits at
     * position i + 1.
     */
    private void bindTitleView(View view) {
        // 添加title到listview中
        View titleView = LayoutInflater.from(getContext())
                .inflate(R.layout.layout_question_title, null, false);
        questionText = (LaTexTextView) titleView.findViewById(R.id.tv_question_name);
        imageGrid = (GridLayout) titleView.findViewById(R.id.grid_images);
        optionList = (ListView) view.findViewById(R.id.list_option);
        optionList.addHeaderView(titleView);
    }

    /**
     * The toast uses a custom layout centered on screen, replacing the default toast view.
     */
    private Toast createAlertToast(String alertText) {
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.layout_toast_alert, null);
        TextView alert = (TextView) layout.findViewById(R.id.tv_alert);
        alert.setText(alertText);
        Toast toast = new Toast(getActivity());
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.setGravity(Gravity.CENTER, 0, 0);
        return toast;
    }

    private void readArguments() {
        content = (QuestionContent) getArguments().getSerializable(QUESTION_KEY);

        questionRecord = (QuestionRecord) getArguments().getSerializable(RECORD_KEY);
        questionIndex = getArguments().getInt(INDEX_KEY, 0);

        if (questionRecord == null) {
            questionRecord = new QuestionRecord(content.getQuestion().getOptions().size());
        }

        Logger.debug(TAG, "result json: " + new Gson().toJson(questionRecord));

        optionStates = buildOptionStates(questionRecord.isCompleted(),
                questionRecord.getOptionStateArray());
        checkedPositions = questionRecord.getCheckedPositions();
        resultArray = questionRecord.getResultArray();
        // When the flag is missing, single choice is used. bindQuestion may later replace the mode
        // with none.
        boolean isSingleChoice = getArguments().getBoolean(SINGLE_CHOICE_KEY, true);
        optionList.setChoiceMode(isSingleChoice ? ListView.CHOICE_MODE_SINGLE : ListView
                .CHOICE_MODE_MULTIPLE);
    }

    /**
     * 做过的答案数组改为选项状态数组
     */
    private int[] buildOptionStates(boolean isCompleted, boolean[] result) {
        // For a completed record with flags {true, false}, this gives {0, -1}. For an unfinished
        // record, every state is -1 regardless of the flags.
        int[] states = new int[result.length];
        for (int i = 0; i < result.length; i++) {
            if (isCompleted) {
                states[i] = result[i] ? 0 : -1;
            } else {
                states[i] = -1;
            }
        }
        return states;
    }

    private void bindQuestion() {
        Question question = content.getQuestion();

        if (question != null) {
            Logger.debug(TAG, "question name: " + question.getContent());
            // 题干
            questionText.setLaTexText(question.getText(), questionIndex + 1);
            questionText.setVisibility(TextUtils.isEmpty(question.getText()) ? View.GONE :
                    View.VISIBLE);
            // 图片
            List<String> images = question.getImages();
            imageGrid.setVisibility(images == null || images.isEmpty() ? View.GONE : View.VISIBLE);
            showImages(images);

            // 选项
            List<List<Option>> options = question.getOptions();
            // An empty result array from the record is replaced with an all-false array, one entry
            // per option group.
            if (resultArray.length <= 0) {
                resultArray = new boolean[options.size()];
            }

            Logger.debug(TAG, "----------------做过的答案---------------");
            Logger.debug(TAG, "isCompleted: " + questionRecord.isCompleted() + ", " +
                    "isCorrect: " + questionRecord.isCorrect());
            optionAdapter = new OptionAdapter(getContext(), R.layout.item_option, options,
                    optionStates, resultArray, questionRecord.isCompleted(), questionRecord
                    .isCorrect());
            optionList.setAdapter(optionAdapter);

            // A completed record disables selection. Otherwise the single or multiple mode chosen
            // in readArguments stays.
            int oldChoiceMode = optionList.getChoiceMode();
            optionList.setChoiceMode(questionRecord.isCompleted() ? ListView.CHOICE_MODE_NONE :
                    oldChoiceMode);
        }
    }

    /**
     * Each image view receives the full URL array plus its own position, so a tap can open the
     * image in the context of all images. Images are appended to the grid in list order.
     */
    private void showImages(List<String> imageList) {
        if (imageList == null) return;
        String[] urls = imageList.toArray(new String[imageList.size()]);
        for (int i = 0; i < urls.length; i++) {
            QuestionImageView imageView = new QuestionImageView(getContext());
            imageView.setOnClickListener(new ImageClickListener(getActivity(), urls, i, false));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageGrid.addView(imageView);
            imageView.loadImage(urls[i]);
        }
    }

    private boolean[] collectCheckedState() {
        // The array has one entry per adapter row. The header is not counted here.
        boolean[] result = new boolean[optionAdapter.getCount()];
        for (int i = 0; i < optionAdapter.getCount(); i++) {
            // +1 跳过标题头部
            Logger.debug(TAG, i + " checked: " + optionList.isItemChecked(i + 1));
            result[i] = optionList.isItemChecked(i + 1);
        }
        return result;
    }

    public void submitAnswer() {
        // These flags serve as the correct-answer marks: true means the option is correct.
        boolean[] rightResults = questionRecord.getOptionStateArray();
        // 获取选中状态
        checkedPositions = collectCheckedState();

        boolean isSelected = hasAnyChecked(checkedPositions);
        Logger.debug(TAG, "isSelected: " + isSelected);
        // 是否选中答案
        if (!isSelected && !questionRecord.isCompleted()) {
            // 没有选中状态 并且 没有做过
            createAlertToast("请选择答案").show();
        } else {
            // 一个正确答案个数 一个选择状态的个数
            int correctCount = 0;
            int checkedCount = 0;
            // For example, correct {T, F, T} and checked {T, F, F} give correctCount 2 and
            // checkedCount 1, so the counts differ.
            // checkedPositions must be at least as long as rightResults.
            for (int i = 0; i < rightResults.length; i++) {
                if (rightResults[i]) {
                    correctCount++;
                    // 正确的
                    optionStates[i] = 0;
                }
                if (checkedPositions[i]) checkedCount++;
            }
            // resultArray is overwritten in place with the current picks unless the picks match
            // the correct set exactly.
            resultArray = mergeResults(correctCount != checkedCount, rightResults, resultArray, checkedPositions);
            boolean isCorrect = isAnswerCorrect(rightResults, checkedPositions);
            Logger.debug(TAG, "做题后的回调 是否做对: " + isCorrect);
            if (answerListener != null) {
                answerListener.onAnswered(isCorrect, checkedPositions, resultArray);
            }
            // The adapter becomes read-only only after a correct answer, but the choice mode is
            // set to none in every case, so no further selection is possible.
            optionAdapter.setReadOnly(isCorrect);
            optionAdapter.notifyDataSetChanged();
            optionList.setChoiceMode(ListView.CHOICE_MODE_NONE);
        }
    }

    /**
     * Returns false for an empty array.
     */
    private boolean hasAnyChecked(boolean[] checkedItems) {
        boolean result = false;
        for (boolean item : checkedItems) {
            if (item) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * 合并结果
     */
    private boolean[] mergeResults(boolean isDiffer, boolean[] rightAnswer,
            boolean[] oldResults, boolean[] newResults) {
        // Equal counts with no wrong pick mean the checked set is exactly the correct set, so the
        // old results are kept. For correct {T, F, T} and checked {T, T, F}, the counts are 2 and
        // 2, but index 1 is a wrong pick, so the picks are copied. oldResults must be at least as
        // long as newResults.
        if (isDiffer) {
            System.arraycopy(newResults, 0, oldResults, 0, newResults.length);
        } else {
            for (int i = 0; i < rightAnswer.length; i++) {
                if (!rightAnswer[i] && newResults[i]) {
                    // 选中了不正确的选项
                    System.arraycopy(newResults, 0, oldResults, 0, newResults.length);
                }
            }
        }
        return oldResults;
    }

    /**
     * Returns false when rightResults is empty. Otherwise it returns true only if every position
     * matches. For example, {T, F} against {T, F} gives true, while {T, F} against {T, T} gives
     * false at index 1.
     */
    private boolean isAnswerCorrect(boolean[] rightResults, boolean[] checkedList) {
        boolean result = false;
        for (int i = 0; i < rightResults.length; i++) {
            Logger.debug(TAG, "result: " + rightResults[i] + ", checked: " + checkedList[i]);
            if (rightResults[i] != checkedList[i]) {
                result = false;
                break;
            }
            result = true;
        }
        return result;
    }

    // 暴露回调 获取做题结果
    public interface OnAnswerListener {
        /**
         * resultChecked receives the checked positions, and resultCorrect receives the merged
         * result array from submitAnswer.
         */
        void onAnswered(boolean correct, boolean[] resultChecked, boolean[] resultCorrect);
    }

    public void setAnswerListener(OnAnswerListener listener) {
        this.answerListener = listener;
    }
}
