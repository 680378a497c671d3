/*
 * Shows one subject's levels as a two-column grid backed by MissionAdapter. The adapter loads the
 * list from the mission-list URL using the school's id, stage and term plus the subject. The
 * subject comes from the tab position in the arguments, and the school from the arguments or
 * stored preferences. LearnFragmentAdapter can later swap the school through onSchoolChanged,
 * which reloads the list. Tapping a second-level category header requests its video download list
 * and opens the download screen; tapping a level asks MainActivity to start it. updateMissionLevel
 * moves the "last" flag to a finished level, and the first loaded page scrolls to the item
 * carrying that flag.
 */
package com.norteno.dahai.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norteno.dahai.R;
import com.norteno.dahai.account.LoginActivity;
import com.norteno.dahai.activity.MainActivity;
import com.norteno.dahai.activity.OpenMembershipActivity;
import com.norteno.dahai.adapter.LearnFragmentAdapter;
import com.norteno.dahai.analytics.Analytics;
import com.norteno.dahai.database.UserDbManager;
import com.norteno.dahai.download.MissionDownloadActivity;
import com.norteno.dahai.fragment.dialog.BaseDialogFragment;
import com.norteno.dahai.fragment.dialog.LoginedDialogFragment;
import com.norteno.dahai.fragment.dialog.VisitorLoginDialogFragment;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.httprequest.HttpRequestManager;
import com.norteno.dahai.httprequest.RequestTask;
import com.norteno.dahai.httprequest.callback.HttpResultCallback;
import com.norteno.dahai.model.LogFilter;
import com.norteno.dahai.model.MissionBean;
import com.norteno.dahai.model.SchoolBean;
import com.norteno.dahai.model.gson.DownloadVideoBean;
import com.norteno.dahai.model.gson.DownloadVideoResultBean;
import com.norteno.dahai.tools.AppPreferences;
import com.norteno.dahai.ui.widget.BaseRecyclerViewAdapter;
import com.norteno.dahai.ui.widget.MissionAdapter;
import com.norteno.dahai.ui.widget.MissionItemDecoration;
import com.norteno.dahai.ui.widget.MissionRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Request;

/**
 * 学生端关卡fragment
 */
public class MapFragment extends BaseFragment implements LearnFragmentAdapter.OnSchoolChangeListener {
    private static final String TAG = MapFragment.class.getSimpleName();

    private SchoolBean school;
    /**
     * Subject code sent to the server: 1, 2 or 3 for tabs 0, 1 and 2. It stays 0 for any other tab
     * position.
     */
    private int subjectType = 0; //科目
    private MissionRecyclerView recyclerView;
    /**
     * True while a download-list request is in flight, so further header taps send no second
     * request. Each of the three callbacks clears it.
     */
    private boolean downloading = false;
    private MissionAdapter adapter;


    public static final String EXTRA_SCHOOL_BEAN = "school_bean";

    // 下载列表http请求
    private RequestTask downloadRequest;
    private RequestTask downloadCall;


    public static MapFragment newInstance(int tabPosition, SchoolBean school) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", tabPosition);
        MapFragment mapFragment = new MapFragment();
        mapFragment.setArguments(bundle);
        if (school != null) {
            // The bundle is already attached by setArguments, so adding the school afterwards
            // still reaches the fragment's arguments.
            bundle.putParcelable(EXTRA_SCHOOL_BEAN, school);
        }
        return mapFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        int tabPosition = bundle.getInt("type");
        if (tabPosition == 0) {
            subjectType = 1;
        } else if (tabPosition == 1) {
            subjectType = 2;
        } else if (tabPosition == 2) {
            subjectType = 3;
        }
        // Falls back to the school saved in preferences when none was passed in the arguments.
        school = bundle.getParcelable(EXTRA_SCHOOL_BEAN);
        if (school == null) {
            school = AppPreferences.getSchoolBean(getActivity());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_layout, container, false);
        initViews(view);

