/*
 * Binds each mission to a fixed-size grid cell: its name, a rate badge, a subject icon chosen by
 * position, a doing marker, and either a selection toggle or a download-status icon. The
 * three-argument constructor computes the cell width and height once from the screen width, the
 * margins and the list padding. The other constructors leave both sizes at 0.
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

public class MissionDownloadAdapter extends BaseRecyclerViewAdapter<DownloadVideoBean> {

    private Context context;
    /**
     * Set only in the three-argument constructor and applied to every bound cell.
     */
    private int itemWidth;
    private int itemHeight;

    public MissionDownloadAdapter(List<DownloadVideoBean> items) {
        super(items);
    }

    public MissionDownloadAdapter(List<DownloadVideoBean> items, int itemLayoutId) {
        super(items, itemLayoutId);
    }

    public MissionDownloadAdapter(Context context, List<DownloadVideoBean> items, int itemLayoutId) {
        this(items, itemLayoutId);
        this.context = context;
        int space = (int) context.getResources().getDimension(R.dimen.mission_item_margin);
        int paddingLeft = (int) context.getResources().getDimension(R.dimen.recyclerview_margin_left);
        // Two columns fill the screen width minus the item margins and the list padding.
        itemWidth = (com.ashokvarma.bottomnavigation.utils.Utils.getScreenWidth(context) - space * 4 - paddingLeft * 2) / 2;
        // Height keeps a fixed ratio to width; for example, with screen width 1080, margin 8 and
        // padding 16, width is (1080 - 32 - 32) / 2 = 508 and height is 372 after truncation.
        itemHeight = (int) (itemWidth * 0.734);
    }

    @Override
    public void convertItem(BaseRecyclerViewHolder holder, DownloadVideoBean mission, int position) {
        holder.setClickable(true);
        holder.setText(R.id.btn_mission_name, mission.getMissionName());
        RatingBar ratingBar = holder.getView(R.id.ratingBar);
        int level = mission.getLevel();
        ratingBar.setRating(level);
        int rate = mission.getRate();
        // Rates 1 and 2 hide the rate image and rate 3 shows it; any other rate keeps whatever
        // visibility the reused view already had.
        if (2 == rate || 1 == rate) {
            holder.getView(R.id.iv_rate).setVisibility(View.GONE);
        } else if (3 == rate) {
            holder.getView(R.id.iv_rate).setVisibility(View.VISIBLE);
        }
        int subject = mission.getSubject();
        int iconCount = MissionAdapter.ENGLISH_ICONS.length;
        // Icons cycle by position, and the English array's length is the modulus for all three
        // subjects; for example, with 6 icons, position 7 uses index 1. Subjects other than 1 to 3
        // keep the previous image.
        int index = position % iconCount;
        ImageView iconView = holder.getView(R.id.iv_fore);
        switch (subject) {
            case 1:
                iconView.setImageResource(MissionAdapter.ENGLISH_ICONS[index]);
                break;
            case 2:
                iconView.setImageResource(MissionAdapter.CHINESE_ICONS[index]);
                break;
            case 3:
                iconView.setImageResource(MissionAdapter.MATH_ICONS[index]);
                break;
        }
        holder.getView(R.id.iv_work).setVisibility(mission.getDoing() == 0 ? View.VISIBLE : View.GONE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(itemWidth, itemHeight);
        FrameLayout itemLayout = holder.getView(R.id.mission_item_layout);
        itemLayout.setLayoutParams(params);
        // The rating set above is hidden here, so the level never shows in this list.
        holder.getView(R.id.ratingBar).setVisibility(View.GONE);

        // States 4096, 4098 and 4099 show the downloading icon and 4097 shows the
        // icon_download_over image; any other state, including 0 and 4100, shows the selection
        // toggle set from isSelect.
        int state = mission.getDownloadState();
        if (4096 != state
                && 4098 != state
                && 4099 != state
                ) {
            if (4097 == state) {
                holder.getView(R.id.btn_select).setVisibility(View.GONE);
                holder.getView(R.id.btn_download).setVisibility(View.VISIBLE);
                holder.<ImageView>getView(R.id.btn_download).setImageResource(R.drawable.icon_download_over);
            } else {
                holder.getView(R.id.btn_download).setVisibility(View.GONE);
                holder.getView(R.id.btn_select).setVisibility(View.VISIBLE);
                holder.getView(R.id.btn_select).setSelected(mission.isSelect());
            }
        } else {
            holder.getView(R.id.btn_select).setVisibility(View.GONE);
            holder.getView(R.id.btn_download).setVisibility(View.VISIBLE);
            holder.<ImageView>getView(R.id.btn_download).setImageResource(R.drawable.icon_downloading);
        }
    }
}
