/*
 * Runs a history screen that lists either mission logs or wrong questions, depending on the log
 * type the subclass returns. Creation sets the layout and toolbar, loads the saved filter for that
 * log type, and binds the header views. Two header bars each open a popup LogFilterView. Its
 * callbacks store the chosen filter, relabel the select bar and save it back to preferences. Other
 * public methods turn the filter into request parameters and update the result-count line and the
 * empty-state view.
 */
package com.norteno.dahai.wrongquestion;

import android.animation.ObjectAnimator;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norteno.dahai.R;
import com.norteno.dahai.activity.CheckMissionBaseActivity;
import com.norteno.dahai.activity.MainActivity;
import com.norteno.dahai.model.LogFilter;
import com.norteno.dahai.model.SchoolBean;
import com.norteno.dahai.tools.AppPreferences;
import com.norteno.dahai.tools.ConstantHelper;
import com.norteno.dahai.tools.ScreenUtils;
import com.norteno.dahai.ui.widget.MissionRecyclerView;

/**
 * 历史记录（错题本、任务） 的基类
 */

public abstract class BaseHistoryActivity extends CheckMissionBaseActivity implements View.OnClickListener, LogFilterView.FilterCallback {
    private static final String TAG = BaseHistoryActivity.class.getSimpleName();

    private TextView selectText;
    private TextView filterText;
    private TextView missionCountText;
    private LinearLayout selectLayout;
    private LinearLayout filterLayout;
    private ImageView selectIcon;
    private ImageView filterIcon;
    /**
     * Shows its own empty image and text, set in initViews, when a filter leaves nothing to list.
     */
    public MissionRecyclerView recyclerView;
    /**
     * 历史的内容筛选对象
     */
    protected LogFilter filter;
    /**
     * Holds the popup currently or most recently shown; a new instance replaces it on each
     * opening, and onDestroy dismisses and clears it.
     */
    private PopupWindow popupWindow;

