/*
 * Runs the mission search screen. It shows a search box, a list of past keywords, and a two-column
 * result grid whose header holds the matching categories and whose footer is a fixed view.
 * onCreate builds the views, the recycler, the listeners and the history, in that order. search()
 * records the keyword, swaps the history for the results and calls requestSearch. requestSearch
 * posts the keyword and refills the shared missions list and the category container inside the
 * header. Tapping a mission hands it to loadMission. Tapping a category opens
 * SearchMissionByClassActivity with that category's ids and the keyword.
 */
package com.norteno.dahai.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NavUtils;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.logging.util.Logger;
import com.norteno.dahai.R;
import com.norteno.dahai.adapter.HistoryAdapter;
import com.norteno.dahai.adapter.SearchMissionAdapter;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.httprequest.HttpRequestManager;
import com.norteno.dahai.httprequest.RequestTask;
import com.norteno.dahai.httprequest.callback.HttpResultCallback;
import com.norteno.dahai.model.MissionBean;
import com.norteno.dahai.model.search.ClassPojo;
import com.norteno.dahai.model.search.MissionSearch;
import com.norteno.dahai.tools.KeyboardUtils;
import com.norteno.dahai.tools.SearchHistory;
import com.norteno.dahai.tools.SpanUtils;
import com.norteno.dahai.ui.widget.BaseRecyclerViewAdapter;
import com.norteno.dahai.ui.widget.ClearEditText;
import com.norteno.dahai.ui.widget.MissionRecyclerView;
import com.norteno.dahai.ui.widget.SearchMissionItemDecoration;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

public class SearchActivity extends CheckMissionBaseActivity {


    public static void start(Context context) {
        Intent intent = new Intent(context, SearchActivity.class);
        context.startActivity(intent);
    }

    private static final String TAG = SearchActivity.class.getSimpleName();
    private ClearEditText searchEdit;
    private Button cancelButton;
    private TextView historyLabel;
    private MissionRecyclerView resultRecycler;
    private ListView historyList;

    List<String> historyKeywords;
    private HistoryAdapter historyAdapter;


