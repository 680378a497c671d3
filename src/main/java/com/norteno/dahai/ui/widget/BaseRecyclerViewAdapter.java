/*
 * Generic RecyclerView adapter over a list of items with an optional header view at adapter
 * position 0 and an optional footer view at the last position. Subclasses bind each item in
 * convertItem and get item views either from layoutResId or from createItemView. Every method that
 * notifies the RecyclerView converts a data index to an adapter position by adding one when a
 * header is set. bindItemView stores the data index in the item view's tag, and the click handlers
 * read it back from there. Click listeners must be set before holders are created, because the
 * handlers are attached only in createHolder.
 */
package com.norteno.dahai.ui.widget;

import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norteno.dahai.ui.view.DataSource;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused", "UnusedReturnValue"})
public abstract class BaseRecyclerViewAdapter<T> extends RecyclerView.Adapter implements DataSource<T> {

    public interface ItemStateListener {
        void onFirstPageLoaded(boolean success, int itemCount, boolean refreshed);

        void onLoadFinished(boolean success, int itemCount);
    }

    public interface ItemLongClickListener {
        void onItemLongClick(int position);
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    // Header and footer view types; a subclass's getItemType should return neither of these, and
    // -1 means "use the default type".
    private static final int ITEM_TYPE_HEADER = 4096;
    private static final int ITEM_TYPE_FOOTER = 4097;

    private View headerView;
    private View footerView;
    private LayoutInflater inflater;
    private List<T> data;
    // -1 means no layout resource, so createItemView has to supply the item views.
    private int layoutResId = -1;
    // -1 means item views keep their own background.
    private int backgroundResId = -1;

    public ArrayList<ItemStateListener> stateListeners;
    private ItemClickListener itemClickListener;
    private ItemLongClickListener itemLongClickListener;

    // A null list becomes an empty one, so data is never null after construction.
    public BaseRecyclerViewAdapter(List<T> data, @LayoutRes int layoutResId) {
        if (data != null) {
            this.data = data;
        } else {
            this.data = new ArrayList<>();
        }
        this.layoutResId = layoutResId;
        this.stateListeners = new ArrayList<>();
    }

    public BaseRecyclerViewAdapter(List<T> data) {
        this(data, -1);
    }

    // Compares by identity, so the same listener object is registered at most once.
    public void addStateListener(ItemStateListener l) {
        for (ItemStateListener o : stateListeners) {
            if (o == l) {
                return;
            }
        }
        stateListeners.add(l);
    }

    public void removeStateListener(ItemStateListener l) {
        stateListeners.remove(l);
    }

    public BaseRecyclerViewHolder createHolder(ViewGroup parent, int viewType) {
        BaseRecyclerViewHolder holder;
        if (viewType == ITEM_TYPE_HEADER) {
            holder = new BaseRecyclerViewHolder(headerView);
        } else if (viewType == ITEM_TYPE_FOOTER) {
            holder = new BaseRecyclerViewHolder(footerView);
        } else {
            View view;
            // Without a layout resource, the subclass's createItemView supplies the view for this
            // view type.
            if (this.layoutResId == -1) {
                view = createItemView(parent, viewType);
            } else {
                if (inflater == null) {
                    inflater = LayoutInflater.from(parent.getContext());
                }
                view = inflater.inflate(layoutResId, parent, false);
            }
            if (backgroundResId != -1) {
                view.setBackgroundResource(backgroundResId);
            }

            // The handlers are attached only when a holder is created, so a listener set after the
            // first holders exist does not reach those views.
            if (this.itemClickListener != null) {
                view.setOnClickListener(new ClickHandler());
            }

            if (this.itemLongClickListener != null) {
                view.setOnLongClickListener(new LongClickHandler());
            }

            holder = newViewHolder(view);
        }
        return holder;
    }

    public void bindItemView(BaseRecyclerViewHolder holder, int position) {
        int type = getItemViewType(position);
        // Header and footer views are shown as given and have no item to bind.
        if (type == ITEM_TYPE_HEADER || type == ITEM_TYPE_FOOTER) {
            return;
        }
        // The data index is saved as the tag so ClickHandler and LongClickHandler can report it
        // without a holder.
        final int dataPosition = getDataPosition(holder);
        holder.itemView.setTag(dataPosition);
        final T item = getItem(dataPosition);
        convertItem(holder, item, dataPosition);
    }

