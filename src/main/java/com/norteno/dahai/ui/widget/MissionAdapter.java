/*
 * Loads a subject's missions page by page from a POST endpoint and flattens the nested reply into
 * one row list: a header row per ClassOneBean, a sub-header row per ClassTwoBean, then that
 * group's mission cards. requestPage builds max_id and limit from the paging state, a cached
 * position and forceRefresh, and keeps only the newest request in currentRequest. missionCallback
 * passes the reply to handleMissionList, which drops stale replies, builds rows, and either
 * replaces the data on the first page or appends it. More pages load when the last row is
 * attached, until a page brings fewer missions than its limit. setRequestUrl must run before any
 * load; clearStateListeners cancels pending requests and drops the state view.
 */
package com.norteno.dahai.ui.widget;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.norteno.dahai.R;
import com.norteno.dahai.httprequest.HttpRequestManager;
import com.norteno.dahai.httprequest.RequestTask;
import com.norteno.dahai.httprequest.callback.FinalTypeCaptureCallback;
import com.norteno.dahai.model.ClassOneBean;
import com.norteno.dahai.model.ClassTwoBean;
import com.norteno.dahai.model.HttpResult;
import com.norteno.dahai.model.MissionBean;
import com.norteno.dahai.model.MissionCache;
import com.norteno.dahai.model.MissionListBean;
import com.norteno.dahai.model.SchoolBean;
import com.norteno.dahai.tools.AppPreferences;
import com.norteno.dahai.tools.ConstantHelper;
import com.norteno.dahai.ui.view.LoadingView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

public class MissionAdapter extends BaseRecyclerViewAdapter<MissionBean> {
    /**
     * Limit sent per request unless a cached position or setPageSize overrides it.
     */
    public static final int DEFAULT_PAGE_SIZE = 10;
    /**
     * View type returned by getItemType for a position whose item is null.
     */
    private static final int DEFAULT_UI_TYPE = 0;
    //语文
    public static final int[] CHINESE_ICONS = new int[]{
            R.drawable.icon_card_chinese_01,
            R.drawable.icon_card_chinese_02,
            R.drawable.icon_card_chinese_03,
            R.drawable.icon_card_chinese_04,
            R.drawable.icon_card_chinese_05,
            R.drawable.icon_card_chinese_06,
            R.drawable.icon_card_chinese_07,
            R.drawable.icon_card_chinese_08
    };
    //数学
    public static final int[] MATH_ICONS = new int[]{
            R.drawable.icon_card_math_01,
            R.drawable.icon_card_math_02,
            R.drawable.icon_card_math_03,
            R.drawable.icon_card_math_04,
            R.drawable.icon_card_math_05,
            R.drawable.icon_card_math_06,
            R.drawable.icon_card_math_07,
            R.drawable.icon_card_math_08
    };
    //英语
    public static final int[] ENGLISH_ICONS = new int[]{
            R.drawable.icon_card_english_01,
            R.drawable.icon_card_english_02,
            R.drawable.icon_card_english_03,
            R.drawable.icon_card_english_04,
            R.drawable.icon_card_english_05,
            R.drawable.icon_card_english_06,
            R.drawable.icon_card_english_07,
            R.drawable.icon_card_english_08

    };

    /**
     * Receives the adapter position of a tapped mission card, or of a sub-header whose download
     * icon was tapped.
     */
    public interface OnMissionClickListener {
        void onMissionClick(int position);
    }

