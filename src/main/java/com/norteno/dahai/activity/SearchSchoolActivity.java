/*
 * Finds a school by keyword and passes the chosen school on to another screen. Searches run on
 * every edit that leaves non-blank text, and also on the keyboard's search action.
 * SchoolListAdapter carries out each search itself: searchSchools gives it a URL and parameters,
 * then calls onStart. Picking a school logs an analytics event. The school type passed to start()
 * then decides whether PersonInfoActivity, MainActivity or neither is opened.
 */
package com.norteno.dahai.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.norteno.dahai.R;
import com.norteno.dahai.analytics.Analytics;
import com.norteno.dahai.database.UserDbManager;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.mine.PersonInfoActivity;
import com.norteno.dahai.model.SchoolBean;
import com.norteno.dahai.tools.KeyboardUtils;
import com.norteno.dahai.ui.widget.BaseRecyclerViewAdapter;
import com.norteno.dahai.ui.widget.BaseRecyclerViewHolder;
import com.norteno.dahai.ui.widget.ClearEditText;
import com.norteno.dahai.ui.widget.MissionRecyclerView;
import com.norteno.dahai.ui.widget.SchoolListAdapter;

import java.util.HashMap;

public class SearchSchoolActivity extends ToolbarActivity {

    /**
     * This value is sent as an extra to the next screen rather than being used as a result request
     * code here.
     */
    public static final int REQUEST_CODE_SEARCH_SCHOOL = 103;
    private int schoolType;

    public static void start(Activity activity, int type) {
        Intent intent = new Intent(activity, SearchSchoolActivity.class);
        // The extra key must match the one read in onCreate; a missing extra reads back as 0.
        intent.putExtra("intent_key_select_school_type", type);
        activity.startActivity(intent);
    }


    private MissionRecyclerView schoolRecycler;
    private SchoolListAdapter schoolAdapter;
    private ClearEditText searchEdit;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_school_layout);

        schoolType = getIntent().getIntExtra("intent_key_select_school_type", 0);

        initSearchBar();

        initRecycler();

    }


    private void initSearchBar() {
        View searchTopView = inflateToolbarContent(R.layout.search_top_layout);
        searchEdit = (ClearEditText) searchTopView.findViewById(R.id.ed_search_school);


        Button cancelButton = searchTopView.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The box is made focusable before requestFocus so that focus, and the keyboard shown
        // next, land on it when the screen opens.
        searchEdit.setFocusable(true);
        searchEdit.setFocusableInTouchMode(true);
        searchEdit.requestFocus();
        KeyboardUtils.showKeyboard(searchEdit, this);

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard(searchEdit);
                    String key = searchEdit.getText().toString().trim();
                    // A blank key shows a toast instead of searching. The method returns false in
                    // every case, so the editor's default action handling still runs.
                    if (key.isEmpty()) {
                        Toast.makeText(SearchSchoolActivity.this, R.string.dont_input_empty_data, Toast.LENGTH_SHORT).show();
                    } else {
                        searchSchools(key);
                    }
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
                // Every edit that leaves non-blank text starts a new search, so typing a word
                // issues one request per keystroke. Deleting down to blank does not search, and
                // the previous results stay on screen.
                String text = s.toString().trim();
                if (!TextUtils.isEmpty(text)) {
                    searchSchools(text);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void initRecycler() {
        schoolRecycler = (MissionRecyclerView) findViewById(R.id.search_recyclerView);
        schoolRecycler.setHasFixedSize(true);
        schoolRecycler.setLayoutManager(new LinearLayoutManager(this));
        schoolRecycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        schoolAdapter = new SchoolListAdapter(R.layout.layout_search_school_item) {

            @Override
            public void convertItem(BaseRecyclerViewHolder holder, SchoolBean item, int position) {
                holder.setText(R.id.tv_school_name, item.getName());
                // City and county are joined with no separator.
                holder.setText(R.id.tv_country, item.getCity() + item.getCounty());
            }
        };
        schoolAdapter.setOnItemClickListener(new BaseRecyclerViewAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                onSchoolSelected(schoolAdapter.getItem(position));
            }
        });
        schoolRecycler.setAdapter(schoolAdapter);
        // Hides the status view so the list starts empty, with no loading or no-data message
        // before the first search.
        schoolRecycler.hideStatus();
    }

    private void onSchoolSelected(SchoolBean item) {
        // The keyboard is hidden before the null check, so it also closes when the tapped position
        // has no item.
        hideKeyboard(searchEdit);
        if (item == null) return;
        final HashMap<String, String> params = new HashMap<>();
        params.put("userID", String.valueOf(UserDbManager.getInstance(this).getCurrentUser().getUid()));
        params.put("schoolID", String.valueOf(item.getId()));
        params.put("select", "搜索");
        Analytics.recordEventWithParams(SearchSchoolActivity.this, "dhvideo0085", params);
        // schoolType chooses the destination. One value opens PersonInfoActivity, another opens
        // MainActivity, and any other value only records the analytics event. Both branches pass
        // the selected school and the same extra code.
        if (770 == schoolType) {
            Intent intent = new Intent(SearchSchoolActivity.this, PersonInfoActivity.class);
            intent.putExtra("school_bean", item);
            intent.putExtra("intent_key_search_school", REQUEST_CODE_SEARCH_SCHOOL);
            startActivity(intent);
        } else if (769 == schoolType) {
            Intent intent = new Intent(SearchSchoolActivity.this, MainActivity.class);
            intent.putExtra("school_bean", item);
            intent.putExtra("intent_key_search_school", REQUEST_CODE_SEARCH_SCHOOL);
            startActivity(intent);
        }
    }

    private void searchSchools(String keyword) {
        // Returns once onDestroy has released and cleared the recycler, so a late text change does
        // not reach a released view.
        if (schoolRecycler == null || schoolAdapter == null) return;
        // The no-data message is formatted with the keyword before the request starts, so an empty
        // result names what was searched.
        schoolRecycler.setNoDataText(String.format(getString(R.string.search_school_no_data), keyword));
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("search", keyword);
        // The adapter is expected to run the request itself: setRequest stores the URL and
        // parameters, and onStart begins loading.
        schoolAdapter.setRequest(ApiUrls.URL_SCHOOL_SEARCH, params);
        schoolAdapter.onStart();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The recycler is released and the field is set to null, which is what the guard in
        // searchSchools checks.
        if (schoolRecycler != null) {
            schoolRecycler.release();
            schoolRecycler = null;
        }
    }

    private boolean hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Returns whether the soft keyboard was actually hidden; every caller ignores the result.
        return imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