    @Override
    public int getItemCount() {
        // Each of header and footer adds one row; with 5 items and both set, the count is 7.
        if (headerView == null && footerView == null) {
            return data.size();
        } else if (headerView != null && footerView != null) {
            return data.size() + 2;
        } else {
            return data.size() + 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemView((BaseRecyclerViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        // The header check comes first, so with both views and no items, position 0 is the header
        // and position 1 is the footer.
        if (position == 0 && headerView != null) {
            type = ITEM_TYPE_HEADER;
        } else if (footerView != null && position == getItemCount() - 1) {
            type = ITEM_TYPE_FOOTER;
        } else {
            type = getItemType(position);
            // super.getItemViewType returns 0, so all plain items share one type unless
            // getItemType is overridden.
            if (type == -1) {
                type = super.getItemViewType(position);
            }
        }
        return type;
    }

    public int getItemType(int position) {
        return -1;
    }

    // Uses the layout position; with a header, layout position 3 gives data index 2.
    public int getDataPosition(BaseRecyclerViewHolder holder) {
        if (headerView == null) {
            return holder.getLayoutPosition();
        } else {
            return holder.getLayoutPosition() - 1;
        }
    }

    // Empty lifecycle hooks that subclasses may override.
    public void onStart() {

    }

    public void onStop() {

    }

    public void onReset() {

    }

    @Override
    public void setData(List<T> data) {
        // A null list is ignored; a non-null one is stored by reference, so later changes the
        // caller makes to it are shared with the adapter.
        if (data != null) {
            this.data = data;
            notifyDataSetChanged();
        }
    }

    @Override
    public void addAllData(List<T> data) {
        if (data != null) {
            // The first new adapter position; with 3 items and a header, the new rows start at
            // position 4.
            int start = this.data.size() + (headerView != null ? 1 : 0);
            this.data.addAll(data);
            notifyItemRangeInserted(start, data.size());
        }
    }

    @Override
    public void addItem(T t) {
        addItemAnimated(t, false);
    }

    public void addItemAnimated(T t, boolean animated) {
        if (t != null) {
            data.add(t);
            if (animated) {
                // The new item's data index is size - 1, shifted by one for the header.
                notifyItemInserted(data.size() - 1 + (headerView != null ? 1 : 0));
            } else {
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public void insertItem(int index, T item) {
        insertItemAnimated(index, item, false);
    }

    public void insertItemAnimated(int index, T item, boolean animated) {
        if (item != null) {
            // List.add throws when index is outside 0..size.
            this.data.add(index, item);

            if (animated) {
                if (headerView != null) {
                    index = index + 1;
                }
                notifyItemInserted(index);
            } else {
                notifyDataSetChanged();
            }
        }
    }

    @Override
    @SuppressWarnings({"SuspiciousMethodCalls"})
    public void removeItem(T t) {
        if (t != null) {
            // Removes only the first element equal to t.
            data.remove(t);
            notifyDataSetChanged();
        }
    }

    @Override
    public void removeItemAt(int index) {
        removeItemAtAnimated(index, false);
    }

    public void removeItemAtAnimated(int index, boolean animated) {
        // Removes the data first; the header shift is applied only to the position that is
        // reported.
        data.remove(index);
        if (animated) {
            if (headerView != null) {
                index = index + 1;
            }
            notifyItemRemoved(index);
        } else {
            notifyDataSetChanged();
        }
    }

    public void clearItems() {
        data.clear();
        notifyDataSetChanged();
    }

    // position is a data index here and is shifted to an adapter position before notifying.
    public void updateItem(int position, T item) {
        if (headerView != null) {
            position = position + 1;
        }

        if (item == null) {
            notifyItemChanged(position);
        } else {
            // A non-null item is passed as a payload for a partial rebind.
            notifyItemChanged(position, item);
        }
    }

    @Override
    public T getItem(int position) {
        // Only the upper bound is checked: past the end this returns null, and a negative index
        // makes List.get throw.
        if (data != null && (position < data.size())) {
            return data.get(position);
        }
        return null;
    }

    @Override
    public List<T> getItems() {
        // Returns the adapter's own list, not a copy.
        return this.data;
    }

    public int getDataSize() {
        return data.size();
    }

    // Inflated with the RecyclerView as parent to get layout params, without attaching it;
    // setHeaderView does not notify, so positions change at the next refresh.
    public void addHeader(@LayoutRes int resId, RecyclerView parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        setHeaderView(inflater.inflate(resId, parent, false));
    }

    public void addFooter(@LayoutRes int resId, RecyclerView parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        setFooterView(inflater.inflate(resId, parent, false));
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    public void setFooterView(View footerView) {
        this.footerView = footerView;
    }

    public View getHeaderView() {
        return this.headerView;
    }

    public View getFooterView() {
        return this.footerView;
    }

    public void setBackgroundRes(@DrawableRes int resId) {
        this.backgroundResId = resId;
    }

    public void setOnItemClickListener(ItemClickListener l) {
        this.itemClickListener = l;
    }

    public void setOnItemLongClickListener(ItemLongClickListener l) {
        this.itemLongClickListener = l;
    }

    public abstract void convertItem(BaseRecyclerViewHolder holder, T item, int position);

    public View createItemView(ViewGroup parent, int viewType) {
        return null;
    }

    // Reports the data index saved in the tag; a view with no tag is ignored.
    private final class ClickHandler implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (itemClickListener != null && view.getTag() != null) {
                itemClickListener.onItemClick((int) view.getTag());
            }
        }
    }

    private final class LongClickHandler implements View.OnLongClickListener {

        /**
         * Returns true, consuming the long press, only when a listener handled it.
         */
        @Override
        public boolean onLongClick(View view) {
            if (itemLongClickListener != null && view.getTag() != null) {
                itemLongClickListener.onItemLongClick((int) view.getTag());
                return true;
            }
            return false;
        }
    }

    // Subclasses can override this to return their own holder subtype.
    public BaseRecyclerViewHolder newViewHolder(View itemView) {
        return new BaseRecyclerViewHolder(itemView);
    }

    public void clearStateListeners() {
        stateListeners.clear();
    }

}
