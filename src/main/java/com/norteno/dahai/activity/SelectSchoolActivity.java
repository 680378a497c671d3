/*
 * Lets the user pick a school from a location-based list or a server-recommended list, or open a
 * search screen. A pick records an analytics event with its source and returns the school with
 * RESULT_OK under "school_bean". The location list comes from the intent when a list was passed
 * in. Otherwise a cached list is shown at once and a location permission request follows; on
 * success the SchoolLocator result refreshes the list and is cached. Closing returns a result
 * unless the school passed in is still the one selected. The shared locator is destroyed in
 * onDestroy.
 */
package com.norteno.dahai.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.logging.util.Logger;
import com.norteno.dahai.R;
import com.norteno.dahai.analytics.Analytics;
import com.norteno.dahai.database.UserDbManager;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.location.SchoolLocator;
import com.norteno.dahai.model.SchoolBean;
import com.norteno.dahai.model.SchoolListBean;
import com.norteno.dahai.tools.AppPreferences;
import com.norteno.dahai.ui.widget.SimpleAdapter;
import com.norteno.dahai.ui.widget.SimpleHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

/**
 * PermissionsDispatcher routes the outcome of the location permission request to the annotated
 * methods below, which is why those methods are not private.
 */
@RuntimePermissions
public class SelectSchoolActivity extends ToolbarActivity
{
    public static final int REQUEST_CODE_SELECT_SCHOOL = 100;

