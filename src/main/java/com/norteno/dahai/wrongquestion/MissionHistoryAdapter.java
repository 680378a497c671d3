/*
 * Drives a paged history list of mission cards. requestPage posts the stored params with a limit
 * and a page number, and the shared callback sends each reply to handleResponse or handleError.
 * handleResponse keeps only the reply to the newest call. It replaces the data on the first page
 * or appends on later ones, and records each item's list position per subject so bindItem can pick
 * a card picture. Paging state moves forward only on full pages, and attaching the row at the last
 * adapter position asks for the next page. setLoadingView must run before onStart, which uses the
 * loading view without a null check.
 */
package com.norteno.dahai.wrongquestion;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.norteno.dahai.R;
import com.norteno.dahai.httprequest.HttpRequestManager;
import com.norteno.dahai.httprequest.RequestTask;
import com.norteno.dahai.httprequest.callback.FinalTypeCaptureCallback;
import com.norteno.dahai.model.HistoryBean;
import com.norteno.dahai.model.HttpResult;
import com.norteno.dahai.model.MissionHistoryBean;
import com.norteno.dahai.tools.DateUtils;
import com.norteno.dahai.ui.view.LoadingView;
import com.norteno.dahai.ui.widget.BaseRecyclerViewAdapter;
import com.norteno.dahai.ui.widget.BaseRecyclerViewHolder;
import com.norteno.dahai.ui.widget.MissionAdapter;

import java.util.List;

import okhttp3.Request;

public class MissionHistoryAdapter extends BaseRecyclerViewAdapter<HistoryBean> {
    /**
     * Sent as the limit; a reply with fewer items than this marks the end of the data.
     */
    private static final int PAGE_SIZE = 10;
    private static final int FIRST_PAGE = 1;

    private String requestUrl;
    private ArrayMap<String, Object> requestParams;
    private RequestTask currentCall;

    private Context context;
    private LoadingView loadingView;
    /**
     * Calls awaiting a reply, keyed by task id; handleResponse removes an entry when its reply
     * arrives, stale or not.
     */
    private SparseArray<RequestTask> pendingCalls;
    /**
     * True until a full first page arrives; while true every request asks for page 1 and
     * loadNextPage does nothing.
     */
    private boolean isFirstPage = true;
    /**
     * Set once a page comes back short or empty; it blocks loadNextPage until onStart resets it.
     */
    private boolean noMoreData = false;
    /**
     * Page to request once past the first page; after a full first page it is 2.
     */
    private int currentPage = FIRST_PAGE;


    /**
     * Per subject, maps a mission id to its list position; bindItem takes that position modulo 8
     * to choose the card image. A repeated mission id keeps only its last position.
     */
    private ArrayMap<Integer, Integer> englishIndex = new ArrayMap<>();
    private ArrayMap<Integer, Integer> mathIndex = new ArrayMap<>();
    private ArrayMap<Integer, Integer> chineseIndex = new ArrayMap<>();
    /**
     * Card size in pixels, computed once in the constructor for two columns.
     */
    private int itemHeight;
    private int itemWidth;

    /**
     * Shared by every request; a null wrapper and a failed call both go to handleError, while a
     * null inner result is checked in handleResponse.
     */
    private FinalTypeCaptureCallback<HttpResult<MissionHistoryBean>> requestCallback =
            new FinalTypeCaptureCallback<HttpResult<MissionHistoryBean>>() {
                @Override
                public void onSuccess(RequestTask requestTask, @Nullable HttpResult<MissionHistoryBean> result) {
                    if (result == null) handleError();
                    else {
                        MissionHistoryBean response = result.getResult();
                        handleResponse(requestTask, response);
                    }
                }

                @Override
                public void onFailure(Request request, Exception e) {
                    super.onFailure(request, e);
                    handleError();
                }
            };


    /**
     * Lets a state listener also receive the parsed response, or null on error; each handle method
     * checks listeners with instanceof and calls this in addition to onLoadFinished.
     */
    public interface MissionPageListener<T> extends ItemStateListener {
        /**
         * Item加载状态的分页监听
         */
        void onPageResult(boolean isSuccess, int itemSize, T entity);
    }