    private Context context;
    /**
     * Footer that shows loading, error and end states. handleMissionList ignores every reply while
     * this is null.
     */
    private LoadingView stateView;
    private OnMissionClickListener listener;
    /**
     * Limit for later pages, for forced refreshes and for first pages without a cache.
     */
    private int pageSize = DEFAULT_PAGE_SIZE;
    private String requestUrl;
    /**
     * Shared mutable map. requestPage overwrites max_id and limit in it on every call, and
     * handleMissionList reads limit back from it to decide whether paging has ended.
     */
    private ArrayMap<String, Object> requestParams;
    /**
     * Stays true until a page with at least limit missions arrives. It chooses between replacing
     * and appending data, and which parameters are sent.
     */
    private boolean firstPage = true;
    /**
     * Set by a short page. It blocks loadMoreIfNeeded until onStart resets it.
     */
    private boolean reachedEnd = false;
    /**
     * Set by onStop. It makes the next first page skip the cache and ask for pageSize, is reported
     * to listeners, and is cleared once a non-empty first page is shown.
     */
    private boolean forceRefresh = false;
    /**
     * Running count of mission cards over all loaded pages. Each mission takes the current value
     * as its index.
     */
    private int itemSequence = 0;
    /**
     * Maps a mission id to its sequence index, which drives icon choice and getPageCountFor. A
     * repeated id keeps the most recent index.
     */
    private SparseIntArray missionIndexMap = new SparseIntArray();
    /**
     * Newest request sent. A reply for any other task is dropped.
     */
    private RequestTask currentRequest;
    /**
     * Requests awaiting a reply, keyed by task id, so that clearStateListeners can cancel them.
     */
    private SparseArray<RequestTask> requestMap;
    /**
     * default enabled
     */
    private boolean loadMoreEnabled;
    //每个学习卡片的宽度和高度
    private int itemWidth;
    private int itemHeight;

    /**
     * Max id from the last reply that had data. It is sent as max_id for the next page and stamped
     * on every mission card.
     */
    private int lastMaxId;


    /**
     * A null HttpResult counts as a failure. Otherwise the inner result goes on with its task, so
     * handleMissionList can match it against currentRequest.
     */
    private FinalTypeCaptureCallback<HttpResult<MissionListBean>> missionCallback =
            new FinalTypeCaptureCallback<HttpResult<MissionListBean>>() {
                @Override
                public void onSuccess(RequestTask requestTask, @Nullable HttpResult<MissionListBean> result) {
                    if (null == result) {
                        onLoadFailed();
                    } else {
                        MissionListBean listBean = result.getResult();
                        handleMissionList(requestTask, listBean);
                    }
                }

                @Override
                public void onFailure(Request request, Exception e) {
                    super.onFailure(request, e);
                    onLoadFailed();
                }
            };

    public MissionAdapter(Context context) {
        this(context, null, -1);
    }

    public MissionAdapter(Context context, @LayoutRes int layoutResId) {
        this(context, null, layoutResId);
    }

    public MissionAdapter(Context context, List<MissionBean> list) {
        this(context, list, -1);
    }

    /**
     * Card size is computed once from the screen width, so every mission card is later bound with
     * the same width and height.
     */
    public MissionAdapter(Context context, List<MissionBean> data, @LayoutRes int layoutResId) {
        super(data, layoutResId);
        this.context = context;
        requestMap = new SparseArray();
        loadMoreEnabled = true;
        int itemMargin = (int) context.getResources().getDimension(R.dimen.mission_item_margin);
        int rcMarginLeft = (int) context.getResources().getDimension(R.dimen.recyclerview_margin_left);
        int rcMarginRight = (int) context.getResources().getDimension(R.dimen.margin_16);
        // Fits two cards per row. E.g. a screen width of 1080, itemMargin 10 and rcMarginLeft 16 give
        // (1080 − 40 − 32) / 2 = 504, and a height of (int)(504 × 0.734) = 369.
        itemWidth = (com.ashokvarma.bottomnavigation.utils.Utils.getScreenWidth(context) - (itemMargin*4)-rcMarginLeft*2)/2;
        itemHeight = (int) (itemWidth*ConstantHelper.SCALE_RATIO_SMALL);

    }

    /**
     * Must be bound before replies arrive, because handleMissionList drops them while stateView is
     * null. A reload retries the first page if no full page has loaded yet, otherwise the next
     * page.
     */
    public void bindStateView(LoadingView stateView) {
        this.stateView = stateView;
        this.stateView.setLoadingViewListener(new LoadingView.LoadingViewListener() {
            @Override
            public void onReload() {
                if (firstPage) {
                    requestPage();
                } else {
                    loadMoreIfNeeded();
                }
            }
        });
        // The state view becomes the list footer, so loading and error states appear under the
        // last row.
        setFooterView(stateView.getView());
    }