    /**
     * Starts this screen for a result with request code 100 and a slide-in animation. schoolList
     * may be null, which makes the screen locate schools itself.
     */
    public static void start(Activity activity, int schoolType, SchoolBean selectSchool, ArrayList<SchoolBean> schoolList)
    {
        ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeCustomAnimation(
                activity, R.anim.slide_bottom_in, R.anim.anim_no);
        Intent intent = new Intent(activity, SelectSchoolActivity.class);
        intent.putParcelableArrayListExtra("school_list", schoolList);
        intent.putExtra("school_bean", selectSchool);
        intent.putExtra("intent_key_select_school_type", schoolType);
        ActivityCompat.startActivityForResult(activity, intent, REQUEST_CODE_SELECT_SCHOOL, optionsCompat.toBundle());
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_school_layout);
        readIntent();
        initViews();
        loadSchools();
    }

    private void readIntent()
    {
        Intent intent = getIntent();
        originalSchool = intent.getParcelableExtra("school_bean");
        // selectedSchool starts as the school passed in, so exitPage can tell whether the user
        // picked a different one.
        selectedSchool = originalSchool;
        // A null list here is what makes loadSchools fall back to the cache and location.
        schoolList = intent.getParcelableArrayListExtra("school_list");
        // The select type defaults to 0 and is only passed on to the search screen.
        selectType = intent.getIntExtra("intent_key_select_school_type", 0);
    }

    private void initViews()
    {
        // The title shows the current school's name, or a generic prompt when none was passed in.
        setTitleText(selectedSchool != null ? selectedSchool.getName() : getString(R.string.select_school));
        setNavigationIcon(R.drawable.icon_close);
        setNavigationClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                exitPage();
            }
        });
        findViewById(R.id.fl_search_layout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SearchSchoolActivity.start(SelectSchoolActivity.this, selectType);
            }
        });

        RecyclerView locateList = (RecyclerView) findViewById(R.id.rv_location_layout);
        locateList.setLayoutManager(new LinearLayoutManager(this));
        locateList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        locateList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        locateList.setHasFixedSize(true);
        locateList.setItemAnimator(new DefaultItemAnimator());
        // schoolAdapter is stored with a raw type, which is why its click handler casts getItem to
        // SchoolBean.
        schoolAdapter = new SimpleAdapter<SchoolBean>(this, R.layout.locate_school_item_layout)
        {
            @Override
            public void onBindItem(SimpleHolder viewHolder, SchoolBean item)
            {
                viewHolder.setText(R.id.tv_school_name, item.getName());
            }
        };
        locateList.setAdapter(schoolAdapter);
        schoolAdapter.setItemClickListener(new SimpleAdapter.ItemClickListener()
        {
            @Override
            public void onItemClick(int position)
            {
                // The location-list pick is tagged "定位推荐" in the event, and the recommended-list
                // pick is tagged "热门推荐", so the two sources can be told apart.
                selectedSchool = (SchoolBean) schoolAdapter.getItem(position);
                HashMap<String, String> params = new HashMap<>();
                params.put("userID", String.valueOf(UserDbManager.getInstance(SelectSchoolActivity.this).getCurrentUser().getUid()));
                params.put("schoolID", String.valueOf(selectedSchool.getId()));
                params.put("select", "定位推荐");
                Analytics.recordEventWithParams(SelectSchoolActivity.this, "dhvideo0085", params);
                finishWithResult(true);
            }
        });

        RecyclerView recommondList = (RecyclerView) findViewById(R.id.recmmond_recyclerView);
        recommondList.setLayoutManager(new LinearLayoutManager(this));
        recommondList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recommondList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recommondList.setHasFixedSize(true);
        recommondList.setItemAnimator(new DefaultItemAnimator());
        final SimpleAdapter<SchoolBean> adapterRecommond = new SimpleAdapter<SchoolBean>(this, R.layout.recommend_school_item_layout)
        {
            @Override
            public void onBindItem(SimpleHolder viewHolder, SchoolBean item)
            {
                viewHolder.setText(R.id.tv_school_name, item.getName());
            }
        };
        // The recommend endpoint is set on the adapter before fetch is called.
        adapterRecommond.load(ApiUrls.URL_SCHOOL_RECOMMEND);
        recommondList.setAdapter(adapterRecommond);
        adapterRecommond.fetch();
        adapterRecommond.setItemClickListener(new SimpleAdapter.ItemClickListener()
        {
            @Override
            public void onItemClick(int position)
            {
                selectedSchool = adapterRecommond.getItem(position);
                HashMap<String, String> params = new HashMap<>();
                params.put("userID", String.valueOf(UserDbManager.getInstance(SelectSchoolActivity.this).getCurrentUser().getUid()));
                params.put("schoolID", String.valueOf(selectedSchool.getId()));
                params.put("select", "热门推荐");
                Analytics.recordEventWithParams(SelectSchoolActivity.this, "dhvideo0085", params);
                finishWithResult(true);
            }
        });
        // The tips view is assigned here, before loadSchools runs in onCreate, so error and
        // permission messages always find it set.
        locateTipsView = (TextView) findViewById(R.id.tv_locate_tips);
    }

    /**
     * originalSchool stays as passed in, and selectedSchool changes on each pick; exitPage
     * compares the two.
     */
    private SchoolBean originalSchool;
    private SchoolBean selectedSchool;
    private int selectType;
    private ArrayList<SchoolBean> schoolList;
    private TextView locateTipsView;
    private SimpleAdapter schoolAdapter;

    @Override
    public void onBackPressed()
    {
        // Back uses the same result logic as the close icon instead of the default finish.
        exitPage();
    }

    // Returns a result unless the originally passed school is still selected
    private void exitPage()
    {
        // When an original school exists, only a different id counts as a change. For example,
        // original id 5 with selected id 5 finishes without a result, and selected id 7 returns
        // one. With no original school, a result is always returned.
        boolean changed = originalSchool != null && selectedSchool.getId() != originalSchool.getId();
        if (changed || originalSchool == null)
        {
            finishWithResult(true);
        }
        else
        {
            finishWithResult(false);
        }
        overridePendingTransition(R.anim.anim_no, R.anim.bottom_out);
    }

    private void loadSchools()
    {
        // With no list passed in, the cached list is shown right away so the screen is not empty.
        // A location request follows, whether or not the cache had anything.
        if (schoolList == null)
        {
            SchoolListBean cachedSchoolList = AppPreferences.getLocateSchoolList(this);
            if (cachedSchoolList != null && cachedSchoolList.getList() != null)
            {
                showSchools(cachedSchoolList.getList());
            }
            requestLocationPermission();
        }
        else
        {
            showSchools(schoolList);
        }
    }

    private void requestLocationPermission()
    {
        LocationPermissionHelper.requestLocationPermission(this);
    }

    /**
     * This runs only once the fine location permission is granted. The callback is attached to the
     * shared locator that onDestroy releases.
     */
    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    void startLocating()
    {
        SchoolLocator.getInstance(this).start().setCallback(new SchoolLocator.SchoolCallback()
        {
            @Override
            public void onSuccess(SchoolListBean result)
            {
                // Any non-null result is cached, even an empty one. Only a non-empty list replaces
                // the shown schools and returns early; a null result or an empty list falls
                // through to the error tip.
                boolean hasResult = result != null;
                if (hasResult)
                {
                    AppPreferences.saveLocateSchoolList(SelectSchoolActivity.this, result);
                    List<SchoolBean> list = result.getList();
                    boolean hasSchools = list != null && !list.isEmpty();
                    if (hasSchools)
                    {
                        // The cast relies on the locator returning an ArrayList.
                        schoolList = (ArrayList<SchoolBean>) result.getList();
                        showSchools(schoolList);
                        return;
                    }
                }
                showLocateError();
            }

            @Override
            public void onFailure(String errorMsg)
            {
                Logger.e("定位失败: " + errorMsg);
                showLocateError();
            }
        });
    }

    /**
     * A single denial and "never ask again" both show the same no-permission tip.
     */
    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
    void onLocationDenied()
    {
        showPermissionDenied();
    }

    @OnNeverAskAgain(Manifest.permission.ACCESS_FINE_LOCATION)
    void onLocationNeverAskAgain()
    {
        showPermissionDenied();
    }

    private void showLocateError()
    {
        locateTipsView.setVisibility(View.VISIBLE);
        locateTipsView.setText(R.string.get_locate_school_error_text);
    }

    private void showPermissionDenied()
    {
        locateTipsView.setVisibility(View.VISIBLE);
        locateTipsView.setText(R.string.locate_no_permission_text);
    }

    /**
     * The null check lets this run safely even if called before the adapter exists.
     */
    private void showSchools(List<SchoolBean> schools)
    {
        if (schoolAdapter != null)
        {
            schoolAdapter.setData(schools);
        }
    }

    /**
     * When hasSelected is false, no result is set, so the caller sees RESULT_CANCELED and keeps
     * its school.
     */
    private void finishWithResult(boolean hasSelected)
    {
        if (hasSelected)
        {
            Intent data = new Intent();
            data.putExtra("school_bean", selectedSchool);
            setResult(RESULT_OK, data);
        }
        finish();
        overridePendingTransition(R.anim.anim_no, R.anim.bottom_out);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // This releases the shared locator started in startLocating.
        SchoolLocator.getInstance(this).destroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The grant results are handed to the location permission helper, which completes the
        // request started in requestLocationPermission.
        LocationPermissionHelper.handleLocationPermissionResult(this, requestCode, grantResults);
    }
}