    @Override
    public void convertItem(BaseRecyclerViewHolder baseViewHolder, HistoryBean item, int position) {
        bindItem(baseViewHolder, item, position);
    }

    /**
     * Routed through loadMoreWhenAttached, which calls the base implementation itself, so
     * attaching any row also checks whether to page.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        loadMoreWhenAttached((BaseRecyclerViewHolder) holder);
    }

    public MissionHistoryAdapter(Context context, List<HistoryBean> data) {
        this(context, data, -1);
    }

    public MissionHistoryAdapter(Context context, List<HistoryBean> data, int containerResId) {
        super(data, containerResId);
        // Only the application context is stored; bindItem uses it for string resources.
        this.context = context.getApplicationContext();
        int itemMargin = (int) context.getResources().getDimension(R.dimen.mission_item_margin);
        int recyclerMargin = (int) context.getResources().getDimension(R.dimen.recyclerview_margin_left);

        // Screen width minus four item margins and two list margins, halved. For example, a 1080
        // px screen with 10 px item margins and 20 px list margins gives (1080 - 40 - 40) / 2 =
        // 500 px wide and (int)(500 * 0.734) = 367 px high.
        itemWidth = (com.ashokvarma.bottomnavigation.utils.Utils.getScreenWidth(context) - itemMargin * 4 - recyclerMargin * 2) / 2;
        itemHeight = (int) (itemWidth * 0.734);

        pendingCalls = new SparseArray<>();
    }

    public MissionHistoryAdapter(Context context, @LayoutRes int containerResId) {
        this(context, null, containerResId);
    }

    public void bindItem(BaseRecyclerViewHolder holder, HistoryBean historyBean, int position) {
        // Null items are skipped, leaving whatever the recycled holder showed.
        if (historyBean==null) return;
        final TextView categoryText = holder.getView(R.id.tv_category);
        final TextView dateText = holder.getView(R.id.tv_date);
        final TextView wrongCountText = holder.getView(R.id.tv_wrong);

        int missionId = historyBean.getMissionId();
        String category = historyBean.getClassOne();
        String questionPoint = historyBean.getClassTwo();
        String beginTime = DateUtils.formatDate(historyBean.getBeginTime());
        int questionIncorrect = historyBean.getQuestionIncorrect();

        holder.getView(R.id.ll_history_top).setVisibility(View.VISIBLE);
        holder.setText(R.id.btn_mission_name, historyBean.getName());

        // The category line and the date are set only when present; otherwise the holder keeps its
        // earlier text.
        if (!TextUtils.isEmpty(category) && !TextUtils.isEmpty(questionPoint)) {
            categoryText.setText(category + "·" + questionPoint);
        }
        if (!TextUtils.isEmpty(beginTime)) {
            dateText.setText(beginTime);
        }
        wrongCountText.setText(String.format(context.getString(R.string.wrong_string), questionIncorrect));

        // Rate 1 or 2 hides the rate image and 3 shows it; any other value leaves the visibility
        // as the recycled view had it.
        int rate = historyBean.getRate();
        if (2 == rate || 1 == rate) {
            holder.getView(R.id.iv_rate).setVisibility(View.GONE);
        } else if (3 == rate) {
            holder.getView(R.id.iv_rate).setVisibility(View.VISIBLE);
        }

        //等级
        RatingBar ratingBar = holder.getView(R.id.ratingBar);
        ratingBar.setRating(historyBean.getLevel());

        int subject = historyBean.getSubject();

        ImageView iconView = holder.getView(R.id.iv_fore);
        ImageView subjectIcon = holder.getView(R.id.tv_subject);

        // The picture comes from the subject's icon array at the mission's stored list position
        // modulo 8, so position 12 picks index 4. Subjects other than 1 to 3 change neither image.
        switch (subject) {
            case 1:
                subjectIcon.setImageResource(R.drawable.icon_card_english);
                iconView.setImageResource(MissionAdapter.ENGLISH_ICONS[englishIndex.get(missionId) % 8]);
                break;
            case 2:
                subjectIcon.setImageResource(R.drawable.icon_card_chinese);
                iconView.setImageResource(MissionAdapter.CHINESE_ICONS[chineseIndex.get(missionId) % 8]);
                break;
            case 3:
                subjectIcon.setImageResource(R.drawable.icon_card_math);
                iconView.setImageResource(MissionAdapter.MATH_ICONS[mathIndex.get(missionId) % 8]);
                break;
        }

        // Applied on every bind so each card takes the size computed in the constructor.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(itemWidth, itemHeight);
        FrameLayout itemLayout = holder.getView(R.id.mission_item_layout);
        itemLayout.setLayoutParams(layoutParams);
    }


    /**
     * Installs the view as the footer and wires reload. On the first page, reload re-requests page
     * 1 without showing loading; otherwise it goes through loadNextPage. The last call checks at
     * once whether the footer is already the last row.
     */
    void setLoadingView(LoadingView loadingView) {
        this.loadingView = loadingView;
        this.loadingView.setLoadingViewListener(new LoadingView.LoadingViewListener() {
            @Override
            public void onReload() {
                if (isFirstPage) {
                    requestPage();
                } else loadNextPage();
            }
        });
        setFooterView(loadingView.getView());

        loadMoreWhenAttached(loadingView.getViewHolder());
    }


