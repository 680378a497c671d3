/*
 * Contract for an adapter's backing list: replace, append, insert, or remove by item or by index,
 * and read back single items or the whole list.
 */
package com.norteno.dahai.ui.view;

import java.util.List;

/**
 * The list operations shared by the app's RecyclerView adapters.
 */
public interface DataSource<T> {
    void setData(List<T> data);

    void addAllData(List<T> data);

    void addItem(T item);

    void insertItem(int index, T item);

    void removeItem(T item);

    void removeItemAt(int index);

    T getItem(int index);

    List<T> getItems();
}
