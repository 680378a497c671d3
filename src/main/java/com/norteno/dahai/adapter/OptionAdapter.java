/*
 * Binds the answer options of one question to list rows: an index label, HTML/LaTeX text, a grid
 * of option images, a correct mark and a background colour. Row position indexes three parallel
 * structures handed in by the caller: options, results and wrongFlags, which must be at least as
 * long as options. readOnly and highlightChecked pick the background: wrong options are tinted
 * when not read-only, and result 0 is tinted in read-only mode when highlightChecked is set.
 */
package com.norteno.dahai.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.logging.util.Logger;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.norteno.dahai.R;
import com.norteno.dahai.model.question.Option;
import com.norteno.dahai.tools.ImageClickListener;
import com.norteno.dahai.ui.view.LaTexTextView;

import java.util.List;

public class OptionAdapter extends ArrayAdapter<Option> {

  public static final String TAG = OptionAdapter.class.getSimpleName();

  private RequestOptions requestOptions = new RequestOptions();
  private LayoutInflater inflater;
  private int errorColor;
  private int checkedColor;
  // 内容字体颜色
  private int contentColor;
  // 选中答案
  private int[] results;
  private boolean[] wrongFlags;
  private List<List<Option>> options;
  private boolean readOnly = false;
  private boolean highlightChecked = false;

  /**
   * The arrays are used by reference: changing results or wrong flags in them and refreshing the
   * list changes what the rows show.
   */
  public OptionAdapter(@NonNull Context context, @LayoutRes int resource, List<List<Option>> options, int[] results, boolean[] wrongFlags, boolean highlightChecked, boolean readOnly) {
    super(context, resource);
    inflater = LayoutInflater.from(context);
    this.options = options;
    this.results = results;
    this.wrongFlags = wrongFlags;
    errorColor = context.getResources().getColor(R.color.colorOptionError);
    checkedColor = context.getResources().getColor(R.color.colorOptionChecked);
    contentColor = context.getResources().getColor(R.color.colorContentText);
    this.highlightChecked = highlightChecked;
    this.readOnly = readOnly;

    // 图片粘贴校准宽高
    int optionImageWH = context.getResources().getDimensionPixelSize(R.dimen.option_image_size);
    // Every option image is decoded to a square of option_image_size pixels, and dontAnimate shows
    // each image without Glide's transition.
    requestOptions.override(optionImageWH, optionImageWH);
    requestOptions.dontAnimate();
  }

  @Override
  public int getCount() {
    return options.size();
  }

  @NonNull
  @Override
  public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {

    OptionViewHolder viewHolder;
    // 选项容器
    if (convertView == null) {
      viewHolder = new OptionViewHolder();
      convertView = inflater.inflate(R.layout.item_option, null, false);

      viewHolder.container = convertView.findViewById(R.id.layout_option);
      // 选项对错
      viewHolder.resultIcon = (ImageView) convertView.findViewById(R.id.img_result);
      // 选项内容
      viewHolder.optionText = (LaTexTextView) convertView.findViewById(R.id.tv_option);
      // 选项索引
      viewHolder.indexText = (TextView) convertView.findViewById(R.id.tv_index);
      viewHolder.imageGrid = (GridLayout) convertView.findViewById(R.id.grid_img_option);
      convertView.setTag(viewHolder);
    } else {
      viewHolder = (OptionViewHolder) convertView.getTag();
    }

    // A recycled row is bound again below, as it may have shown another option.
    // 选项为空，直接返回
    if (options == null) {
      return convertView;
    }
    // Each inner list contributes only its first Option to the row.
    Option option = options.get(position).get(0);
    if (option == null) {
      return convertView;
    }
    Logger.debug(TAG, new Object[]{"item: " + option.getText()});

    viewHolder.indexText.setText(option.getIndex() + ".");
    // 选项内容
    viewHolder.optionText.setHtmlText(option.getText());
    // The text view is hidden when the rendered HTML is empty, for example for an image-only
    // option.
    viewHolder.optionText.setVisibility(TextUtils.isEmpty(viewHolder.optionText.getText()) ? View.GONE : View.VISIBLE);
    // 选项图片
    viewHolder.imageGrid.removeAllViews();
    viewHolder.imageGrid.setVisibility(View.GONE);
    if (option.getImages() != null && !option.getImages().isEmpty()) {
      viewHolder.imageGrid.setVisibility(View.VISIBLE);
      // Every click listener receives the same path array and its own index i.
      String[] paths = option.getImages().toArray(new String[option.getImages().size()]);
      for (int i = 0; i < paths.length; i++) {
        ImageView img = new ImageView(getContext());
        img.setOnClickListener(new ImageClickListener(getContext(), paths, i, false));
        img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        viewHolder.imageGrid.addView(img);
        Glide.with(getContext()).load(paths[i]).apply(requestOptions).into(img);
      }
    }

    // 设置选项错误背景
    if (wrongFlags != null && !readOnly) {
      convertView.setBackgroundColor(Color.TRANSPARENT);
      viewHolder.container.setBackgroundColor(getWrongColor(position));
    }

    // 设置结果ICON
    updateResultIcon(results[position], viewHolder.resultIcon);

    // 高亮
    if (highlightChecked && readOnly) {
      viewHolder.container.setBackgroundColor(getResultColor(position));
    }
    return convertView;
  }

  private class OptionViewHolder {
    View container;
    TextView indexText;
    LaTexTextView optionText;
    ImageView resultIcon;
    GridLayout imageGrid;
  }

  private int getWrongColor(int position) {
    // wrongFlags must have an entry for every position.
    return wrongFlags[position] ? errorColor : Color.TRANSPARENT;
  }

  private int getResultColor(int position) {
    // Only result 0 gets the checked colour; any other value gives Color.TRANSPARENT.
    int color = Color.TRANSPARENT;
    switch (results[position]) {
      case 0:
        color = checkedColor;
        break;
    }
    return color;
  }

  /**
   * Result 0 shows the correct icon; every other value hides it with INVISIBLE, which keeps its
   * space in the row.
   */
  private void updateResultIcon(int result, ImageView img) {
    switch (result) {
      case 0:
        img.setVisibility(View.VISIBLE);
        img.setImageResource(R.drawable.ic_correct);
        break;
      case 1:
      case -1:
      default:
        img.setVisibility(View.INVISIBLE);
        break;
    }
  }

  /**
   * Changes only how rows are tinted at their next bind; the caller refreshes the list afterwards.
   */
  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }
}