    /**
     * Starts over: clears items and paging state, shows loading and requests page 1.
     */
    @Override
    public void onStart() {
        super.onStart();

        clearItems();
        isFirstPage = true;
        noMoreData = false;

        loadingView.showLoading();
        currentPage = FIRST_PAGE;
        requestPage();

    }


    /**
     * Repeats the request for whichever page the current flags select, without clearing items.
     */
    @Override
    public void onReset() {
        super.onReset();
        requestPage();
    }


    /**
     * Pages only past the first page and while more data may exist; page 1 comes from onStart or
     * reload.
     */
    private void loadNextPage() {
        if (!isFirstPage && !noMoreData) {
            loadingView.showLoading();
            requestPage();
        }
    }

    /**
     * The map is stored as given; requestPage later writes limit and page into this same map.
     */
    public void setRequest(String url, ArrayMap<String, Object> requestParams) {
        this.requestUrl = url;
        this.requestParams = requestParams;
    }

    /**
     * 下一页
     */
    private void requestPage() {
        if (requestParams == null) requestParams = new ArrayMap<>();
        requestParams.put("limit", PAGE_SIZE);
        // After one full page isFirstPage is false and currentPage is 2, so this sends page 2.
        if (isFirstPage) {
            requestParams.put("page", FIRST_PAGE);
        } else {
            requestParams.put("page", currentPage);
        }

        // Each new call replaces currentCall, so replies to older calls are then ignored in
        // handleResponse.
        currentCall = HttpRequestManager.post(requestUrl, requestParams, requestCallback);

        pendingCalls.put(currentCall.getId(), currentCall);
    }

