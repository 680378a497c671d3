/*
 * Binds each queued video download to a list row: a radio icon for edit mode, an importance mark,
 * the mission name, a subject thumbnail, a state label and size progress. The adapter keeps the
 * caller's list and name-to-index map as given, so the caller changes them and then refreshes the
 * list. The state label mixes the bean's stored download state with live queries to
 * PolyvDownloaderManager, and the size text is derived from the bean's percent and file size.
 */
package com.norteno.dahai.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.easefun.polyvsdk.PolyvDownloader;
import com.easefun.polyvsdk.PolyvDownloaderManager;
import com.norteno.dahai.R;
import com.norteno.dahai.model.gson.DownloadVideoBean;
import com.norteno.dahai.tools.NetworkUtils;
import com.norteno.dahai.ui.widget.MissionAdapter;

import java.util.List;
import java.util.Map;

/**
 * 正在下载列表
 */
public class DownloadingAdapter extends ArrayAdapter<DownloadVideoBean> {

    private Context appContext;
    private LayoutInflater inflater;
    private List<DownloadVideoBean> downloads;
    private Map<String, Integer> missionIndexes;
    private boolean selectable;

    public DownloadingAdapter(@NonNull Context context, List<DownloadVideoBean> downloads, Map<String, Integer> missionIndexes) {
        // Resource 0 is never inflated by the base class because getView and getCount are
        // overridden; rows come from the downloads list, not from ArrayAdapter's own storage.
        super(context, 0);
        appContext = context.getApplicationContext();
        inflater = LayoutInflater.from(context);
        this.downloads = downloads;
        this.missionIndexes = missionIndexes;
    }

    @Override
    public int getCount() {
        return downloads == null ? 0 : downloads.size();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        DownloadViewHolder viewHolder;
        // Only new rows inflate and look up their views; recycled rows reuse the holder stored in
        // the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_downloading, parent, false);
            viewHolder = new DownloadViewHolder();
            viewHolder.selectIcon = (ImageView) convertView.findViewById(R.id.img_radio_select_cancel);
            viewHolder.importanceIcon = (ImageView) convertView.findViewById(R.id.img_importance);
            viewHolder.subjectIcon = (ImageView) convertView.findViewById(R.id.img_subject);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.tv_mission_name);
            viewHolder.stateText = (TextView) convertView.findViewById(R.id.tv_state);
            viewHolder.sizeText = (TextView) convertView.findViewById(R.id.tv_download_size);
            viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_download);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (DownloadViewHolder) convertView.getTag();
        }

        DownloadVideoBean downloadVideoBean = downloads.get(position);
        // Selection state is set even while the icon is hidden, so it is already right when edit
        // mode shows it.
        viewHolder.selectIcon.setSelected(downloadVideoBean.isSelect());
        if (selectable) {
            viewHolder.selectIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.selectIcon.setVisibility(View.GONE);
        }
        // Rate 2 or 3 shows the mark; INVISIBLE rather than GONE keeps its space in the row.
        viewHolder.importanceIcon.setVisibility(downloadVideoBean.getRate() == 2
                || downloadVideoBean.getRate() == 3 ? View.VISIBLE : View.INVISIBLE);
        viewHolder.nameText.setText(downloadVideoBean.getMissionName());

        // 小目标缩略图索引
        int index = missionIndexes.get(downloadVideoBean.getMissionName());
        // 设置目标科目，数学语文英语
        if (downloadVideoBean.getSubject() == 1) {
            // The thumbnail index comes from missionIndexes by mission name and must be a valid
            // index into the chosen icon array; subject values other than 1 to 3 leave the image
            // unset.
            viewHolder.subjectIcon.setImageResource(MissionAdapter.ENGLISH_ICONS[index]);
        } else if (downloadVideoBean.getSubject() == 2) {
            viewHolder.subjectIcon.setImageResource(MissionAdapter.CHINESE_ICONS[index]);
        } else if (downloadVideoBean.getSubject() == 3) {
            viewHolder.subjectIcon.setImageResource(MissionAdapter.MATH_ICONS[index]);
        }

        String vid = downloadVideoBean.getPolyvId();
        int bitrate = downloadVideoBean.getBitrate();
        PolyvDownloader downloader = PolyvDownloaderManager.getPolyvDownloader(vid, bitrate);
        // Order decides the label: stored state 4097 wins over live status, a running download
        // wins over the queue, and 4100 is shown only when the video is neither running nor
        // waiting. The last two branches are reached only when not downloading, so every row gets
        // a label, split by whether the phone is on mobile data.
        if (4097 == downloadVideoBean.getDownloadState()) {
            viewHolder.stateText.setText("下载完成");
        } else if (downloader.isDownloading()) {
            viewHolder.stateText.setText("正在下载");
        } else if (PolyvDownloaderManager.isWaitingDownload(vid, bitrate)) {
            viewHolder.stateText.setText("等待下载");
        } else if (4100 == downloadVideoBean.getDownloadState()) {
            viewHolder.stateText.setText("下载失败");
        } else if (!downloader.isDownloading() && NetworkUtils.isMobileNetwork(appContext)) {
            viewHolder.stateText.setText("流量环境下已暂停");
        } else if (!downloader.isDownloading()) {
            viewHolder.stateText.setText("已暂停");
        }

        // 获取当前视频进度
        int downloadPercent = (int) downloadVideoBean.getPercent();
        int maxDownloadSize = viewHolder.progressBar.getMax();
        viewHolder.progressBar.setProgress(downloadPercent);

        // 设置文件大小显示 xxMB/xxxMB
        long fileSize = downloadVideoBean.getFileSize();
        // Bytes done are scaled from percent over the bar's max: with max 100, percent 40 and a
        // 50,000,000-byte file this gives 20,000,000, shown as done/total.
        long downloadSize = (long) (fileSize * ((float) downloadPercent / (float) maxDownloadSize));
        viewHolder.sizeText.setText(Formatter.formatFileSize(appContext, downloadSize) + "/" + Formatter.formatFileSize(appContext, fileSize));

        return convertView;
    }

    public boolean isSelectable() {
        return this.selectable;
    }

    /**
     * Takes effect on the next getView, so the caller must refresh the list afterwards.
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    class DownloadViewHolder {
        ImageView selectIcon;
        ImageView importanceIcon;
        ImageView subjectIcon;
        TextView nameText;
        TextView stateText;
        TextView sizeText;
        ProgressBar progressBar;
    }
}
