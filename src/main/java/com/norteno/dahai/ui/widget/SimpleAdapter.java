/*
 * A generic RecyclerView adapter that inflates one layout per item, binds it through onBindItem,
 * and can fill its list from an HTTP endpoint. load or setRequest stores the URL and parameters,
 * and fetch posts them and records the task. The response callback parses a status/result/list
 * JSON envelope with Gson into the item type taken from the subclass. Only the response to the
 * latest fetch replaces the items; earlier responses are just dropped from the pending set. The
 * DataSource methods edit the same list in place and refresh the whole view each time.
 */
package com.norteno.dahai.ui.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.norteno.dahai.httprequest.HttpRequestManager;
import com.norteno.dahai.httprequest.RequestTask;
import com.norteno.dahai.httprequest.callback.FinalTypeCaptureCallback;
import com.norteno.dahai.ui.view.DataSource;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SimpleAdapter<T> extends RecyclerView.Adapter implements DataSource<T> {
    private ItemClickListener itemClickListener;
    private int layoutResId;
    private Context context;
    private List<T> items = new ArrayList<>();
    /**
     * Keyed by request id; fetch adds entries and a parsed response removes its own.
     */
    private SparseArray<RequestTask> pendingRequests; // requests which on progress
    private Gson gson;

    private String url;
    private Type itemType;
    private ArrayMap<String, Object> params;
    private RequestTask currentRequest;

    private DataStatusListener dataStatusListener;

    public SimpleAdapter(Context context, int layoutResId) {
        this.context = context;
        this.layoutResId = layoutResId;
        pendingRequests = new SparseArray<>();
        gson = new Gson();
        // Derives the element type from this subclass via resolveTypeArgument; Gson uses it to
        // build each list entry.
        itemType = FinalTypeCaptureCallback.resolveTypeArgument(getClass());
    }

    public void setDataStatusListener(DataStatusListener listener) {
        dataStatusListener = listener;
    }

    /**
     * Only stores the URL with empty parameters; nothing is requested until fetch.
     */
    public void load(String url) {
        setRequest(url, null);
    }

    public void setRequest(String url, ArrayMap<String, Object> params) {
        this.url = url;
        // A null map becomes an empty one, so fetch always sends a parameter map.
        this.params = params == null ? new ArrayMap<String, Object>() : params;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public SimpleHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(layoutResId, parent, false);
        // One listener per view; it reads the position from the tag that bindViewHolder sets.
        view.setOnClickListener(new ViewClickHandler());
        return new SimpleHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((SimpleHolder) holder, position);
    }

    public void bindViewHolder(SimpleHolder holder, int position) {
        // The tag holds the position at the last bind, which is what a click reports.
        holder.itemView.setTag(position);
        onBindItem(holder, items.get(position));
    }

    public abstract void onBindItem(SimpleHolder holder, T item);

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void fetch() {
        // url must have been set through load or setRequest first. Each call replaces
        // currentRequest, which makes earlier in-flight responses stale.
        currentRequest = HttpRequestManager.post(url, params,requestCallback);
        pendingRequests.put(currentRequest.getId(), currentRequest);
    }

    private final FinalTypeCaptureCallback<String> requestCallback = new FinalTypeCaptureCallback<String>() {
        @Override
        public void onSuccess(RequestTask requestTask, @Nullable String body) {
            try {
                JSONObject jsonObject = new JSONObject(body);
                List<T> data = new ArrayList<>();

                // Any status other than 1, or a missing result or list, yields an empty list that
                // still replaces the items; for example {"status":0} clears the adapter.
                if (1 == jsonObject.optInt("status")) {
                    JSONObject result = jsonObject.optJSONObject("result");
                    if (result != null) {
                        // paging object
                        JSONArray array = result.optJSONArray("list");
                        if (array != null) {
                            int length = array.length();
                            for (int i = 0; i < length; i++) {
                                // Each element is read back as a JSON string and deserialized into
                                // itemType one at a time.
                                data.add(gson.fromJson(array.getString(i), itemType));
                            }
                        }
                    }
                }

                onDataLoaded(requestTask, data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        @Override
        public void onFailure(Request request, Exception e) {
            super.onFailure(request, e);
        }
    };


    private void onDataLoaded(RequestTask requestTask, List<T> data) {
        if (pendingRequests == null || currentRequest == null) {
            return;
        }
        final int key = requestTask.getId();
        pendingRequests.remove(key);
        // Only the latest request's data is applied; an older response is removed from the pending
        // set without touching the items.
        if (currentRequest.getId() == key) {
            items = data;
            notifyDataSetChanged();
        }
    }

    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public void setData(List<T> data) {
        // A null list is ignored; otherwise the given list itself becomes the backing list, so
        // later edits through this adapter also change the caller's list.
        if (data != null) {
            items = data;
            notifyDataSetChanged();
        }
    }

    @Override
    public void addAllData(List<T> data) {
        if (data != null) {
            items.addAll(data);
            notifyDataSetChanged();
        }
    }
    @Override
    public void addItem(T object) {
        if (object != null) {
            items.add(object);
            notifyDataSetChanged();
        }
    }
    @Override
    public void insertItem(int index, T object) {
        if (items != null) {
            // index must lie between 0 and the current size, or List.add throws.
            items.add(index, object);
            notifyDataSetChanged();
        }
    }
    @Override
    public void removeItem(T object) {
        if (items != null && !items.isEmpty()) {
            // Removes the first element equal to object; the view is refreshed even when nothing
            // was removed.
            items.remove(object);
            notifyDataSetChanged();
        }
    }
    @Override
    public void removeItemAt(int index) {
        if (items != null && !items.isEmpty()) {
            // index must be within range, or List.remove throws.
            items.remove(index);
            notifyDataSetChanged();
        }
    }

    @Override
    public T getItem(int index) {
        return items.get(index);
    }

    @Override
    public List<T> getItems() {
        // Returns the backing list itself, not a copy.
        return items;
    }

    private final class ViewClickHandler implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The tag is null for views that were never bound, and such clicks are ignored.
            if (itemClickListener != null && v.getTag() != null) {
                itemClickListener.onItemClick((Integer) v.getTag());
            }
        }
    }

    public interface ItemClickListener {
        void onItemClick(int pos);
    }

    public interface DataStatusListener {
        void onDataStatusChanged(boolean isSuccessful, int itemCount);
    }
}
