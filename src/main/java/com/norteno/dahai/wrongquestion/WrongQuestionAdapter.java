/*
 * Loads wrong questions a page at a time. requestPage posts the stored params with limit 10 and a
 * page number, and the callback hands the newest reply to handleResponse, which replaces the data
 * on page 1 and appends after that. A full page of 10 advances the page counter, a shorter or
 * empty page sets noMoreData, and the footer loading view's state follows. Paging continues when
 * the row at the last adapter position attaches, and WrongQuestionPageListener listeners also
 * receive each parsed response. setLoadingView has to come before onStart, which calls the loading
 * view directly.
 */
package com.norteno.dahai.wrongquestion;

import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.norteno.dahai.R;
import com.norteno.dahai.httprequest.HttpRequestManager;
import com.norteno.dahai.httprequest.RequestTask;
import com.norteno.dahai.httprequest.callback.FinalTypeCaptureCallback;
import com.norteno.dahai.model.HttpResult;
import com.norteno.dahai.model.WrongQuestionResult;
import com.norteno.dahai.model.question.MissionLastBean;
import com.norteno.dahai.model.question.QuestionContent;
import com.norteno.dahai.tools.DateUtils;
import com.norteno.dahai.ui.view.LoadingView;
import com.norteno.dahai.ui.widget.BaseRecyclerViewAdapter;
import com.norteno.dahai.ui.widget.BaseRecyclerViewHolder;
import com.norteno.dahai.ui.widget.CustomHorScrollView;
import com.norteno.dahai.ui.widget.QuestionView;

import java.util.List;

import okhttp3.Request;

public class WrongQuestionAdapter extends BaseRecyclerViewAdapter<QuestionContent> {

    private static final int PAGE_SIZE = 10;
    private static final int FIRST_PAGE = 1;

    private String requestUrl;
    private ArrayMap<String, Object> requestParams;
    private RequestTask currentCall;

    /**
     * Read at click time, so it may be set after rows are bound; while it is null the mission link
     * does nothing.
     */
    private CustomHorScrollView.ButtonClickListener missionClickListener;

    private LoadingView loadingView;
    /**
     * Requests awaiting a reply, keyed by task id; handleResponse removes each one as it arrives.
     */
    private SparseArray<RequestTask> pendingCalls;
    /**
     * While true every request asks for page 1 and loadNextPage does nothing.
     */
    private boolean isFirstPage = true;
    private boolean noMoreData = false;
    private int currentPage = FIRST_PAGE;

    /**
     * A null wrapper or a network failure goes to handleError; a null inner result also ends
     * there, but only after the stale-call check in handleResponse.
     */
    private FinalTypeCaptureCallback<HttpResult<WrongQuestionResult>> requestCallback = new FinalTypeCaptureCallback<HttpResult<WrongQuestionResult>>() {
        @Override
        public void onSuccess(RequestTask requestTask, @Nullable HttpResult<WrongQuestionResult> result) {
            if (result == null) handleError();
            else {
                WrongQuestionResult response = result.getResult();
                handleResponse(requestTask, response);
            }
        }

        @Override
        public void onFailure(Request request, Exception e) {
            super.onFailure(request, e);
            handleError();
        }
    };


    public interface WrongQuestionPageListener<T> extends ItemStateListener {
        /**
         * Item加载状态的分页监听
         */
        void onPageResult(boolean isSuccess, int itemSize, T entity);
    }


    @Override
    public void convertItem(BaseRecyclerViewHolder baseViewHolder, QuestionContent item, int position) {
        bindItem(baseViewHolder, item, position);
    }

