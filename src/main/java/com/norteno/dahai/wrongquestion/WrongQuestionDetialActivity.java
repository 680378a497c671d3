/*
 * Shows one wrong question in detail, received as an intent extra from start. onCreate sets the
 * layout, reads the extra (finishing when it is absent), and then sets up the toolbar and the
 * views. initViews fills the question view, the mission strip and the update date. Tapping a
 * mission in the strip loads it through the base activity's loadMission.
 */
package com.norteno.dahai.wrongquestion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.norteno.dahai.R;
import com.norteno.dahai.activity.CheckMissionBaseActivity;
import com.norteno.dahai.model.question.MissionLastBean;
import com.norteno.dahai.model.question.QuestionContent;
import com.norteno.dahai.tools.DateUtils;
import com.norteno.dahai.ui.widget.CustomHorScrollView;
import com.norteno.dahai.ui.widget.QuestionView;

import java.util.List;

public class WrongQuestionDetialActivity extends CheckMissionBaseActivity {
    private static final String TAG = WrongQuestionDetialActivity.class.getSimpleName();
    private static final String EXTRA_QUESTION_CONTENT = "extra_key_question_content";
    private QuestionContent content;

    /**
     * readIntent reads this extra back under the same key.
     */
    public static void start(Activity activity, QuestionContent contentResult) {
        Intent intent = new Intent(activity, WrongQuestionDetialActivity.class);
        intent.putExtra(EXTRA_QUESTION_CONTENT, contentResult);
        activity.startActivity(intent);
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_wrong_question_detail);
        // readIntent must come before initViews, which reads content; finish() does not stop
        // onCreate, so the later calls still run.
        readIntent();
        initToolbar();
        initViews();
    }

    private void initToolbar() {
        setTitleText(getString(R.string.wrong_question_detial));
        setUnderLineVisible(false);
        setNavigationIcon(R.drawable.icon_back);
        setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    private void readIntent() {
        Intent intent = getIntent();
        content = (QuestionContent) intent.getSerializableExtra(EXTRA_QUESTION_CONTENT);
        if (content == null) finish();
    }

    private void initViews() {
        // the activity is already finishing when no content was passed
        if (content == null) return;
        QuestionView questionView = findViewById(R.id.questionview);
        CustomHorScrollView missionLayout = findViewById(R.id.mission_layout);
        // Here the whole list from getMissionBeanList goes into a horizontal strip, not only the
        // first entry as in the list row.
        questionView.setData(content.getLog(), content, true, true);

        List<MissionLastBean> missions = content.getMissionBeanList();
        // The strip is hidden when the list is null or empty.
        if (missions != null && !missions.isEmpty()) {
            missionLayout.setVisibility(View.VISIBLE);
            missionLayout.setData(content.getMissionBeanList());
            missionLayout.setOnButtonClickListener(new CustomHorScrollView.ButtonClickListener() {
                @Override
                public void onButtonClick(MissionLastBean data) {
                    loadMission(data);
                }
            });
        } else {
            missionLayout.setVisibility(View.GONE);
        }

        TextView dateText = findViewById(R.id.tv_date);
        dateText.setText(DateUtils.formatDate(content.getUpdatedDate()));
    }


    @Override
    protected String getTagName() {
        return TAG;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