        return view;
    }

    private void initViews(View view) {
        recyclerView = (MissionRecyclerView) view.findViewById(R.id.recycleview_map);
        recyclerView.setHasFixedSize(true);
        // Two columns, so ordinary level items take one cell each.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // 这些类型的条目占满一整行
                int spanSize = 1;
                // Reads the adapter field at layout time. The adapter is assigned below, before
                // setAdapter triggers any layout.
                int adapterItemViewType = adapter.getItemViewType(position);
                if (adapterItemViewType == MissionBean.MISSION_UI_TYPE_CATRGORY
                        || adapterItemViewType == MissionBean.MISSION_UI_TYPE_TWO_CATRGORY) {
                    spanSize = 2;
                } else if (adapterItemViewType == 4096 || adapterItemViewType == 4097) {
                    spanSize = 2;
                }
                return spanSize;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        int spacing = (int) getResources().getDimension(R.dimen.mission_item_margin);
        recyclerView.addItemDecoration(new MissionItemDecoration(2, spacing));
        recyclerView.setItemAnimatorVisible(false);
        adapter = new MissionAdapter(getActivity());
        adapter.setOnMissionClickListener(new MissionAdapter.OnMissionClickListener() {
            @Override
            public void onMissionClick(int position) {
                int viewType = adapter.getItemViewType(position);
                // Only second-level category headers and level items react; taps on other view
                // types are ignored.
                if (viewType == MissionBean.MISSION_UI_TYPE_TWO_CATRGORY) {
                    // 下载
                    if (!downloading) {
                        MissionBean mission = adapter.getItem(position);
                        int classId = mission.getClassTwoId();
                        int subject = mission.getSubject();
                        String mapId = mission.getMapId();
                        // 点击关卡log
                        trackMissionClick(mission);
                        requestDownloadList(mapId, classId, subject);
                    }
                } else if (viewType == MissionBean.MISSION_UI_TYPE_MISSION) {
                    // 进入关卡
                    MissionBean mission = adapter.getItem(position);
                    FragmentActivity fragmentActivity = getActivity();
                    // Starting a level needs MainActivity; under another host activity the tap
                    // does nothing. The adapter's page count for the level's id is passed along.
                    if(fragmentActivity != null&&fragmentActivity instanceof MainActivity){
                        ((MainActivity) fragmentActivity).startMission(mission, school, position, adapter.getPageCountFor(mission.getId()));

                    }
                }

            }
        });
        adapter.addStateListener(new BaseRecyclerViewAdapter.ItemStateListener() {
            @Override
            public void onLoadFinished(boolean shouldSelect, int position) {
            }

            @Override
            public void onFirstPageLoaded(boolean shouldSelect, int position, boolean alreadyAnimated) {
                // Scrolls only on the first page's initial load, when selection is requested and
                // the reported position is positive.
                if (!alreadyAnimated && shouldSelect && position > 0) {
                    List items = adapter.getItems();
                    int count = items.size();
                    int index = 0;
                    // Finds the first item flagged as the last-played level, skipping null items.
                    for (int i = 0; i < count; i++) {
                        MissionBean mission = (MissionBean) items.get(i);
                         if(mission  !=null&&mission.getLast() == MissionBean.MISSION_IS_LAST) {
                             index = i;
                             break;
                         }
                    }
                    // An index of 0 means either no item was flagged or the first item was. In
                    // both cases no scroll is made.
                    if (index > 0) {
                        recyclerView.scrollToPosition(index);
                    }
                }
            }
        });
        recyclerView.setAdapter(adapter);
        loadMissions(school);
    }

    /**
     * @param school just get id & stage & termId;
     */
    private void loadMissions(@NonNull SchoolBean school) {
        ArrayMap<String, Object> params = new ArrayMap<String, Object>();
        int stage = school.getStage();
        int termId = school.getTermId();
        params.put("school_id", school.getId());
        // class_id is sent only for schools without a stage. For example, stage 0 with termId 3
        // sends class_id 3, while stage 2 sends class_id 0.
        params.put("class_id", stage > 0 ? 0 : termId);
        params.put("subject", subjectType);
        params.put("stage", stage);
        // Terms above 6 pick the middle-school empty-state text and image. For example, termId 7
        // shows the middle-school message, and termId 6 shows the generic one.
        if (termId > 6) {
            recyclerView.setNoDataText(getString(R.string.no_middle_school_data));
            recyclerView.setNoDataImageResId(R.drawable.icon_mission_empty_middle_school);
        } else {
            recyclerView.setNoDataText(getString(R.string.data_loading_no_data));
            recyclerView.setNoDataImageResId(R.drawable.icon_mission_empty);
        }
        // The adapter owns the request: setRequestUrl stores the URL and params and onStart begins
        // loading, so a school change replaces the previous query.
        adapter.setRequestUrl(ApiUrls.URL_MISSION_LIST, params);
        adapter.onStart();
    }

    /**
     * Marks the level at this adapter position as done with the given level, and makes it the only
     * item flagged last. A null item leaves the list unchanged.
     */
    public void updateMissionLevel(int position, int level) {
        if (adapter != null) {
            MissionBean item = adapter.getItem(position);
            if (item != null) {
                item.setLevel(level);
                item.setDoing(MissionBean.MISSION_DONE);
                item.setLast(MissionBean.MISSION_IS_LAST);
                adapter.notifyItemChanged(position, item);
                int size = adapter.getDataSize();
                for (int i = 0; i < size; i++) {
                    MissionBean previousLastOne = adapter.getItem(i);
                    // Clears the flag from the first other item that still has it, then stops. For
                    // example, finishing item 8 while item 5 was last unflags item 5, and both
                    // rows are refreshed.
                    if (previousLastOne != null && previousLastOne.getLast() == MissionBean.MISSION_IS_LAST && position != i) {
                        previousLastOne.setLast(MissionBean.MISSION_NOT_LAST);
                        adapter.notifyItemChanged(i, previousLastOne);
                        break;
                    }
                }
            }
        }
    }

    /**
     * 请求下载列表
     */
    private void requestDownloadList(String mapId, int classTwo, int subject) {
        // Set before the request is posted, so a second tap is ignored even while the call is
        // being queued.
        downloading = true;
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("map_id", mapId);
        params.put("class_two", classTwo);
        params.put("subject", subject);
        downloadRequest = HttpRequestManager.post(ApiUrls.URL_DOWNLOAD_LIST, params,
                new HttpResultCallback<DownloadVideoResultBean>() {
                    @Override
                    public void onHttpResult(RequestTask call, @Nullable DownloadVideoResultBean result) {
                        if (result == null) {
                            // A null result is routed as code 500, which matches no dialog case,
                            // so nothing is shown.
                            handleRequestError(500, getString(R.string.network_error));
                        } else {
                            startDownload(result);
                        }
                        downloading = false;
                    }

                    @Override
                    public void onError(int code, String message) {
                        super.onError(code, message);
                        handleRequestError(code, message);
                        downloading = false;
                    }

                    @Override
                    public void onFailure(Request request, Exception error) {
                        super.onFailure(request, error);
                        // Transport failures only clear the flag; no dialog is shown.
                        downloading = false;
                    }
                });
    }

    /**
     * handle error
     */
    private void handleRequestError(int code, String message) {
        // -4001 prompts a visitor to log in, and -4005 or -4006 prompts opening a membership. Any
        // other code is ignored.
        switch (code) {
            case -4001:
                showVisitorLoginDialog(message);
                break;
            case -4005:
            case -4006:
                showTrialOverDialog(message);
                break;
        }
    }

    private void startDownload(DownloadVideoResultBean result) {
        ArrayList<DownloadVideoBean> videoBeans = result.getList();
        if (videoBeans != null && !videoBeans.isEmpty()) {
            for (int i = 0; i < videoBeans.size(); i++) {
                DownloadVideoBean bean = videoBeans.get(i);
                // Each bean is synced before the list is handed to the download screen. A null or
                // empty list launches nothing.
                bean.sync();
            }
            MissionDownloadActivity.launch(getActivity(), videoBeans);
        }
    }

    /**
     * 提示游客登录
     */
    private void showVisitorLoginDialog(String hint) {
        VisitorLoginDialogFragment fragment = VisitorLoginDialogFragment.newInstance(hint);
        fragment.setOnButtonClickListener(new BaseDialogFragment.OnButtonClickListener() {
            @Override
            public void onCancelClick(View view) {
            }

            @Override
            public void onPositiveClick(View view) {
                // Login is started with MainActivity's tag as its type.
                LoginActivity.startWithType(getActivity(), MainActivity.TAG);
            }
        });
        // Looks up an existing dialog by tag so repeated errors do not stack copies. A new dialog
        // is shown only if none is currently added.
        Fragment sameDialog = getActivity().getSupportFragmentManager().findFragmentByTag("visiorDialog");
        if (sameDialog == null || !sameDialog.isAdded()) {
            fragment.show(getActivity().getSupportFragmentManager(), "visiorDialog");
        }
    }

    /**
     * 提示开通会员
     */
    private void showTrialOverDialog(String hint) {
        LoginedDialogFragment fragment = LoginedDialogFragment.newInstance(hint);
        fragment.setOnButtonClickListener(new BaseDialogFragment.OnButtonClickListener() {
            @Override
            public void onCancelClick(View view) {

            }

            @Override
            public void onPositiveClick(View view) {
                OpenMembershipActivity.start(getActivity());
            }
        });
        // Same duplicate guard as the visitor dialog, using its own tag.
        Fragment sameDialog = getActivity().getSupportFragmentManager().findFragmentByTag("trialOverDialog");
        if (sameDialog == null || !sameDialog.isAdded()) {
            fragment.show(getActivity().getSupportFragmentManager(), "trialOverDialog");
        }
    }

    @Override
    public void onSchoolChanged(SchoolBean school) {
        // A null school is ignored; otherwise the list is reloaded for the new school and this
        // fragment's subject.
        if (school != null) {
            this.school = school;
            loadMissions(school);
        }
    }

    /**
     * 统计点击关卡log
     */
    private void trackMissionClick(MissionBean mission) {
        HashMap<String, String> params = new HashMap<>();
        // Uses the current user's uid. The event is recorded under the fixed name dhvideo0091 with
        // the mission id, subject name and class id.
        params.put("userID", String.valueOf(UserDbManager.getInstance(getActivity()).getCurrentUser().getUid()));
        params.put("missionID", String.valueOf(mission.getId()));
        params.put("subjects", LogFilter.getSubjectNameById(mission.getSubject()));
        params.put("classID", String.valueOf(mission.getClassTwoId()));
        Analytics.recordEventWithParams(getActivity(), "dhvideo0091", params);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the list view and cancels any pending download-list request when the view goes
        // away.
        if (recyclerView != null) {
            recyclerView.release();
            recyclerView = null;
        }
        if (downloadCall != null) {
            downloadCall.cancel();
            downloadCall = null;
        }
        if (downloadRequest != null) {
            downloadRequest.cancel();
            downloadRequest = null;
        }
    }
}
