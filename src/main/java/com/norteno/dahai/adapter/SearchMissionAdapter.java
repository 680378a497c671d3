/*
 * Lays out mission search results as fixed-size cards in two columns, sized once from the screen
 * width in the constructor. Each bind sets the name with the search keyword highlighted, the
 * difficulty rating, the importance mark, a subject icon chosen by list position and a marker for
 * missions not yet done, and it hides the location icon.
 */
package com.norteno.dahai.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.ashokvarma.bottomnavigation.utils.Utils;
import com.norteno.dahai.R;
import com.norteno.dahai.model.MissionBean;
import com.norteno.dahai.tools.SpanUtils;
import com.norteno.dahai.ui.widget.BaseRecyclerViewAdapter;
import com.norteno.dahai.ui.widget.BaseRecyclerViewHolder;
import com.norteno.dahai.ui.widget.MissionAdapter;

import java.util.List;

public class SearchMissionAdapter extends BaseRecyclerViewAdapter<MissionBean> {

  private static final int VIEW_TYPE_CLASS = 1;
  private static final int VIEW_TYPE_MISSION = 2;
  private static final String TAG = SearchMissionAdapter.class.getSimpleName();

  private String highlightKeyword;
  private int highlightColor;

  private int itemWidth;
  private int itemHeight;

  public SearchMissionAdapter(Context context, List<MissionBean> items) {
    super(items);

    int space = (int) context.getResources().getDimension(R.dimen.mission_item_margin);
    int recyclerViewMargin = (int) context.getResources().getDimension(R.dimen.recyclerview_margin_left);
    int bottomMargin = (int) context.getResources().getDimension(R.dimen.margin_16);

    int screenWidth = Utils.getScreenWidth(context);

    // 计算item宽度
    itemWidth = (screenWidth - 4 * space - 2 * recyclerViewMargin) / 2;
    itemHeight = (int) (itemWidth * 0.64185) + bottomMargin;

    highlightColor = context.getResources().getColor(R.color.colorSearchMissionHighlight);
  }

  @Override
  public View createItemView(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    // The mission layout is inflated for every view type and is replaced by the class layout only
    // for VIEW_TYPE_CLASS.
    View view = inflater.inflate(R.layout.mission_layout, parent, false);
    if (VIEW_TYPE_CLASS == viewType) {
      view = inflater.inflate(R.layout.item_mission_class, parent, false);
    }
    return view;
  }

  @Override
  public void convertItem(BaseRecyclerViewHolder holder, MissionBean missionBean, int position) {

    // 设置搜索结果文字高亮
    if (!TextUtils.isEmpty(highlightKeyword)) {
      // With no keyword the plain name is set, which also replaces a highlight left on a recycled
      // holder.
      holder.setText(R.id.btn_mission_name, SpanUtils.highlightText(missionBean.getName(), highlightKeyword, highlightColor));
    } else {
      holder.setText(R.id.btn_mission_name, missionBean.getName());
    }

    // 设置任务难度
    ((RatingBar) holder.getView(R.id.ratingBar)).setRating(missionBean.getLevel());

    // 设置任务重要程度
    int rate = missionBean.getRate();
    // Rate 1 or 2 hides the importance icon and 3 shows it; other values keep the recycled
    // visibility.
    if (2 == rate || 1 == rate) {
      holder.getView(R.id.iv_rate).setVisibility(View.GONE);
    } else if (3 == rate) {
      holder.getView(R.id.iv_rate).setVisibility(View.VISIBLE);
    }

    // 设置任务科目
    int subject = missionBean.getSubject();
    // Icons cycle by list position; the index is bounded by CHINESE_ICONS, so ENGLISH_ICONS and
    // MATH_ICONS must be at least that long.
    int cycleIndex = position % MissionAdapter.CHINESE_ICONS.length;
    ImageView iconView = holder.getView(R.id.iv_fore);
    if (1 == subject) {
      iconView.setImageResource(MissionAdapter.ENGLISH_ICONS[cycleIndex]);
    } else if (2 == subject) {
      iconView.setImageResource(MissionAdapter.CHINESE_ICONS[cycleIndex]);
    } else if (3 == subject) {
      iconView.setImageResource(MissionAdapter.MATH_ICONS[cycleIndex]);
    }

    // 显示任务是否完成 0未做
    holder.getView(R.id.iv_work).setVisibility(missionBean.getDoing() == 0 ? View.VISIBLE : View.GONE);

    // 设置item宽高
    ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(itemWidth, itemHeight);
    FrameLayout layout = holder.getView(R.id.mission_item_layout);
    layout.setLayoutParams(params);

    // 隐藏定位ICON
    holder.getView(R.id.iv_mission_location).setVisibility(View.GONE);
  }

  /**
   * Used at the next bind; the caller refreshes the adapter after changing the keyword.
   */
  public void setHighlightKeyword(String keyword) {
    this.highlightKeyword = keyword;
  }
}
