/*
 * Shows a list of history strings, one text row each, using the caller's list as given.
 */
package com.norteno.dahai.adapter;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norteno.dahai.R;

import java.util.List;

public class HistoryAdapter extends ArrayAdapter<String> {

  private LayoutInflater inflater;
  private List<String> items;

  public HistoryAdapter(@NonNull Context context, @LayoutRes int resource, List<String> items) {
    // The resource goes to ArrayAdapter, but rows are inflated from item_history in getView, and
    // getCount reads the items list rather than the base storage.
    super(context, resource);
    inflater = LayoutInflater.from(context);
    this.items = items;
  }

  @Override
  public int getCount() {
    // A null list shows as empty.
    return items == null ? 0 : items.size();
  }

  @NonNull
  @Override
  public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
    HistoryViewHolder viewHolder;
    // New rows build a holder and store it in the tag; recycled rows take it back, saving
    // findViewById on each bind.
    if (convertView == null) {
      viewHolder = new HistoryViewHolder();
      convertView = inflater.inflate(R.layout.item_history, parent, false);
      viewHolder.historyText = (TextView) convertView.findViewById(R.id.tv_history);
      convertView.setTag(viewHolder);
    } else {
      viewHolder = (HistoryViewHolder) convertView.getTag();
    }
    viewHolder.historyText.setText(items.get(position));
    return convertView;
  }

  private class HistoryViewHolder {
    TextView historyText;
  }
}