    private List<MissionBean> missions;
    private SearchMissionAdapter missionAdapter;
    private TextView classLabel;
    private TextView missionLabel;
    private LinearLayout classHeader;
    private int highlightColor;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_mission);

        initViews();
        initRecycler();
        initListeners();
        loadHistory();

    }

    private void initViews() {
        inflateToolbarContent(R.layout.menu_layout_search);
        searchEdit = ((ClearEditText) findViewById(R.id.ed_search_mission));
        searchEdit.requestFocus();
        KeyboardUtils.showKeyboard(searchEdit, this);

        cancelButton = (Button) findViewById(R.id.btn_cancel);

        historyLabel = ((TextView) findViewById(R.id.label_history));
        historyList = ((ListView) findViewById(R.id.list_history));
        resultRecycler = ((MissionRecyclerView) findViewById(R.id.recycler_search));
        resultRecycler.setHasFixedSize(true);
        resultRecycler.setVisibility(View.GONE);
        // The header is inflated with no parent and is handed to the adapter in initRecycler.
        // classLabel and missionLabel live inside it, which is why they are looked up on
        // classHeader rather than on the activity.
        classHeader = ((LinearLayout) getLayoutInflater().inflate(R.layout.layout_mission_class, null));
        classLabel = ((TextView) classHeader.findViewById(R.id.label_class));
        missionLabel = ((TextView) classHeader.findViewById(R.id.label_mission));
    }

    private void initRecycler() {
        // Colour used by showClasses to highlight the keyword inside category names.
        highlightColor = getResources().getColor(R.color.colorAccent);
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Position 0 (the category header) and position missions.size()+1 (the footer)
                // span both columns, and each mission takes one. For example, with 3 missions,
                // positions 1 to 3 are half-width and position 4 is full-width. missions is only
                // assigned further down, but the lookup reads it only during layout.
                return (position == 0 || position == missions.size() + 1) ? 2 : 1;
                // 课程（1）占的列数， 头部分类区域（2）占的列数， 头部脚部（2）占的列数
            }
        });
        resultRecycler.setLayoutManager(layoutManager);
        int spacing = (int) getResources().getDimension(R.dimen.search_mission_item_margin);
        resultRecycler.addItemDecoration(new SearchMissionItemDecoration(2, spacing));
        missions = new ArrayList<>();
        missionAdapter = new SearchMissionAdapter(this, missions);
        missionAdapter.setHeaderView(classHeader);
        View footer = getLayoutInflater().inflate(R.layout.layout_search_mission_footer, null);
        missionAdapter.setFooterView(footer);
        resultRecycler.setAdapter(missionAdapter);
    }

    private void initListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(searchEdit, SearchActivity.this);
                NavUtils.navigateUpFromSameTask(SearchActivity.this);
            }
        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // An empty or blank search action returns true, which consumes it and does not
                // search. A non-empty search falls through to return false, so the editor's
                // default handling still runs.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        String searchText = v.getText().toString().trim();
                        if (!TextUtils.isEmpty(searchText)) {
                            search(searchText);
                        } else {
                            return true;
                        }
                        break;
                }
                return false;
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters inserted, so this branch fires on any edit
                // that only removes text, such as a backspace or the clear action. It shows the
                // history again, hides the grid, and empties both the category views and the
                // missions.
                if (count <= 0) {
                    setHistoryVisible(true);
                    resultRecycler.setVisibility(View.GONE);
                    clearClassViews();
                    missions.clear();
                    missionAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Logger.debug(TAG, "position: " + position);
                // The position is used directly as an index into historyKeywords, the list the
                // history adapter was built on.
                if (historyKeywords != null && !historyKeywords.isEmpty()) {
                    String keyword = historyKeywords.get(position).trim();
                    search(keyword);
                }
            }
        });

        resultRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }
        });

        resultRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });


        missionAdapter.setOnItemClickListener(new BaseRecyclerViewAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Passes the tapped mission to loadMission from the base activity, indexing
                // missions by the position the adapter reports.
                if (missions != null && !missions.isEmpty()) {
                    loadMission(missions.get(position));
                }
            }
        });


        resultRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                Logger.debug(TAG, "classLabel top" + classLabel.getTop());
                Logger.debug(TAG, "missionLabel top" + missionLabel.getTop());
            }

        });

        // Retries with the current, untrimmed box text. This goes straight to requestSearch, so
        // the retry is not added to the history again.
        resultRecycler.setOnStatusViewClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String searchText = searchEdit.getText().toString();
                requestSearch(searchText);
            }
        });

    }

    private void loadHistory() {
        // When the stored history is null or empty, the label and list are hidden, but an adapter
        // is still attached so the later notify calls have a target.
        historyKeywords = SearchHistory.getInstance(this).getHistory();
        if (historyKeywords == null || historyKeywords.isEmpty()) {
            historyLabel.setVisibility(View.GONE);
            historyList.setVisibility(View.GONE);
        }
        historyAdapter = new HistoryAdapter(SearchActivity.this, R.layout.item_history, historyKeywords);
        historyList.setAdapter(historyAdapter);
    }

    private void setHistoryVisible(boolean visible) {
        // Does nothing while the history adapter has no items, so an empty history is never made
        // visible.
        if (historyList == null || historyList.getAdapter().isEmpty()) {
            return;
        }
        historyLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
        historyList.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void search(String text) {
        Logger.debug(TAG, "search: " + text);
        // Blank input is ignored, which covers history entries made only of spaces.
        if (!TextUtils.isEmpty(text.trim())) {
            setHistoryVisible(false);
            resultRecycler.setVisibility(View.VISIBLE);
            // setText reports the whole new text as inserted, so for this non-empty text
            // onTextChanged sees count > 0 and skips its reset branch.
            searchEdit.setText(text);
            searchEdit.clearFocus();
            // The keyword is saved before the request goes out, so it is recorded even when the
            // request fails.
            SearchHistory.getInstance(this).addHistory(text);
            historyAdapter.notifyDataSetChanged();
            KeyboardUtils.hideKeyboard(searchEdit, this);
            requestSearch(text);
        }
    }


    private void requestSearch(String text) {
        // Shows the loading state; the failure callback replaces it with the load-error state.
        resultRecycler.showLoading();
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("search", text);
        HttpRequestManager.post(ApiUrls.URL_MISSION_SEARCH, params, new HttpResultCallback<MissionSearch>() {
            @Override
            public void onHttpResult(RequestTask requestTask, @Nullable MissionSearch missionSearch) {
                if (missionSearch != null) {
                    Logger.debug(TAG, "search result");
                    // The highlight keyword is read from the box when the response arrives, not
                    // taken from the text that was sent.
                    String highlightText = searchEdit.getText().toString();
                    List<MissionBean> missionBeens = missionSearch.getMissions();
                    List<ClassPojo> classes = missionSearch.getClassList();
                    // Old categories and missions are removed before the new ones are added, so
                    // repeated searches replace results rather than append to them.
                    clearClassViews();
                    missions.clear();
                    missions.addAll(missionBeens);
                    resultRecycler.hideStatus();
                    missionAdapter.setHighlightKeyword(highlightText);
                    missionAdapter.notifyDataSetChanged();
                    showClasses(classes);
                    // The no-data view is shown only when both lists are empty. A result that has
                    // categories but no missions still shows the header.
                    if (missionBeens.isEmpty() && classes.isEmpty()) {
                        Logger.debug(TAG, "isEmpty");
                        resultRecycler.setNoDataText("抱歉，暂时还没找到你想要找的课程，换个词试试吧～");
                        boolean show = resultRecycler.showNoData();
                        Logger.debug(TAG, "show: " + show);
                    }

                    // Each header label is hidden when its own list is empty; the category
                    // container follows the category list.
                    missionLabel.setVisibility(missionBeens.isEmpty() ? View.GONE : View.VISIBLE);
                    classLabel.setVisibility(classes.isEmpty() ? View.GONE : View.VISIBLE);
                    classContainer.setVisibility(classes.isEmpty() ? View.GONE : View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Request request, Exception e) {
                resultRecycler.showLoadError();
            }
        });
    }

    /**
     * Set lazily by showClasses from the header and reused afterwards; clearClassViews checks it
     * for null because it has no value until the first result.
     */
    private LinearLayout classContainer;

    private void showClasses(List<ClassPojo> classes) {
        classContainer = ((LinearLayout) classHeader.findViewById(R.id.layout_class));
        for (int i = 0; i < classes.size(); i++) {
            ClassPojo classPojo = classes.get(i);
            // The keyword is captured per item at inflate time, both for highlighting and for the
            // click listener, so a later edit of the box does not change an existing item.
            String highlightText = searchEdit.getText().toString();
            View classItem = getLayoutInflater().inflate(R.layout.item_mission_class, classContainer, false);
            classItem.setOnClickListener(new CategoryClickListener(classPojo.getId(), classPojo.getParentId(), highlightText));
            // Every item except the last gets the background drawable. For example, with 3
            // categories, items 0 and 1 get it and item 2 does not.
            if (i < classes.size() - 1) {
                classItem.setBackgroundResource(R.drawable.bg_item_mission_class);
            }
            TextView className = (TextView) classItem.findViewById(R.id.tv_mission_class);
            className.setText(SpanUtils.highlightText(classPojo.getName(), highlightText, highlightColor));
            classContainer.addView(classItem);
        }
    }

    private void clearClassViews() {
        if (classContainer != null) {
            classContainer.removeAllViews();
        }
    }

    /**
     * Holds the category id, parent id and keyword snapshot for one category row, and forwards
     * them to SearchMissionByClassActivity.start when that row is clicked.
     */
    private class CategoryClickListener implements View.OnClickListener {
        int categoryId;
        int parentCategoryId;
        String keyword;

        CategoryClickListener(int categoryId, int parentCategoryId, String keyword) {
            this.categoryId = categoryId;
            this.parentCategoryId = parentCategoryId;
            this.keyword = keyword;
        }

        @Override
        public void onClick(View v) {
            SearchMissionByClassActivity.start(SearchActivity.this, categoryId, parentCategoryId, keyword);
        }
    }


    @Override
    protected String getTagName() {
        return TAG;
    }
}