    public LoadingView getStateView() {
        return stateView;
    }

    public void setOnMissionClickListener(OnMissionClickListener listener) {
        this.listener = listener;
    }

    public boolean isLoadMoreEnabled() {
        return loadMoreEnabled;
    }

    public void setLoadMoreEnabled(boolean loadMoreEnabled) {
        this.loadMoreEnabled = loadMoreEnabled;
    }

    public void setRequestUrl(String requestUrl) {
        setRequestUrl(requestUrl, null);
    }

    /**
     * A null map is replaced by an empty one so requestPage can always put into it. For a first
     * page with a stored school, the map must hold an Integer under "subject".
     */
    public void setRequestUrl(String requestUrl, ArrayMap<String, Object> requestParams) {
        this.requestUrl = requestUrl;
        this.requestParams = null != requestParams ? requestParams : new ArrayMap<String, Object>();
    }

    /**
     * Takes effect on the next request; pages already loaded are not refetched.
     */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Resets paging, the sequence counter, the index map and lastMaxId, then fetches the first
     * page. forceRefresh is left as it is.
     */
    @Override
    public void onStart() {
        super.onStart();
        firstPage = true;
        reachedEnd = false;
        itemSequence = 0;
        missionIndexMap.clear();
        lastMaxId = 0;
        requestPage();
    }

    /**
     * forceRefresh is set before onStart, so stopping immediately reloads the first page at
     * pageSize, ignoring the cache.
     */
    @Override
    public void onStop() {
        super.onStop();
        forceRefresh = true;
        onStart();
    }

    /**
     * Requests again with the current paging state. Unlike onStart, it resets nothing.
     */
    @Override
    public void onReset() {
        super.onReset();
        requestPage();
    }

    /**
     * Only loads after a full first page has arrived and before a short page has ended paging.
     */
    private void loadMoreIfNeeded() {
        if (!firstPage && !reachedEnd)
            requestPage();
    }

    /**
     * Chooses max_id and limit for the current paging state, cancels any earlier request and posts
     * a new one.
     */
    private void requestPage() {
        // The first page shows no footer spinner; only later pages do.
        if (null != stateView && !firstPage) {
            stateView.showLoading();
        }
        // The mission cache is keyed by the stored school's id, term and stage plus the request's
        // subject. Without a stored school, there is no cache.
        if (firstPage) {
            MissionCache missionCache = null;
            SchoolBean schoolBean = AppPreferences.getSchoolBean(context);
            if (schoolBean != null) {
                //缓存
                int schoolID = schoolBean.getId();
                int termID = schoolBean.getTermId();
                int subjectID = (int) requestParams.get("subject");
                int stageID = schoolBean.getStage();
                missionCache = AppPreferences.getMissionCache(context, schoolID, termID, stageID, subjectID);
            }
            if (forceRefresh) {
                requestParams.put("max_id", 0);
                //刷新时拉取一页数据
                requestParams.put("limit", pageSize);
            } else if (null != missionCache) {
                int planId = missionCache.getLastMissionId();
                int limit = missionCache.getMaxPosition();
                //发送请求到limit个数据后面一个数据 {从0到limit}
                requestParams.put("max_id", 0);
                requestParams.put("limit", limit);
            } else {
                //发送请求到0个数据后面一个数据
                requestParams.put("max_id", 0);
                requestParams.put("limit", pageSize);
            }
        } else {//非第一页请求发送最后一个任务ID
            // Later pages continue after the max id of the previous reply.
            requestParams.put("max_id", lastMaxId);
            requestParams.put("limit", pageSize);
        }
        // An older request still in flight is cancelled, so its failure can't show over this one.
        if (null != currentRequest) {
            currentRequest.cancel();
            requestMap.remove(currentRequest.getId());
        }
        // The new task is tracked both as the current request and in requestMap, so its reply can
        // be matched and it can be cancelled.
        currentRequest = HttpRequestManager.post(requestUrl, requestParams, missionCallback);
        requestMap.put(currentRequest.getId(), currentRequest);
    }