    /**
     * Goes through loadMoreWhenAttached, which calls the base method itself.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        loadMoreWhenAttached((BaseRecyclerViewHolder) holder);
    }

    public WrongQuestionAdapter(List<QuestionContent> data) {
        this(data, -1);
    }

    public WrongQuestionAdapter(List<QuestionContent> data, int containerResId) {
        super(data, containerResId);
        pendingCalls = new SparseArray<>();
    }

    public WrongQuestionAdapter(@LayoutRes int containerResId) {
        this(null, containerResId);
    }

    /**
     * The question view gets the log and the item, and the date is formatted from the update time.
     * The mission link's visibility is set on every bind, because rows are recycled.
     */
    public void bindItem(BaseRecyclerViewHolder holder, final QuestionContent content, int position) {
        QuestionView questionView = holder.getView(R.id.questionview);
        questionView.setData(content.getLog(), content, true);
        String date = DateUtils.formatDate(content.getUpdatedDate());
        holder.setText(R.id.tv_date, date);
        final TextView missionText = holder.getView(R.id.tv_mission);
        List<MissionLastBean> beans = content.getMissionLastBean();
        // Only the first mission is shown and passed on click. Without one the view is hidden.
        if (beans != null && !beans.isEmpty()) {
            final MissionLastBean mission = beans.get(0);
            if (mission != null) {
                missionText.setVisibility(View.VISIBLE);
                missionText.setText(mission.getName());
                missionText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (missionClickListener != null) {
                            missionClickListener.onButtonClick(mission);
                        }
                    }
                });
            } else {
                missionText.setVisibility(View.GONE);
            }
        } else {
            missionText.setVisibility(View.GONE);
        }

    }


    void setOnMissionClickListener(CustomHorScrollView.ButtonClickListener listener) {
        missionClickListener = listener;
    }

    /**
     * Sets the view as the footer. Reload re-requests page 1 directly while still on the first
     * page, else goes through loadNextPage. The last call checks at once whether the footer is
     * already the last row.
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
     * Restart: clears items, resets paging to page 1 and shows loading before the request.
     */
    @Override
    public void onStart() {
        super.onStart();

        clearItems();
        isFirstPage = true;
        noMoreData = false;
        currentPage = FIRST_PAGE;
        loadingView.showLoading();
        requestPage();

    }


    /**
     * Re-sends the request for the page the current flags choose, keeping existing items.
     */
    @Override
    public void onReset() {
        super.onReset();
        requestPage();
    }


    private void loadNextPage() {
        if (!isFirstPage && !noMoreData) {
            loadingView.showLoading();
            requestPage();
        }
    }

    /**
     * The map is stored as given and later receives the limit and page entries.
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
        // After one full page currentPage is 2, so the second request sends page 2.
        if (isFirstPage) {
            requestParams.put("page", FIRST_PAGE);
        } else {
            requestParams.put("page", currentPage);
        }

        currentCall = HttpRequestManager.post(requestUrl, requestParams, requestCallback);

        pendingCalls.put(currentCall.getId(), currentCall);
    }

    private void handleResponse(RequestTask requestTask, WrongQuestionResult response) {
        if (pendingCalls == null || currentCall == null) return;

        int id = requestTask.getId();
        pendingCalls.remove(id);

        // This is a reply to an older call, such as one sent before a filter change restarted
        // paging; it is dropped.
        if (currentCall.getId() != id) return;
        if (response == null) {
            handleError();
            return;
        }

        List<QuestionContent> responseList = response.getList();
        if (responseList == null || responseList.isEmpty()) {
            handleEmptyResult(response);
        } else {
            if (isFirstPage) {
                setData(responseList);
            } else {
                addAllData(responseList);
            }

            // 10 or more items keeps paging going; 4 items, for example, ends it.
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
     * A failure on page 1 leaves the loading view as it is; on later pages it shows its error,
     * from which reload can retry.
     */
    private void handleError() {
        if (!isFirstPage) {
            loadingView.showError();
        }

        for (ItemStateListener listener : stateListeners) {
            listener.onLoadFinished(false, 0);

            if (listener instanceof WrongQuestionPageListener) {
                ((WrongQuestionPageListener) listener).onPageResult(false, 0, null);
            }
        }
    }

    /**
     * If the end is already known, only the footer is updated. On page 1 the list is cleared and
     * listeners get success with 0. On a later page the empty reply marks the end.
     */
    private void handleEmptyResult(WrongQuestionResult response) {
        if (noMoreData) {
            loadingView.setState(1);
        } else if (isFirstPage) {
            clearItems();
            loadingView.setState(0);
            for (ItemStateListener stateListener : stateListeners) {
                stateListener.onLoadFinished(true, 0);

                if (stateListener instanceof WrongQuestionPageListener) {
                    ((WrongQuestionPageListener) stateListener).onPageResult(true, 0, response);
                }
            }
        } else {
            noMoreData = true;
            loadingView.setState(1);
        }
    }

    /**
     * Listeners receive the size of this page, not the running total.
     */
    private void handleLoadedPage(int itemSize, WrongQuestionResult response) {
        if (noMoreData) {
            loadingView.setState(1);
        } else {
            loadingView.setState(0);
        }

        for (ItemStateListener stateListener : stateListeners) {
            stateListener.onLoadFinished(true, itemSize);

            if (stateListener instanceof WrongQuestionPageListener) {
                ((WrongQuestionPageListener) stateListener).onPageResult(true, itemSize, response);
            }
        }
    }


    boolean isNoMoreData() {
        return noMoreData;
    }

    /**
     * Only the last position triggers a load, and loadNextPage adds its own first-page and end
     * checks.
     */
    public void loadMoreWhenAttached(BaseRecyclerViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        if (holder.getLayoutPosition() == getItemCount() - 1) {
            loadNextPage();
        }
    }

    /**
     * Also cancels the current request, which makes handleResponse ignore any later reply, and
     * drops the mission click listener.
     */
    @Override
    public void clearStateListeners() {
        super.clearStateListeners();

        if (currentCall != null) {
            currentCall.cancel();
            currentCall = null;
        }
        missionClickListener = null;
    }
}
