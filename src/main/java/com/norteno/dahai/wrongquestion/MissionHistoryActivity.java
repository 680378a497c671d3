/*
 * Shows the mission log as a two-column paged grid and reloads it whenever the filter changes.
 * onCreate lets the base activity run first, then initList sets up the inherited recyclerView,
 * creates the MissionHistoryAdapter, registers the page listener and makes the first request.
 * loadHistory points the adapter at the mission-log endpoint with the current filter params and
 * starts it, and onFilterChanged repeats this after the base class has seen the new filter.
 * onDestroy detaches the listener and releases the list.
 */
package com.norteno.dahai.wrongquestion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;

import com.norteno.dahai.R;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.model.HistoryBean;
import com.norteno.dahai.model.LogFilter;
import com.norteno.dahai.model.MissionHistoryBean;
import com.norteno.dahai.tools.ConstantHelper;
import com.norteno.dahai.ui.view.ColorBackgroundDecoration;
import com.norteno.dahai.ui.widget.BaseRecyclerViewAdapter;
import com.norteno.dahai.ui.widget.MissionItemDecoration;

/**
 * 任务历史纪录
 */
public class MissionHistoryActivity extends BaseHistoryActivity {
    /**
     * 启动任务历史
     */
    public static void launch(Activity activity) {
        // Carries no extras; the log type comes from getLogType instead.
        Intent intent = new Intent(activity, MissionHistoryActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Created in initList; onDestroy checks it for null.
     */
    private MissionHistoryAdapter adapter;

    /**
     * The empty state shows only for an empty first page under the default filter.
     * Any other successful page hides it and shows the bean's total. Failures change nothing here.
     */
    MissionHistoryAdapter.MissionPageListener<MissionHistoryBean> listener = new MissionHistoryAdapter.MissionPageListener<MissionHistoryBean>() {
        @Override
        public void onPageResult(boolean success, int itemSize, MissionHistoryBean bean) {
            if (success) {
                // Because isFilterDefault is checked, an empty result under a chosen filter hides
                // the empty state and shows the total instead.
                if (itemSize == 0 && isFilterDefault()) {
                    showEmptyState(true);
                } else {
                    showEmptyState(false);
                    int total = bean.getTotal();
                    updateResultCount(total);
                }
            }
        }

        @Override
        public void onLoadFinished(boolean success, int page) {
        }

        @Override
        public void onFirstPageLoaded(boolean success, int page, boolean isOnlyCount) {
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initList();
    }

    private void initList() {
        recyclerView.setHasFixedSize(true);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // the loading footer spans both columns
                if (adapter.getItemViewType(position) == 4097) {
                    return 2;
                }
                return 1;
            }
        });
        int marginWidth = (int) getResources().getDimension(R.dimen.recyclerview_margin_left);
        recyclerView.setPadding(marginWidth, 0, marginWidth, 0);
        recyclerView.setLayoutManager(layoutManager);
        int divider = (int) getResources().getDimension(R.dimen.mission_item_margin);
        // The 2 matches the grid's span count.
        recyclerView.addItemDecoration(new MissionItemDecoration(2, divider));
        adapter = new MissionHistoryAdapter(this, R.layout.mission_history_item_layout);
        adapter.setOnItemClickListener(new BaseRecyclerViewAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The clicked position goes straight to getItem, and the returned bean is passed
                // to the inherited loadMission.
                HistoryBean history = adapter.getItem(position);
                loadMission(history);
            }
        });
        // Added here and removed in onDestroy; it receives every page result.
        adapter.addStateListener(this.listener);
        ColorBackgroundDecoration decoration = new ColorBackgroundDecoration(recyclerView);
        decoration.setBackgroundColorRes(R.color.mine_bg_color);
        adapter.setLoadingView(decoration);
        recyclerView.setAdapter(adapter);
        // The first load uses whatever filter the base class holds at this point.
        loadHistory();
    }

    //按筛选条件加载
    private void loadHistory() {
        // Params are rebuilt on every call, so each reload reflects the current filter; setRequest
        // comes before onStart so the new request is in place when loading starts.
        adapter.setRequest(ApiUrls.URL_PROFILE_MISSION_LOG, buildFilterParams());
        adapter.onStart();
    }

    @Override
    public void onFilterChanged(LogFilter filter) {
        // super runs first, so whatever the base class does with the new filter happens before
        // buildFilterParams is called for the reload.
        super.onFilterChanged(filter);
        loadHistory();
    }

    @Override
    public String getHistoryTitle() {
        return this.getResources().getString(R.string.mission_history);
    }

    @Override
    public ConstantHelper.MissionLogEnum getLogType() {
        return ConstantHelper.MissionLogEnum.LOG_TYPE_MISSION;
    }

    @Override
    protected String getTagName() {
        return MissionHistoryActivity.class.getSimpleName();
    }

    @Override
    protected void onDestroy() {
        // Undoes the addStateListener from initList, then releases the list and clears the field.
        super.onDestroy();
        if (adapter != null) {
            adapter.removeStateListener(listener);
        }

        if (recyclerView != null) {
            recyclerView.release();
            recyclerView = null;
        }
    }
}