    private void handleMissionList(RequestTask requestTask, MissionListBean missionList) {
        // Both are null after clearStateListeners, so late replies are ignored.
        if (null == requestMap || null == currentRequest) {
            return;
        }
        int requestId = requestTask.getId();
        // The task is removed whatever happens next. Its reply is only used if it is still the
        // current request.
        requestMap.remove(requestId);
        if (currentRequest.getId() != requestId) {
            return;
        }
        if (null == stateView) {
            return;
        }
        if (null == missionList) {
            onLoadFailed();
            return;
        }

        int realDataSize = 0;
        List<MissionBean> liveList = new ArrayList();
        try {
            String mapId = missionList.getMapId();
            int maxId = missionList.getMaxid();
            int subject = missionList.getSubject();
            // A reply with maxid 0 and no ClassOne list sets the footer to state 1, the same state
            // used when paging ends, and keeps the previous lastMaxId.
            if (0 == maxId && null == missionList.getClassOne()) {
                stateView.setState(1);
            } else {
                lastMaxId = maxId;
            }

            List<ClassOneBean> classOneList = missionList.getClassOne();

            if (null != classOneList && !classOneList.isEmpty()) {
                int lastClassOneId = 0;
                MissionBean lastItem;
                int lastClassTwoId = 0;
                int classOneSize = classOneList.size();
                ClassOneBean classOneBean;
                List<ClassTwoBean> classTwoList;
                ClassTwoBean classTwoBean;
                List<MissionBean> missions;
                // On later pages, the last row's class ids let the new page continue the groups
                // the previous page ended in, so their header rows are not added twice.
                if (!firstPage && getDataSize() > 0 && null != (lastItem = getItem(getDataSize() - 1))) {
                    lastClassOneId = lastItem.getClassOneId();
                    lastClassTwoId = lastItem.getClassTwoId();
                }

                for (int i = 0; i < classOneSize; ++i) {
                    boolean classOneExisted = false;
                    // Only the first ClassOne group of the page is compared with the previous
                    // page's last group.
                    if (i == 0 && !firstPage) {
                        classOneExisted = (classOneList.get(0)).getId() == lastClassOneId;
                    }

                    classOneBean = classOneList.get(i);
                    if (!classOneExisted) {
                        liveList.add(createCategoryItem(classOneBean.getId(), classOneBean.getName()));
                    }

                    classTwoList = classOneBean.getClassTwo();
                    int classTwoSize = classTwoList.size();

                    for (int j = 0; j < classTwoSize; ++j) {
                        classTwoBean = classTwoList.get(j);
                        boolean classTwoExisted = false;
                        // The first sub-group of each ClassOne group is checked against
                        // lastClassTwoId.
                        if (j == 0 && !firstPage) {
                            classTwoExisted = (classTwoList.get(j)).getId() == lastClassTwoId;
                        }

                        if (!classTwoExisted) {
                            liveList.add(createSubCategoryItem(classTwoBean.getId(), classTwoBean.getName(), subject, mapId));
                        }

                        missions = classTwoBean.getMission();
                        int missionSize = missions.size();

                        for (int k = 0; k < missionSize; ++k) {
                            // Only missions are counted, not header rows, so the end-of-paging
                            // test compares the same unit as limit.
                            ++realDataSize;
                            MissionBean missionItem = missions.get(k);
                            missionItem.setUiType(MissionBean.MISSION_UI_TYPE_MISSION);
                            missionItem.setClassOneName(classOneBean.getName());
                            missionItem.setClassTwoName(classTwoBean.getName());
                            missionItem.setMaxId(lastMaxId);//每一个任务都跟lastmaxid对应
                            // Indexes carry on across pages: if page one holds 10 missions with
                            // indexes 0 to 9, page two starts at 10.
                            missionIndexMap.put(missionItem.getId(), itemSequence);
                            ++itemSequence;
                        }

                        // Missions follow right after their sub-header row, if one was added.
                        liveList.addAll(missions);
                    }
                }
            }
        } catch (Exception e) {
            onLoadFailed();
            return;
        }
        int size = liveList.size();
        // An empty row list goes to onLoadEmpty, which leaves firstPage and reachedEnd unchanged.
        if (0 == size) {
            onLoadEmpty();
        } else {
            if (firstPage) {
                setData(liveList);
                // Listeners get forceRefresh before it is cleared, so they can tell a forced
                // refresh from a normal first load.
                for (ItemStateListener listener : stateListeners) {
                    listener.onLoadFinished(true, size);
                    listener.onFirstPageLoaded(true, size, forceRefresh);
                }
                forceRefresh = false;
            } else {
                addAllData(liveList);
            }
            // A page with fewer missions than the request's limit ends paging, e.g. with limit 10, a
            // page of 7 missions sets reachedEnd.
            if (realDataSize >= (int) requestParams.get("limit")) {
                // firstPage only turns false after a full page. After a short first page, a reload
                // from the footer still requests the first page.
                firstPage = false;
                stateView.setState(0);
            } else {
                stateView.setState(1);
                //关闭加载更多
                reachedEnd = true;
            }
        }
    }

