/*
 * Adapter whose rows come from a POST. setRequest stores the URL and the params, and onStart or
 * onReset sends the request. The one shared callback passes each response to handleResult, which
 * applies it only if it answers the newest request. handleResult then reports the outcome to
 * stateListeners. currentRequest and pendingRequests are the state shared between sending and
 * handling.
 */
package com.norteno.dahai.ui.widget;

import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.util.SparseArray;

import com.norteno.dahai.httprequest.HttpRequestManager;
import com.norteno.dahai.httprequest.RequestTask;
import com.norteno.dahai.httprequest.callback.FinalTypeCaptureCallback;
import com.norteno.dahai.model.HttpResult;
import com.norteno.dahai.model.SchoolBean;
import com.norteno.dahai.model.SchoolListBean;

import java.util.List;

import okhttp3.Request;

/**
 * Loads its school list by POSTing to apiUrl. Listeners get onLoadFinished(false, 0) on error,
 * (true, 0) on an empty result, and (true, size) once data is set.
 */
public class SchoolListAdapter extends BaseRecyclerViewAdapter<SchoolBean> {
    private ArrayMap<String,Object> params;
    /**
     * The newest request sent; it stays null until the first onStart or onReset, and handleResult
     * ignores responses while it is null.
     */
    private RequestTask currentRequest;
    private String apiUrl;

    /**
     * One callback instance serves every request; the RequestTask passed to onSuccess tells
     * handleResult which request answered.
     */
    private FinalTypeCaptureCallback requestCallback=new FinalTypeCaptureCallback<HttpResult<SchoolListBean>>() {
        @Override
        public void onSuccess(RequestTask requestTask, @Nullable HttpResult<SchoolListBean> data) {
            // A null body is treated as an error, not as an empty list.
            if (data==null)
                showError();
            else
                handleResult(requestTask,data.getResult());
        }

        @Override
        public void onFailure(Request request, Exception e) {
            // onFailure gets no RequestTask, so any failure, whichever request it belongs to,
            // reaches the listeners as an error.
            super.onFailure(request, e);
            showError();
        }
    };

    /**
     * Keyed by task id. Every response removes its own entry, whether or not it is the latest; a
     * newer request removes the entry of the one it cancels.
     */
    private SparseArray<RequestTask> pendingRequests=new SparseArray<>();

    public SchoolListAdapter() {
        this(null,-1);
    }

    public SchoolListAdapter(@LayoutRes int layoutResId) {
        this(null,layoutResId);
    }

    public SchoolListAdapter(List<SchoolBean> list){
        this(list,-1);
    }

    public SchoolListAdapter(List<SchoolBean> list, @LayoutRes int layoutResId) {
        super(list,layoutResId);
    }

    @Override
    public void convertItem(BaseRecyclerViewHolder holder, SchoolBean schoolBean, int position) {

    }

    @Override
    public void onStart() {
        super.onStart();
        requestData();
    }

    @Override
    public void onReset() {
        super.onReset();
        requestData();
    }

    /**
     * Only stores the values. They take effect on the next onStart or onReset, so call this before
     * either.
     */
    public void setRequest(String url,ArrayMap<String,Object> requestParams){
        this.apiUrl=url;
        this.params=requestParams;
    }

    private void requestData(){
        // A null map is replaced once with an empty one, and later requests reuse that same
        // instance.
        if (params==null)
            params=new ArrayMap<>();
        // An older request still in flight is cancelled, so its failure can't show over this one.
        if (currentRequest!=null){
            currentRequest.cancel();
            pendingRequests.remove(currentRequest.getId());
        }
        // The returned task is kept both as the newest request and in the map under its id, which
        // handleResult matches against.
        currentRequest= HttpRequestManager.post(apiUrl,params,requestCallback);
        pendingRequests.put(currentRequest.getId(),currentRequest);
    }

    private void handleResult(RequestTask requestTask,SchoolListBean data){
        // A response that arrives before any request was started is ignored.
        if (pendingRequests==null || currentRequest==null)
            return;

        // The entry is removed even for stale responses, so responses that lose the race still
        // leave the map.
        int id=requestTask.getId();
        pendingRequests.remove(id);
        // only the latest request updates the list
        if (currentRequest.getId()==id){
            // data here is the result inside the HttpResult; a missing result is an error, while a
            // missing list inside it counts as empty.
            if (data==null)
                showError();
            else {
                List<SchoolBean> list=data.getList();
                // A null list and an empty list both lead to the empty state.
                if (list==null || list.isEmpty())
                    showEmpty();
                else {
                    // The list goes to the adapter before listeners hear of it; e.g. 12 schools
                    // give onLoadFinished(true, 12).
                    setData(list);
                    notifyLoaded(list.size());
                }
            }
        }
    }

    /**
     * The three notifiers differ only in their arguments: listeners tell an error from a load by
     * the first one, and an empty load from a filled one by the size.
     */
    private void showError(){
        for (ItemStateListener listener:stateListeners){
            listener.onLoadFinished(false,0);
        }
    }

    private void showEmpty(){
        for (ItemStateListener listener:stateListeners){
            listener.onLoadFinished(true,0);
        }
    }

    private void notifyLoaded(int size){
        for (ItemStateListener listener:stateListeners){
            listener.onLoadFinished(true,size);
        }
    }
}