    /**
     * Supplies the toolbar title in initToolbar.
     */
    public abstract String getHistoryTitle();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_base_history);
        // initFilter must run before initViews, because initViews ends by reading filter to build
        // the select label.
        initToolbar();
        initFilter();
        initViews();
    }

    private void initToolbar() {
        setTitleText(getHistoryTitle());
        setUnderLineVisible(false);
        setNavigationIcon(R.drawable.icon_back);
        setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseHistoryActivity.this.finish();
            }
        });
    }

    /**
     * Keeps the saved subject and class, but clears level, rate and time to zero on every
     * creation. Only the select choice carries over between visits. With nothing saved, the filter
     * starts as LogFilter(0, 0).
     */
    private void initFilter() {
        filter = AppPreferences.getLogFilter(this, getLogType());
        if (filter == null) {
            filter = new LogFilter(0, 0);
        } else {
            filter.setLevel(0);
            filter.setRate(0);
            filter.setTime(0);
        }
    }

    /**
     * Picks the mission or wrong-question wording throughout, and is the key used to load and save
     * the filter in preferences.
     */
    public abstract ConstantHelper.MissionLogEnum getLogType();

    private void initViews() {
        selectText = (TextView) findViewById(R.id.tv_select);
        filterText = (TextView) findViewById(R.id.tv_filter);
        selectLayout = (LinearLayout) findViewById(R.id.ll_select);
        filterLayout = (LinearLayout) findViewById(R.id.ll_filter);
        selectIcon = (ImageView) findViewById(R.id.iv_select);
        filterIcon = (ImageView) findViewById(R.id.iv_filter);
        missionCountText = (TextView) findViewById(R.id.tv_mission_count);
        recyclerView = (MissionRecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setNoDataImageResId(R.drawable.icon_mission_history_filter_empty);
        recyclerView.setNoDataText(getString(R.string.mission_log_filter_empty));

        selectLayout.setOnClickListener(this);
        filterLayout.setOnClickListener(this);

        filterText.setText(R.string.filter);
        // This default label is at once replaced by updateSelectText below when a subject or class
        // is saved.
        if (ConstantHelper.MissionLogEnum.LOG_TYPE_MISSION == getLogType()) {
            selectText.setText(R.string.all_mission);
        } else {
            selectText.setText(R.string.all_wrong_question);
        }

        updateSelectText(filter);
    }

    /**
     * With subject and class both zero, shows the "all" label for the log type. Otherwise it shows
     * the subject name followed by the term name; for example, subject and class names "A" and "B"
     * give "AB". A null filter leaves the text unchanged.
     */
    private void updateSelectText(LogFilter filter) {
        if (filter != null) {
            int subject = filter.getSubject();
            int classId = filter.getClassId();
            if (subject == 0 && classId == 0) {
                if (ConstantHelper.MissionLogEnum.LOG_TYPE_MISSION == getLogType()) {
                    selectText.setText(R.string.all_mission);
                } else {
                    selectText.setText(R.string.all_wrong_question);
                }
            } else {
                String classIdName = SchoolBean.getTermNameByTermId(classId);
                String subjectName = LogFilter.getSubjectNameById(subject);
                selectText.setText(subjectName + classIdName);
            }
        }
    }

    /**
     * Returns null when there is no filter. Otherwise it returns a map with subject, class_id,
     * level, rate and time, where rate is sent as a string instead of the stored int.
     */
    public ArrayMap<String, Object> buildFilterParams() {
        if (filter == null) {
            return null;
        }
        int subject = filter.getSubject();

        int classId = filter.getClassId();
        int level = filter.getLevel();
        String rateString = "";
        int rate = filter.getRate();
        // Rate 3 maps to "3", and rate 1 or 2 both map to "1,2". Any other value, including 0,
        // sends an empty string.
        if (rate == 3) {
            rateString = "3";
        } else if (rate == 1 || rate == 2) {
            rateString = "1,2";
        }
        int time = filter.getTime();
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("subject", subject);
        params.put("class_id", classId);
        params.put("level", level);
        params.put("rate", rateString);
        params.put("time", time);
        return params;
    }

    /**
     * Toggles between the status layout and the content layout, and sets the empty message for the
     * log type.
     */
    public void showEmptyState(boolean empty) {
        findViewById(R.id.status_layout).setVisibility(empty ? View.VISIBLE : View.GONE);
        TextView statusText = findViewById(R.id.tv_status);
        if (ConstantHelper.MissionLogEnum.LOG_TYPE_MISSION == getLogType()) {
            statusText.setText(getString(R.string.mission_history_empty));
        } else {
            statusText.setText(getString(R.string.wrong_question_empty));
        }
        findViewById(R.id.content_layout).setVisibility(empty ? View.GONE : View.VISIBLE);
        // The listener is set again on each call, replacing the earlier one. Tapping it opens
        // MainActivity and closes this screen.
        findViewById(R.id.tv_work).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.startWithFlags(BaseHistoryActivity.this, true, false);
                BaseHistoryActivity.this.finish();
            }
        });
    }

    /**
     * True when the filter is null or all five fields are zero; unlike hasFilterApplied, this also
     * checks subject and class.
     */
    public boolean isFilterDefault() {
        return filter == null
                || (filter.getClassId() == 0 && filter.getSubject() == 0 && filter.getTime() == 0 && filter.getRate() == 0 && filter.getLevel() == 0);
    }

    @Override
    public void onClick(View v) {
        // Both bars open the popup and then rotate their own arrow; other view ids are ignored.
        switch (v.getId()) {
            case R.id.ll_select:
                showFilterPopup(v, LogFilterView.TYPE_SELECT);
                animateArrow(selectIcon, true);
                break;
            case R.id.ll_filter:
                showFilterPopup(v, LogFilterView.TYPE_FILTER);
                animateArrow(filterIcon, true);
                break;
        }
    }

    private void showFilterPopup(View anchor, final int filterType) {
        // A new popup is built only when none is showing.
        if (popupWindow == null || !popupWindow.isShowing()) {
            LogFilterView filterView = new LogFilterView(this, filterType, getLogType(), filter);
            filterView.setListener(this);
            popupWindow = new PopupWindow(filterView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setAnimationStyle(R.style.popup_window_anim);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            // A transparent background lets the focus and outside-touch settings close the popup
            // while drawing nothing.
            popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
            // Below Android 7.0 the popup drops down from the anchor. From 7.0 on, it is placed at
            // an absolute screen position just under the anchor.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                popupWindow.showAsDropDown(anchor);
            } else {
                // 适配 android 7.0
                int[] location = new int[2];
                anchor.getLocationOnScreen(location);
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                    // 适配android 7.1
                    popupWindow.setHeight(ScreenUtils.getScreenHeight(this) - location[1] - anchor.getHeight());
                }
                // x is 0 and y is the anchor's bottom edge; with the numbers above that is 300.
                popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, location[1] + anchor.getHeight());
                popupWindow.update();
            }

            // Closing the popup by any means rotates back the arrow of the bar that opened it and
            // resets both text colors.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (filterType == LogFilterView.TYPE_SELECT) {
                        animateArrow(selectIcon, false);
                    } else {
                        animateArrow(filterIcon, false);
                    }
                }
            });
        }
    }

    /**
     * 动画化箭头并根据点击状态更改文本颜色
     */
    private void animateArrow(View arrowView, boolean isOpen) {
        // Opening highlights only the text of the bar whose arrow this is and rotates that arrow
        // from 0 to 180 degrees.
        if (isOpen) {
            updateTextColors(arrowView == filterIcon, arrowView == selectIcon);
            ObjectAnimator anim = ObjectAnimator.ofFloat(arrowView, "rotation", 0f, 180f);
            anim.setDuration(300);
            anim.start();
        } else {
            updateTextColors(false, false);
            // Closing goes from 180 to 360 degrees, so the arrow ends pointing the same way it
            // started while continuing in the same direction.
            ObjectAnimator anim = ObjectAnimator.ofFloat(arrowView, "rotation", 180f, 360f);
            anim.setDuration(300);
            anim.start();
        }
    }

    /**
     * 更新筛选和选择文本颜色
     */
    private void updateTextColors(boolean isFilterClicked, boolean isSelectClicked) {
        // Skips recoloring when the text views are not yet bound.
        if (filterText == null || selectText == null) {
            return;
        }

        int filterColorRes = isFilterClicked ? R.color.colorAccent : R.color.colorContentText;
        int selectColorRes = isSelectClicked ? R.color.colorAccent : R.color.colorContentText;

        filterText.setTextColor(getResources().getColor(filterColorRes));
        selectText.setTextColor(getResources().getColor(selectColorRes));
    }

    /**
     * 显示搜索结果
     *
     * @param count 结果数量
     */
    public void updateResultCount(int count) {
        // When a level, rate or time filter is set, the line lists those choices and does not show
        // the count. Otherwise it shows the total, or the no-result text for zero.
        if (missionCountText == null || filter == null) {
            return;
        }
        String countString = getString(R.string.no_result);
        if (hasFilterApplied()) {
            String level = LogFilter.getLevelNameById(filter.getLevel());
            String rate = LogFilter.getRateNameById(filter.getRate());
            String time = LogFilter.getTimeNameById(filter.getTime());
            String label = "筛选结果：";
            int prefixLength = label.length();

            // Labels are appended after the prefix, with a comma before each one after the first.
            // For example, a level and a time with no rate give prefix + level + "," + time. If
            // every name is empty, the no-result text stays.
            if (!TextUtils.isEmpty(level)) {
                label += level;
                countString = label;
            }
            if (!TextUtils.isEmpty(rate)) {
                if (label.length() > prefixLength) {
                    label += ",考察频率" + rate;
                } else {
                    label += "考察频率" + rate;
                }
                countString = label;
            }
            if (!TextUtils.isEmpty(time)) {
                if (label.length() > prefixLength) {
                    label += "," + time;
                } else {
                    label += time;
                }
                countString = label;
            }
        } else {
            if (count == 0) {
                countString = getString(R.string.no_result);
            } else {
                if (getLogType() == ConstantHelper.MissionLogEnum.LOG_TYPE_MISSION) {
                    // Missions are counted in levels ("关") and wrong questions in questions ("题").
                    countString = "共 " + String.valueOf(count) + " 关";
                } else {
                    countString = "共 " + String.valueOf(count) + " 题";
                }
            }
        }
        missionCountText.setText(countString);
    }

    /**
     * Subject and class are left out, so a select-only choice still counts as unfiltered here.
     */
    private boolean hasFilterApplied() {
        return filter.getLevel() != 0 || filter.getRate() != 0 || filter.getTime() != 0;
    }

    /**
     * Sent by the popup's view when it asks to close; the dismiss listener then resets the arrow.
     */
    @Override
    public void onCloseRequested() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * Closes the popup, adopts the new filter, and relabels the select bar. It then saves the
     * filter under this log type, so the next visit restores its subject and class.
     */
    @Override
    public void onFilterChanged(LogFilter filter) {
        if (filter == null && popupWindow == null) {
            return;
        }
        popupWindow.dismiss();
        this.filter = filter;
        updateSelectText(filter);
        AppPreferences.saveLogFilter(this, filter, getLogType());
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a popup from staying attached to the destroyed window.
        super.onDestroy();
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }
}