    /**
     * Rounds a mission's index plus one up to a multiple of 10, with a minimum of 10. Index 23
     * gives ceil(24 / 10) × 10 = 30; an unknown id reads 0 from the SparseIntArray and gives 10.
     */
    public int getPageCountFor(int missionId) {
        int page = Double
                .valueOf(Math
                        .ceil((missionIndexMap.get(missionId) + 1) / 10.0D) * 10.0D).intValue();
        return page >= 10 ? page : 10;
    }

    @Override
    public void onViewAttachedToWindow(android.support.v7.widget.RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Attaching the view at the last adapter position is the trigger for loading the next
        // page.
        if (loadMoreEnabled && holder.getLayoutPosition() == getItemCount() - 1) {
            loadMoreIfNeeded();
        }
    }

    /**
     * The footer shows an error. Listeners hear of a failure only while the first page has not
     * loaded.
     */
    private void onLoadFailed() {
        if (null != stateView) {
            stateView.showError();
        }
        if (firstPage) {
            for (ItemStateListener listener : stateListeners) {
                listener.onLoadFinished(false, 0);
            }
        }
    }

    /**
     * An empty first page clears the list and reports zero items; an empty later page changes
     * nothing.
     */
    private void onLoadEmpty() {
        if (firstPage) {
            clearItems();
            for (ItemStateListener listener : stateListeners) {
                listener.onLoadFinished(true, 0);

            }
        }
    }

    /**
     * Header row that carries only the ClassOne id and name.
     */
    private MissionBean createCategoryItem(int classID, String className) {
        MissionBean item = new MissionBean();
        item.setClassOneId(classID);
        item.setClassOneName(className);
        item.setUiType(MissionBean.MISSION_UI_TYPE_CATRGORY);
        return item;
    }

    /**
     * Sub-header row that carries the subject and map id, so a click on its download icon can
     * reach them through the item.
     */
    private MissionBean createSubCategoryItem(int classID, String className, int subjectID, String mapID) {
        MissionBean item = new MissionBean();
        item.setClassTwoId(classID);
        item.setClassTwoName(className);
        item.setMapId(mapID);
        item.setSubject(subjectID);
        item.setUiType(MissionBean.MISSION_UI_TYPE_TWO_CATRGORY);
        return item;
    }