    private void handleResponse(RequestTask requestTask, MissionHistoryBean response) {
        // After clearStateListeners currentCall is null, so late replies are dropped here.
        if (pendingCalls == null || currentCall == null) return;

        int id = requestTask.getId();
        pendingCalls.remove(id);

        // This is a reply to an earlier request, such as one overtaken by a restart from onStart;
        // it has already been removed from pendingCalls and is otherwise ignored.
        if (currentCall.getId() != id) return;
        if (response == null) {
            handleError();
            return;
        }

        List<HistoryBean> responseList = response.getHistory();
        if (responseList == null || responseList.isEmpty()) {
            handleEmptyResult(response);
        } else {
            // The first page replaces the data and rebuilds the index maps from position 0.
            if (isFirstPage) {
                setData(responseList);

                englishIndex.clear();
                chineseIndex.clear();
                mathIndex.clear();
                for (int i = 0; i < responseList.size(); i++) {
                    HistoryBean historyBean = responseList.get(i);
                    int missionSubject = historyBean.getSubject();
                    int missionId = historyBean.getMissionId();
                    if (missionSubject == 1) {
                        englishIndex.put(missionId, i);
                    } else if (missionSubject == 2) {
                        chineseIndex.put(missionId, i);
                    } else if (missionSubject == 3) {
                        mathIndex.put(missionId, i);
                    }
                }

            } else {
                addAllData(responseList);

                // Later pages add to the maps without clearing them, at their list positions
                // after the earlier pages.
                int offset = getDataSize() - responseList.size();
                // If getDataSize() reports 20 after a 10-item page is appended, offset is 10, so
                // the page's third item is stored at 12.
                for (int i = 0; i < responseList.size(); i++) {
                    HistoryBean historyBean = responseList.get(i);
                    int missionSubject = historyBean.getSubject();
                    int missionId = historyBean.getMissionId();
                    if (missionSubject == 1) {
                        englishIndex.put(missionId, offset + i);
                    } else if (missionSubject == 2) {
                        chineseIndex.put(missionId, offset + i);
                    } else if (missionSubject == 3) {
                        mathIndex.put(missionId, offset + i);
                    }
                }
            }

            // A full page means more may follow, so paging advances; a short page, such as 7
            // items, marks the end without advancing currentPage.
            if (responseList.size() >= PAGE_SIZE) {
                isFirstPage = false;
                currentPage++;
            } else {
                noMoreData = true;
            }
            handleLoadedPage(responseList.size(), response);
        }
    }

    /**
     * On the first page the loading view is not switched to its error display; listeners are still
     * told of the failure, with a count of 0 and a null entity.
     */
    private void handleError() {
        if (!isFirstPage) {
            loadingView.showError();
        }

        for (ItemStateListener listener : stateListeners) {
            listener.onLoadFinished(false, 0);

            if (listener instanceof MissionPageListener) {
                ((MissionPageListener) listener).onPageResult(false, 0, null);
            }
        }
    }

    /**
     * Three cases: the end was already reached; the first page is empty, so items are cleared and
     * listeners get success with 0; or a later page is empty, which now marks the end.
     */
    private void handleEmptyResult(MissionHistoryBean response) {
        if (noMoreData) {
            loadingView.setState(1);
        } else if (isFirstPage) {
            clearItems();
            loadingView.setState(0);
            for (ItemStateListener stateListener : stateListeners) {
                stateListener.onLoadFinished(true, 0);

                if (stateListener instanceof MissionPageListener) {
                    ((MissionPageListener) stateListener).onPageResult(true, 0, response);
                }
            }
        } else {
            noMoreData = true;
            loadingView.setState(1);
        }
    }

    /**
     * The footer goes to state 1 once the end is known, else to state 0; listeners get the size of
     * this page, not the total.
     */
    private void handleLoadedPage(int itemSize, MissionHistoryBean response) {
        if (noMoreData) {
            loadingView.setState(1);
        } else {
            loadingView.setState(0);
        }

        for (ItemStateListener stateListener : stateListeners) {
            stateListener.onLoadFinished(true, itemSize);

            if (stateListener instanceof MissionPageListener) {
                ((MissionPageListener) stateListener).onPageResult(true, itemSize, response);
            }
        }
    }


    boolean isNoMoreData() {
        return noMoreData;
    }

    /**
     * Pages only when the holder sits at the last adapter position; loadNextPage still refuses
     * before a full first page or after the end.
     */
    public void loadMoreWhenAttached(BaseRecyclerViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        if (holder.getLayoutPosition() == getItemCount() - 1) {
            loadNextPage();
        }
    }

    /**
     * Besides removing listeners, cancels the running request and sets currentCall and the index
     * maps to null, which makes handleResponse ignore later replies.
     */
    @Override
    public void clearStateListeners() {
        super.clearStateListeners();

        if (currentCall != null) {
            currentCall.cancel();
            currentCall = null;
        }

        if (englishIndex != null) {
            englishIndex.clear();
            englishIndex = null;
        }
        if (chineseIndex != null) {
            chineseIndex.clear();
            chineseIndex = null;
        }
        if (mathIndex != null) {
            mathIndex.clear();
            mathIndex = null;
        }
    }
}
