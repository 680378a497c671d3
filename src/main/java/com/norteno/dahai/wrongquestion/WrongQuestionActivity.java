/*
 * Lists the user's wrong questions page by page, on top of the base history activity's list and
 * filter. initList sets up the list and adapter and ends with loadHistory, which passes the
 * current filter params to the adapter and restarts it. A filter change runs loadHistory again.
 * Results come back through resultListener, which toggles the empty state and the total count, and
 * tapping a row opens the detail screen.
 */
package com.norteno.dahai.wrongquestion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;

import com.norteno.dahai.R;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.model.LogFilter;
import com.norteno.dahai.model.WrongQuestionResult;
import com.norteno.dahai.model.question.MissionLastBean;
import com.norteno.dahai.model.question.QuestionContent;
import com.norteno.dahai.tools.ConstantHelper;
import com.norteno.dahai.ui.view.ColorBackgroundDecoration;
import com.norteno.dahai.ui.widget.BaseRecyclerViewAdapter;
import com.norteno.dahai.ui.widget.CustomHorScrollView;

public class WrongQuestionActivity extends BaseHistoryActivity {

    private WrongQuestionAdapter adapter;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, WrongQuestionActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initList();
    }

    private void initList() {
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new WrongQuestionItemDecoration(this));
        adapter =
                new WrongQuestionAdapter(R.layout.layout_item_wrong_question);
        // Tapping a row opens the detail screen with that item; the mission link under each row
        // loads its mission through loadMission.
        adapter.setOnItemClickListener(new BaseRecyclerViewAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                QuestionContent questionContent = adapter.getItem(position);
                WrongQuestionDetialActivity.start(WrongQuestionActivity.this, questionContent);
            }
        });
        adapter.addStateListener(resultListener);
        ColorBackgroundDecoration decoration = new ColorBackgroundDecoration(recyclerView);
        decoration.setBackgroundColorRes(R.color.account_setting_bg);
        // Must run before loadHistory, because onStart shows loading on this view.
        adapter.setLoadingView(decoration);
        recyclerView.setAdapter(adapter);
        adapter.setOnMissionClickListener(new CustomHorScrollView.ButtonClickListener() {
            @Override
            public void onButtonClick(MissionLastBean data) {
                loadMission(data);
            }
        });
        loadHistory();
    }

    /**
     * Each load rebuilds the params from the current filter, and onStart clears the list and asks
     * for page 1.
     */
    private void loadHistory() {
        adapter.setRequest(ApiUrls.URL_PROFILE_WRONG_QUESTION_LOG, buildFilterParams());
        adapter.onStart();

    }

    @Override
    public void onFilterChanged(LogFilter filterBean) {
        super.onFilterChanged(filterBean);
        loadHistory();
    }

    /**
     * As a field initializer it already exists when onCreate registers it. Failures are ignored.
     * On success, an empty result with the default filter shows the empty state, and any other
     * result hides it and shows the response's total.
     */
    WrongQuestionAdapter.WrongQuestionPageListener<WrongQuestionResult> resultListener =
            new WrongQuestionAdapter.WrongQuestionPageListener<WrongQuestionResult>() {
                @Override
                public void onPageResult(boolean isSuccess, int itemSize, WrongQuestionResult entity) {
                    if (isSuccess) {
                        if (itemSize == 0 && isFilterDefault()) {
                            showEmptyState(true);
                        } else {
                            showEmptyState(false);
                            // Both success paths in the adapter pass the non-null response, so
                            // entity is set here.
                            int resultCount = entity.getTotal();
                            updateResultCount(resultCount);
                        }
                    }
                }

                @Override
                public void onLoadFinished(boolean isSelected, int itemCount) {

                }

                @Override
                public void onFirstPageLoaded(boolean isSelected, int itemCount, boolean animated) {

                }
            };

    @Override
    public ConstantHelper.MissionLogEnum getLogType() {
        return ConstantHelper.MissionLogEnum.LOG_TYPE_WRONG;
    }

    @Override
    protected String getTagName() {
        return MissionHistoryActivity.class.getSimpleName();
    }


    @Override
    public String getHistoryTitle() {
        return getResources().getString(R.string.wrong_log);
    }

    /**
     * Unregisters the listener so the adapter no longer calls into this activity, then releases
     * the list.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.removeStateListener(resultListener);
        }
        if (recyclerView != null) {
            recyclerView.release();
            recyclerView = null;
        }
    }
}