    /**
     * Binds a row by its view type: header, sub-header with download icon, or mission card.
     */
    @Override
    public void convertItem(BaseRecyclerViewHolder holder, final MissionBean item, final int position) {
        int itemType = getItemViewType(position);
        if (itemType == MissionBean.MISSION_UI_TYPE_CATRGORY) {
            holder.setText(R.id.tv_map_category, item.getClassOneName());
            // Header rows are disabled, so they take no clicks.
            holder.itemView.setEnabled(false);
        } else if (itemType == MissionBean.MISSION_UI_TYPE_TWO_CATRGORY) {
            holder.setText(R.id.tv_map_two_category, item.getClassTwoName());
            holder.itemView.setEnabled(true);
            holder.getView(R.id.iv_download).setVisibility(View.VISIBLE);
            // The download icon reports through the same listener as mission cards, so the
            // receiver tells them apart by the item at that position.
            holder.getView(R.id.iv_download).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != listener) {
                        listener.onMissionClick(position);
                    }
                }
            });

        } else {
            holder.itemView.setEnabled(true);
            holder.setText(R.id.btn_mission_name, item.getName());
            RatingBar ratingBar = holder.getView(R.id.ratingBar);
            ratingBar.setRating(item.getLevel());
            int rate = item.getRate();
            // Only rate 3 shows iv_rate; every other rate hides it.
            if (MissionBean.MISSION_RATE_TYPE_HIGH == rate) {
                holder.getView(R.id.iv_rate).setVisibility(View.VISIBLE);
            } else {
                holder.getView(R.id.iv_rate).setVisibility(View.GONE);
            }

            int subject = item.getSubject();

            // Icons cycle through the 8 entries by sequence index; index 10 picks entry 2. All
            // three icon arrays have the same length.
            int iconIndex = missionIndexMap.get(item.getId()) % CHINESE_ICONS.length;
            ImageView ivFore = holder.getView(R.id.iv_fore);
            // A subject other than 1, 2 or 3 leaves the ImageView as it was, so a recycled view
            // keeps its earlier icon.
            switch (subject) {
                case 1: {//英语
                    ivFore.setImageResource(ENGLISH_ICONS[iconIndex]);
                    break;
                }
                case 2: {//语文
                    ivFore.setImageResource(CHINESE_ICONS[iconIndex]);
                    break;
                }
                case 3: {//数学
                    ivFore.setImageResource(MATH_ICONS[iconIndex]);
                    break;
                }
            }
            //是否完成
             boolean notDone = item.getDoing() == MissionBean.MISSION_DONT_DONE;
            holder.getView(R.id.iv_work).setVisibility(notDone ? View.VISIBLE : View.GONE);
            // Each card is given the precomputed size, so cards match the two-per-row layout
            // whatever the layout file says.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(itemWidth, itemHeight);
            holder.<FrameLayout>getView(R.id.mission_item_layout).setLayoutParams(lp);

           boolean notLast= item.getLast() == MissionBean.MISSION_NOT_LAST;

            // The location marker shows only on missions whose getLast value is not
            // MISSION_NOT_LAST.
            if (notLast){
                holder.getView(R.id.iv_mission_location).setVisibility(View.GONE);
            }else {
                holder.getView(R.id.iv_mission_location).setVisibility(View.VISIBLE);
            }

            holder.getView(R.id.tl_mission_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != listener) {
                        listener.onMissionClick(position);
                    }
                }
            });

        }
    }

    /**
     * With no data, the base class decides the type. Otherwise the item's uiType is used, or
     * DEFAULT_UI_TYPE when the item is null.
     */
    @Override
    public int getItemType(int position) {
        int uiType;
        if (getDataSize() == 0) {
            uiType = super.getItemViewType(position);
        } else {
            MissionBean item = getItem(position);
            uiType = null != item ? item.getUiType() : DEFAULT_UI_TYPE;
        }

        return uiType;
    }

    /**
     * Any view type other than the two header types gets the mission card layout.
     */
    @Override
    public View createItemView(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return viewType == MissionBean.MISSION_UI_TYPE_CATRGORY ? inflater.inflate(R.layout.mission_layout_category_first, parent, false) : (viewType == MissionBean.MISSION_UI_TYPE_TWO_CATRGORY ? inflater.inflate(R.layout.mission_layout_category_second, parent, false) : inflater.inflate(R.layout.mission_layout, parent, false));
    }

    /**
     * Cancels every pending request and drops requestMap, currentRequest and stateView, so replies
     * that still arrive are ignored by the null checks in handleMissionList.
     */
    @Override
    public void clearStateListeners() {
        super.clearStateListeners();
        int size = requestMap.size();
        // iterate from the end so removing an entry does not shift the ones still to visit
        for (int i = size - 1; i >= 0; i--) {
            RequestTask request = requestMap.valueAt(i);
            if (null == request) {
                continue;
            }
            request.cancel();
            requestMap.removeAt(i);

        }
        requestMap = null;
        currentRequest = null;
        stateView = null;
        stateListeners.clear();

    }


}
