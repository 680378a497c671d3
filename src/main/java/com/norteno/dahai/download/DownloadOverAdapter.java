/*
 * Binds each DownloadVideoBean into a fixed-size grid cell showing its name, rating, a rate badge,
 * a subject icon, a done marker and either the rating or a select toggle. The Context constructor
 * works out one cell width and height from the screen width and two dimension resources, and
 * convertItem applies that size to every cell it binds. A tap on a cell goes to the optional
 * ItemClickListener with the bound position and bean.
 */
package com.norteno.dahai.download;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.norteno.dahai.R;
import com.norteno.dahai.model.gson.DownloadVideoBean;
import com.norteno.dahai.ui.widget.BaseRecyclerViewAdapter;
import com.norteno.dahai.ui.widget.BaseRecyclerViewHolder;
import com.norteno.dahai.ui.widget.MissionAdapter;

import java.util.List;

public class DownloadOverAdapter extends BaseRecyclerViewAdapter<DownloadVideoBean> {
    /**
     * Set only by the Context constructor. The other two constructors leave this and itemHeight at
     * 0, and convertItem still applies them as the cell size.
     */
    private int itemWidth;
    // 高度为宽度的 0.734 倍
    private int itemHeight;
    /**
     * Starts true, so cells show the select toggle instead of the rating until
     * setSelectable(false) is called.
     */
    private boolean selectable = true;

    public DownloadOverAdapter(List<DownloadVideoBean> data) {
        super(data);
    }

    public DownloadOverAdapter(List<DownloadVideoBean> data, int layoutResId) {
        super(data, layoutResId);
    }

    private ItemClickListener itemClickListener;

    public interface ItemClickListener {
        void onItemClick(int position, DownloadVideoBean bean);
    }

    public void setItemClickListener(ItemClickListener l) {
        itemClickListener = l;
    }

    public DownloadOverAdapter(Context context, List<DownloadVideoBean> data, int layoutResId) {
        this(data, layoutResId);
        float itemMargin = context.getResources().getDimension(R.dimen.mission_item_margin);
        float rlMargin = context.getResources().getDimension(R.dimen.recyclerview_margin_left);
        // 两列
        itemWidth = (com.ashokvarma.bottomnavigation.utils.Utils.getScreenWidth(context) - (int) itemMargin * 4 - (int) rlMargin * 2) / 2;
        itemHeight = (int) (itemWidth * 0.734);
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    @Override
    public void convertItem(BaseRecyclerViewHolder helper, final DownloadVideoBean data, int position) {
        helper.itemView.setEnabled(true);
        // 课程名称
        helper.setText(R.id.btn_mission_name, data.getMissionName());

        // 评分
        ((RatingBar) helper.getView(R.id.ratingBar)).setRating(data.getLevel());

        // Rate 1 or 2 hides the badge and 3 shows it. Any other value leaves whatever visibility
        // the recycled view had from its last bind.
        int rate = data.getRate();
        if (1 == rate || 2 == rate) {
            helper.getView(R.id.iv_rate).setVisibility(View.GONE);
        } else if (3 == rate) {
            helper.getView(R.id.iv_rate).setVisibility(View.VISIBLE);
        }

        // 图标选择
        int subject = data.getSubject();
        // The same position-based index, taken modulo the Chinese icon count, also picks from the
        // English and math arrays. Subjects other than 1 to 3 leave the recycled image unchanged.
        final int iconIndex = position % MissionAdapter.CHINESE_ICONS.length;
        ImageView iconView = helper.getView(R.id.iv_fore);
        switch (subject) {
            case 1:
                iconView.setImageResource(MissionAdapter.ENGLISH_ICONS[iconIndex]);
                break;
            case 2:
                iconView.setImageResource(MissionAdapter.CHINESE_ICONS[iconIndex]);
                break;
            case 3:
                iconView.setImageResource(MissionAdapter.MATH_ICONS[iconIndex]);
                break;
            default:
                break;
        }

        // 已做/未做
        helper.getView(R.id.iv_work).setVisibility(0 == data.getDoing() ? View.VISIBLE : View.GONE);

        // 动态控制 item 大小
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(itemWidth, itemHeight);
        FrameLayout layout = helper.getView(R.id.mission_item_layout);
        layout.setLayoutParams(params);
        // The position and bean come from this bind, so the listener gets the values from the last
        // time this cell was bound.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(position, data);
                }
            }
        });

        // “下载”按钮不显示
        helper.getView(R.id.btn_download).setVisibility(View.GONE);
        // In selection mode the rating is swapped for the toggle, whose selected state mirrors the
        // bean's isSelect flag.
        if (selectable) {
            helper.getView(R.id.ratingBar).setVisibility(View.GONE);
            helper.getView(R.id.btn_select).setVisibility(View.VISIBLE);
            helper.getView(R.id.btn_select).setSelected(data.isSelect());
        } else {
            helper.getView(R.id.ratingBar).setVisibility(View.VISIBLE);
            helper.getView(R.id.btn_select).setVisibility(View.GONE);
        }
    }
}
