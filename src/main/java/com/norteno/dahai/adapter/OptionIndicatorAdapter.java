/*
 * Shows one numbered button per submitted answer, styled correct or wrong from its judge value,
 * with at most one button selected at a time. Positions map to answer keys through a key list
 * copied from the map at construction, and a parallel selected array tracks the single selection,
 * starting at the first button. A click moves the selection, redraws all buttons and reports the
 * position to the listener.
 */
package com.norteno.dahai.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.norteno.dahai.R;
import com.norteno.dahai.model.MissionResult;

import java.util.ArrayList;
import java.util.Map;

public class OptionIndicatorAdapter extends RecyclerView.Adapter<OptionIndicatorAdapter.IndicatorViewHolder> {

  // 0表示选择错误，1表示选择正确，其他值表示尚未修改
  private Map<Integer, MissionResult.SubmitAnswer> answers;
  private ArrayList<Integer> answerKeys;
  private boolean[] selected;
  private Context context;
  private OnIndicatorClickListener indicatorClickListener;

  public OptionIndicatorAdapter(Context context, Map<Integer, MissionResult.SubmitAnswer> answers) {
    this.context = context;
    this.answers = answers;
    if (answers != null) {
      answerKeys = new ArrayList<>();
      // Keys are copied once, so position order is the map's iteration order at construction.
      answerKeys.addAll(answers.keySet());
      selected = new boolean[answerKeys.size()];
      // An empty map leaves nothing selected.
      if (selected.length != 0) {
        selected[0] = true;
      }
    }
  }

  class IndicatorViewHolder extends RecyclerView.ViewHolder {

    private Button button;

    public IndicatorViewHolder(View itemView) {
      super(itemView);
      button = (Button) itemView;
    }
  }

  @Override
  public IndicatorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(context).inflate(R.layout.item_indicator_question, parent, false);
    return new IndicatorViewHolder(view);
  }

  @Override
  public void onBindViewHolder(IndicatorViewHolder viewHolder, final int position) {
    // Judge 0 gets the error selector and 1 the correct selector; other values leave the button's
    // background and text colour as they were.
    int result = answers.get(answerKeys.get(position)).getJudge();
    ColorStateList trueTextColor = context.getResources().getColorStateList(R.color.selector_indicator_correct_text_color);
    ColorStateList falseTextColor = context.getResources().getColorStateList(R.color.selector_indicator_error_text_color);
    // Labels are one-based: position 0 shows "1".
    viewHolder.button.setText(String.valueOf(position + 1));
    if (result == 0) {
      viewHolder.button.setBackgroundResource(R.drawable.selector_indicator_error);
      viewHolder.button.setTextColor(falseTextColor);
    } else if (result == 1) {
      viewHolder.button.setBackgroundResource(R.drawable.selector_indicator_correct);
      viewHolder.button.setTextColor(trueTextColor);
    }
    viewHolder.button.setSelected(selected[position]);
    viewHolder.button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Clearing first means only the clicked button stays selected; notifyDataSetChanged also
        // redraws the previously selected one.
        clearSelection();
        selected[position] = true;
        notifyDataSetChanged();
        if (indicatorClickListener != null) {
          indicatorClickListener.onIndicatorClick(position);
        }
      }
    });
  }

  @Override
  public int getItemCount() {
    return answers == null ? 0 : answers.size();
  }

  private void clearSelection() {
    for (int i = 0; i < selected.length; i++) {
      selected[i] = false;
    }
  }

  /**
   * Unlike a click, this does not notify, so the caller must refresh the list to show the new
   * selection, and the position must be within the key list.
   */
  public void selectPosition(int position) {
    clearSelection();
    selected[position] = true;
  }

  public void setOnIndicatorClickListener(OnIndicatorClickListener listener) {
    this.indicatorClickListener = listener;
  }

  public interface OnIndicatorClickListener {
    void onIndicatorClick(int position);
  }
}
