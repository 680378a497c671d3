/*
 * Lists the missions of one category that match a keyword, with the keyword as the screen title
 * and as the highlight. start() packs the category id, parent id and keyword into extras. onCreate
 * then builds the recycler view, and initRecycler reads those extras back before setting up the
 * title and the grid. Finally loadMissions posts a single request and fills the missions list the
 * adapter shares. Tapping a mission hands it to loadMission from the base activity.
 */
package com.norteno.dahai.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;

import com.logging.util.Logger;
import com.norteno.dahai.R;
import com.norteno.dahai.adapter.SearchMissionAdapter;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.httprequest.HttpRequestManager;
import com.norteno.dahai.httprequest.RequestTask;
import com.norteno.dahai.httprequest.callback.HttpResultCallback;
import com.norteno.dahai.model.MissionBean;
import com.norteno.dahai.model.search.MissionSearch;
import com.norteno.dahai.ui.widget.BaseRecyclerViewAdapter;
import com.norteno.dahai.ui.widget.MissionItemDecoration;
import com.norteno.dahai.ui.widget.MissionRecyclerView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

public class SearchMissionByClassActivity extends CheckMissionBaseActivity {


    private static final String TAG = SearchMissionByClassActivity.class.getSimpleName();

    /**
     * These three extra keys are written by start and read back in initRecycler, so both sides
     * must keep using the same constants.
     */
    private static final String CAT_ID_EXTRA = "CatIdExtra";
    private static final String PARENT_ID_EXTRA = "ParentIdExtra";
    private static final String KEYWORD_EXTRA = "KeywordExtra";
    private MissionRecyclerView missionRecycler;
    private List<MissionBean> missions;
    private SearchMissionAdapter missionAdapter;
    private int catId;
    private int parentId;
    private String keyword;

    public static void start(Context context, int categoryId, int parentCategoryId, String keyword) {
        Intent intent = new Intent(context, SearchMissionByClassActivity.class);
        intent.putExtra(CAT_ID_EXTRA, categoryId);
        intent.putExtra(PARENT_ID_EXTRA, parentCategoryId);
        intent.putExtra(KEYWORD_EXTRA, keyword);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_mission_by_class);
        initViews();
        initRecycler();
        initListeners();
        loadMissions();
    }

    private void initViews() {
        missionRecycler = ((MissionRecyclerView) findViewById(R.id.recycler_search));
        missionRecycler.setHasFixedSize(true);
    }


    private void initRecycler() {
        // A missing id extra reads as 0, and a missing keyword reads as null; these values are
        // sent to the server as they are.
        catId = getIntent().getIntExtra(CAT_ID_EXTRA, 0);
        parentId = getIntent().getIntExtra(PARENT_ID_EXTRA, 0);
        keyword = getIntent().getStringExtra(KEYWORD_EXTRA);

        setTitleText(keyword);
        setNavigationIcon(R.drawable.icon_back);
        setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        final GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // There is no header here, so missions sit at positions 0 to size-1 and the footer
                // sits at position size, spanning both columns. For example, with 4 missions the
                // footer is at position 4. With no missions, position 0 is the footer and it is
                // full-width.
                return (position == missions.size()) ? 2 : 1;
                // 课程（1）占的列数， 尾部（2）占的列数
            }
        });
        missionRecycler.setLayoutManager(layoutManager);
        int spacing = (int) getResources().getDimension(R.dimen.search_mission_item_margin);
        missionRecycler.addItemDecoration(new MissionItemDecoration(2, spacing));
        missions = new ArrayList<>();
        missionAdapter = new SearchMissionAdapter(this, missions);
        View footer = getLayoutInflater().inflate(R.layout.layout_search_mission_footer, null);
        missionAdapter.setFooterView(footer);
        // The keyword is fixed for this screen, so the highlight is set once, before any data
        // arrives.
        missionAdapter.setHighlightKeyword(keyword);
        missionRecycler.setAdapter(missionAdapter);
    }

    private void initListeners() {
        missionAdapter.setOnItemClickListener(new BaseRecyclerViewAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (missions != null && !missions.isEmpty()) {
                    missions.get(position).getId();
                    missions.get(position).getSubject();
                    // Passes the tapped mission to loadMission, indexing missions by the position
                    // the adapter reports.
                    loadMission(missions.get(position));
                }
            }
        });

    }

    /**
     * Called once from onCreate, so missions is still empty and addAll simply fills it.
     */
    private void loadMissions() {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("cate_id", catId);
        params.put("parent_id", parentId);
        params.put("search", keyword);

        HttpRequestManager.post(ApiUrls.URL_MISSION_SEARCH_BY_CLASS, params, new HttpResultCallback<MissionSearch>() {
            @Override
            public void onHttpResult(RequestTask requestTask, @Nullable MissionSearch missionSearch) {
                if (missionSearch != null) {
                    List<MissionBean> missionBeens = missionSearch.getMissions();
                    // An empty result shows the no-data state and leaves the list untouched.
                    // Otherwise the status view is hidden before the grid is filled.
                    if (missionBeens.isEmpty()) {
                        missionRecycler.showNoData();
                    } else {
                        missionRecycler.hideStatus();
                        missions.addAll(missionBeens);
                        missionAdapter.notifyDataSetChanged();
                        for (MissionBean missionBean : missionBeens) {
                            Logger.debug(TAG, "name: " + missionBean.getName());
                        }
                    }
                }
            }

            @Override
            public void onFailure(Request request, Exception e) {
                missionRecycler.showLoadError();
            }
        });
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
