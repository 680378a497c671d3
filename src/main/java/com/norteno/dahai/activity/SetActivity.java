/*
 * Shows the choice questions of a video point as pager pages, one ChoiceQuestionFragment per
 * question, and records each answer. Per-question state lives in QuestionRecord objects keyed by
 * question id. These are taken from a passed SetRecord when it has them, or built fresh. The pager
 * is made scrollable only while the current question's record is completed. The first submit press
 * asks the current fragment to check the answer, and a correct answer moves on by itself.
 * Finishing the last question or pressing back returns the SetRecord as JSON and logs an analytics
 * event.
 */
package com.norteno.dahai.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.logging.util.Logger;
import com.google.gson.GsonBuilder;
import com.norteno.dahai.R;
import com.norteno.dahai.analytics.Analytics;
import com.norteno.dahai.database.UserDbManager;
import com.norteno.dahai.fragment.ChoiceQuestionFragment;
import com.norteno.dahai.model.MissionLog;
import com.norteno.dahai.model.VideoPoint;
import com.norteno.dahai.model.db.UserBean;
import com.norteno.dahai.model.question.Option;
import com.norteno.dahai.model.question.Question;
import com.norteno.dahai.model.question.QuestionContent;
import com.norteno.dahai.model.question.QuestionRecord;
import com.norteno.dahai.model.question.SetRecord;
import com.norteno.dahai.tools.DateUtils;
import com.norteno.dahai.ui.view.SetViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SetActivity extends ToolbarActivity {

    public static final String VIDEO_POINT_EXTRA = "VideoPointExtra";
    public static final String SET_RECORD_EXTRA = "SetRecordExtra";
    public static final String MISSION_ID_EXTRA = "MissionIdExtra";

    private static final String TAG = SetActivity.class.getSimpleName();
    /**
     * Index i in this list is page i of the pager; code reads it by pager position.
     */
    private ArrayList<QuestionContent> questions;
    /**
     * Answers of the question being submitted. Set just before the fragment is asked to check it,
     * so logAnswer can log them.
     */
    private List<List<String>> answers;
    /**
     * Options of the question being submitted. selectedIndexes maps checked positions through this
     * field, so it must be set before the answer callback fires.
     */
    private List<List<Option>> options;
    /**
     * Keyed by question id, not pager position; looked up on every page change and every submit.
     */
    private Map<Integer, QuestionRecord> questionRecords;
    private List<ChoiceQuestionFragment> fragments;
    private SetViewPager viewPager;
    private Button submitButton;

    private SetRecord setRecord;
    /**
     * Start of the current attempt. Reset on each page selection, and logged with the end time in
     * logAnswer.
     */
    private String startTime;
    /**
     * Reused map, cleared before each analytics event.
     */
    private Map<String, String> eventParams = new ArrayMap<>();
    private int setId;
    private int missionId;


    /**
     * SetRecord may be null. Then records are built fresh, but the returned JSON is the null
     * literal.
     */
    public static void start(Context context,
                             VideoPoint videoPoint,
                             SetRecord setRecord,
                             int missionId) {
        Intent starter = new Intent(context, SetActivity.class);
        starter.putExtra(VIDEO_POINT_EXTRA, videoPoint);
        starter.putExtra(SET_RECORD_EXTRA, setRecord);
        starter.putExtra(MISSION_ID_EXTRA, missionId);
        context.startActivity(starter);
    }

    /**
     * Use this form when the caller needs the result. onBackPressed returns the set record under
     * SET_RECORD_EXTRA as a JSON string, not as the Serializable passed in.
     */
    public static void startForResult(Activity act,
                                      VideoPoint videoPoint,
                                      SetRecord setRecord,
                                      int missionId,
                                      int request) {
        Intent starter = new Intent(act, SetActivity.class);
        starter.putExtra(VIDEO_POINT_EXTRA, videoPoint);
        starter.putExtra(SET_RECORD_EXTRA, setRecord);
        starter.putExtra(MISSION_ID_EXTRA, missionId);
        act.startActivityForResult(starter, request);

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);
        // Order matters: views first so the pager exists, data next because the adapter reads
        // fragments, listeners last.
        initViews();
        initData();
        setupPager();
        setListeners();
    }

    private void initViews() {
        setNavigationIcon(R.drawable.icon_back);
        viewPager = (SetViewPager) findViewById(R.id.pager_set);
        submitButton = (Button) findViewById(R.id.btn_submit);
    }

    private void initData() {
        // The first question's attempt is timed from screen creation; later questions reset it in
        // onPageSelected.
        startTime = DateUtils.getCurrentDateTime();
        VideoPoint videoPoint = (VideoPoint) getIntent().getSerializableExtra(VIDEO_POINT_EXTRA);
        setRecord = (SetRecord) getIntent().getSerializableExtra(SET_RECORD_EXTRA);
        missionId = getIntent().getIntExtra(MISSION_ID_EXTRA, 0);
        if (videoPoint != null) {
            setId = videoPoint.getSetId();
            // The cast requires getQuestions to return an ArrayList.
            questions = (ArrayList<QuestionContent>) videoPoint.getQuestions();
            initTitle(videoPoint.getSetName());
        }
        if (setRecord != null) {
            Logger.debug(TAG, new Object[]{"setRecord != null"});
            // Records saved in an earlier visit are reused, so completed questions keep their
            // state.
            questionRecords = setRecord.getQuestionRecords();
        }
        // Covers both cases: no SetRecord, and a SetRecord without records. Fresh records are
        // written back into the SetRecord so answers reach the result.
        if (questionRecords == null) {
            Logger.debug(TAG, new Object[]{"questionRecords == null"});
            questionRecords = createRecords(questions);
            if (setRecord != null) {
                setRecord.setQuestionRecords(questionRecords);
            }
        } else {
            Logger.debug(TAG, new Object[]{"questionRecords != null"});
        }
        fragments = createFragments(this.questions, questionRecords);
    }

    private void initTitle(String setName) {
        if (!TextUtils.isEmpty(setName)) {
            setTitleText(setName);
        }
        setNavigationIcon(R.drawable.icon_back);
    }

    /**
     * Builds one empty record per question that has a body, sized by its option count. For
     * example, three questions with 4, 2 and 5 options give three records keyed by their ids.
     * Bodiless questions get no record, and null input gives an empty map.
     */
    private ArrayMap<Integer, QuestionRecord> createRecords(List<QuestionContent> questions) {
        ArrayMap<Integer, QuestionRecord> recordMap = new ArrayMap<>();
        if (questions == null) {
            Logger.debug(TAG, new Object[]{"questions is null"});
        } else {
            for (QuestionContent questionContent : questions) {
                int questionId = questionContent.getQuestionId();
                Logger.debug(TAG, new Object[]{"questionId: " + questionContent.getQuestionId()});
                if (questionContent.getQuestion() != null) {
                    Logger.debug(TAG, new Object[]{"gradeName: " + questionContent.getQuestion().getGradeName()});
                    QuestionRecord record = new QuestionRecord(questionContent.getQuestion().getOptions().size());
                    recordMap.put(questionId, record);
                }
            }
        }
        return recordMap;
    }

    /**
     * Pages follow the question list order. The loop stops at the first question without a body,
     * so it and every later question get no page. The fragment's last argument is whether the type
     * id equals 1. A null list or records map gives no pages.
     */
    private List<ChoiceQuestionFragment> createFragments(List<QuestionContent> questions, Map<Integer, QuestionRecord> records) {
        List<ChoiceQuestionFragment> fragments = new ArrayList<>();
        if (questions == null || records == null) {
            return fragments;
        }
        for (int i = 0; i < questions.size(); i++) {
            QuestionContent questionContent = questions.get(i);
            Question question = questionContent.getQuestion();
            QuestionRecord record = records.get(questionContent.getQuestionId());
            if (question == null) {
                return fragments;
            }
            fragments.add(ChoiceQuestionFragment.
                    newInstance(questionContent,
                            record,
                            i,
                            question.getTypeId() == 1));
        }
        return fragments;
    }

    private void setupPager() {
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        });
        // The pager's current page right after the adapter is set; the button label and swiping
        // are set up for that question.
        int currentItem = viewPager.getCurrentItem();
        // No questions means no pages, so there is no record to read.
        if (questions==null||questions.isEmpty()){
            return;
        }
        int questionId = questions.get(currentItem).getQuestionId();
        QuestionRecord questionRecord = questionRecords.get(questionId);
        if (questionRecord != null) {
            viewPager.setScrollable(questionRecord.isCompleted());
            submitButton.setText(buttonText(currentItem, questions.size(), questionRecord.isCompleted()));
        }
    }

    /**
     * Marks which options are correct by comparing each option's index with the first string of
     * each answer entry. Example: options A, B, C and answers [[B]] give false, true, false. An
     * empty answers list leaves every entry false. Each option and answer list must hold at least
     * one element.
     */
    private boolean[] computeCheckedStates(List<List<Option>> options, List<List<String>> answers) {
        boolean[] isChecked = new boolean[options.size()];
        for (int i = 0; i < options.size(); i++) {
            String index = options.get(i).get(0).getIndex();
            for (int j = 0; j < answers.size(); j++) {
                if (answers.get(j).get(0).equals(index)) {
                    isChecked[i] = true;
                    break;
                } else {
                    isChecked[i] = false;
                }
            }
        }
        return isChecked;
    }

    private void setListeners() {
        setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Runs on swipes and on advanceToNext. Restores the scroll lock and button label for
            // the newly shown question and restarts its timer.
            @Override
            public void onPageSelected(int position) {
                int questionId = questions.get(position).getQuestionId();
                QuestionRecord questionRecord = questionRecords.get(questionId);
                viewPager.setScrollable(questionRecord.isCompleted());
                startTime = DateUtils.getCurrentDateTime();
                submitButton.setText(buttonText(position, questions.size(), questionRecord.isCompleted()));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Everything is read by the current page: the question, its options and answers,
                // and its record.
                int currentItem = viewPager.getCurrentItem();
                QuestionContent questionContent = questions.get(currentItem);
                int questionId = questionContent.getQuestionId();
                options = questionContent.getQuestion().getOptions();
                List<List<String>> answer = questionContent.getQuestion().getAnswer();

                QuestionRecord questionRecord = questionRecords.get(questionId);
                boolean[] isChecked = computeCheckedStates(options, answer);

                // The correct-option flags are stored on the record before the fragment checks the
                // answer.
                questionRecord.setQuestionId(questionId);
                questionRecord.setOptionStateArray(isChecked);


                ChoiceQuestionFragment fragment = fragments.get(currentItem);
                // A fresh listener on each press, so the callback carries this page's index and
                // record.
                fragment.setAnswerListener(new AnswerListener(currentItem, questionRecord));
                // An answered question, right or wrong, is completed, so a second press moves on
                // instead of resubmitting.
                if (questionRecord.isCompleted()) {
                    advanceToNext();
                } else {
                    // Set before submitAnswer so it is in place when the callback logs it.
                    answers = answer;
                    fragment.submitAnswer();
                }
            }
        });
    }

    /**
     * Receives the fragment's verdict for one question and updates its record, the log, the toast
     * and the button.
     */
    private class AnswerListener implements ChoiceQuestionFragment.OnAnswerListener {
        private QuestionRecord questionRecord;
        private int questionIndex;
        // Delay before moving on after a correct answer; none if the question was already completed.
        private int startDelayMs;

        AnswerListener(int questionIndex, QuestionRecord questionRecord) {
            this.questionIndex = questionIndex;
            this.questionRecord = questionRecord;
            this.startDelayMs = questionRecord.isCompleted() ? 0 : 1200;
        }

        @Override
        public void onAnswered(boolean isCorrect, boolean[] checkedPositions, boolean[] resultArray) {

            // Example: checked false, true, true over options A, B, C logs B and C.
            String[] selectedIndexes = selectedIndexes(checkedPositions);
            int result = isCorrect ? 1 : 0;
            logAnswer(questionRecord.getQuestionId(), selectedIndexes, result);

            // Marked completed even when wrong, so the label turns to next or continue and the
            // next press moves on.
            questionRecord.setCompleted(true);

            Logger.debug(TAG, new Object[]{"--------做题结果："+isCorrect});

            questionRecord.setCorrect(isCorrect);
            Logger.debug(TAG, new Object[]{"********取出结果："+questionRecord.isCorrect()});
            questionRecord.setCheckedPositions(checkedPositions);
            questionRecord.setResultArray(resultArray);

            // Writes back into setRecord so the result serialized in onBackPressed includes this
            // answer. Without a passed SetRecord there is none, and the result carries null.
            if (setRecord != null) {
                setRecord.getQuestionRecords().put(questionRecord.getQuestionId(), questionRecord);
            }

            // Disabled while the toast shows. Re-enabled at once after a wrong answer, or after
            // the delay after a right one.
            submitButton.setEnabled(false);
            showResultToast(isCorrect);

            if (isCorrect) {
                // A correct answer moves on by itself after startDelayMs; a wrong one stays on the
                // page.
                submitButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        submitButton.setEnabled(true);
                        advanceToNext();
                    }
                }, startDelayMs);
            } else {
                submitButton.setEnabled(true);
            }

            // Runs before the delayed advance, so the label already reflects this question's
            // completed state.
            submitButton.setText(buttonText(questionIndex, questions.size(), questionRecord.isCompleted()));
        }
    }

    private String[] extractIndexes(List<List<String>> answers) {
        String[] indexes = new String[answers.size()];
        for (int i = 0; i < answers.size(); i++) {
            indexes[i] = answers.get(i).get(0);
        }
        return indexes;
    }

    /**
     * Collects each checked option's index in position order. Nothing checked gives an empty
     * array, and logAnswer then sets the do-question flag to 0.
     */
    private String[] selectedIndexes(boolean[] checkedPositions) {
        List<String> selectedIndexes = new ArrayList<>();
        for (int i = 0; i < checkedPositions.length; i++) {
            if (checkedPositions[i]) {
                selectedIndexes.add(options.get(i).get(0).getIndex());
            }
        }
        String[] strings = new String[selectedIndexes.size()];
        for (int i = 0; i < selectedIndexes.size(); i++) {
            strings[i] = selectedIndexes.get(i);
        }
        return strings;
    }

    /**
     * Submit while the question is open; next question once it is completed and not last; continue
     * watching once the last is completed. Example: index 2 of 3 completed gives continue
     * watching; index 1 of 3 gives next question.
     */
    private String buttonText(int questionIndex, int count, boolean isCompleted) {
        return !isCompleted ? "提交" : questionIndex < count - 1 ? "下一题" : "继续观看";
    }

    /**
     * On the last page, moving on means leaving through onBackPressed, so the result is set the
     * same way as for a back press.
     */
    private void advanceToNext() {
        int currentItem = viewPager.getCurrentItem();
        if (currentItem == fragments.size() - 1) {
            onBackPressed();
        } else {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        }
    }

    /**
     * Adds one entry per answer to the mission log, then applies it. The entry holds: set id,
     * question id, the question's answers, picked indexes, result 1 or 0, and the attempt's start
     * and end time.
     */
    private void logAnswer(int questionId, String[] selectedIndexes, int resultState) {
        MissionLog missionLog = MissionLog.getInstance(this);

        String endTime = DateUtils.getCurrentDateTime();
        missionLog.addQuestionLog(setId,
                questionId,
                answers,
                selectedIndexes,
                resultState,
                startTime,
                endTime);
        missionLog.setIsDoQuestion(selectedIndexes.length > 0 ? 1 : 0);
        missionLog.apply();
    }

    private void showResultToast(boolean isCorrect) {
        int currentItem = viewPager.getCurrentItem();
        // The last page gets the set-finished wording; other pages say the next question is
        // coming.
        boolean isLast = currentItem == fragments.size() - 1;
        String text = isCorrect ? isLast ? "恭喜你，答对啦！答题结束。" : "恭喜你，答对啦！正在进入下一题。" : "答错了，是不是粗心啦！";
        makeAlertToast(text).show();
    }

    private Toast makeAlertToast(final String text) {
        View view = getLayoutInflater().inflate(R.layout.layout_toast_alert, null);
        TextView tvInfo = (TextView) view.findViewById(R.id.tv_alert);
        tvInfo.setText(text);
        final Toast toast = new Toast(this);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);

        // Cancels the toast after 900 ms, sooner than LENGTH_SHORT would, and before the 1200 ms
        // auto-advance.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                toast.cancel();
            }
        }, 900);
        return toast;
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // Serializes the whole set record, with every updated question record, to a JSON string; a
        // null record becomes the JSON null literal.
        String setIdRecordsJson = new GsonBuilder().enableComplexMapKeySerialization().create().toJson(setRecord);
        intent.putExtra(SET_RECORD_EXTRA, setIdRecordsJson);
        setResult(Activity.RESULT_OK, intent);
        eventParams.clear();
        // Requires a current user here; its uid goes into the event.
        UserBean user = UserDbManager.getInstance(this).getCurrentUser();
        eventParams.put("userID", String.valueOf(user.getUid()));
        eventParams.put("missionID", String.valueOf(missionId));
        eventParams.put("setID", String.valueOf(setId));
        eventParams.put("page", "试题");
        // Fires on every exit, including the automatic one after the last question.
        Analytics.recordEventWithParams(this, "dhother0121", eventParams);
        super.onBackPressed();
    }
}
