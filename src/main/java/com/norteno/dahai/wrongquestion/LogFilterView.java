/*
 * Shows a three-column grid of option buttons under section titles and edits a private LogFilter
 * as the user taps them, reporting it through FilterCallback. configure copies five fields of the
 * caller's filter into that private one, records the mode and log type, then calls initView.
 * initView builds the item list for the mode, wires the grid and the reset, confirm, backdrop and
 * top-row clicks, and adds the inflated layout. TYPE_SELECT lists subject and, except for the
 * wrong-question log type, class options; TYPE_FILTER lists time and, for the mission log type,
 * level and rate. Taps in FilterAdapter write straight into the private filter, and the listener
 * receives that same instance on confirm or clear-all.
 */
package com.norteno.dahai.wrongquestion;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norteno.dahai.R;
import com.norteno.dahai.model.LogFilter;
import com.norteno.dahai.model.LogFilterUIBean;
import com.norteno.dahai.tools.ConstantHelper;
import com.norteno.dahai.ui.widget.BaseRecyclerViewHolder;
import com.norteno.dahai.ui.widget.GradeItemDecoration;

import java.util.ArrayList;

/**
 * 错题修复和任务过滤View
 */

public class LogFilterView extends FrameLayout implements View.OnClickListener {
    /**
     * 0x1 << 12 is 4096, and TYPE_FILTER is 4096 | 1 = 4097. initView and onClick compare
     * filterType against these two exact values.
     */
    public static final int TYPE_SELECT = 0x1 << 12;
    public static final int TYPE_FILTER = 0x1 << 12 | 0x1;
    /**
     * The view's own filter: option taps, reset and clear-all all mutate this object, and it is
     * the instance handed to the listener, so a listener that keeps the reference will see later
     * edits.
     */
    private LogFilter filter = new LogFilter();

    /**
     * Created in initView only when filterType equals TYPE_SELECT or TYPE_FILTER; resetFilters
     * checks it for null before use.
     */
    private FilterAdapter adapter;
    /**
     * Stays 0 unless configure sets it, and with 0 initView builds no item list and creates no
     * adapter.
     */
    private int filterType;
    private Context context;
    /**
     * Chooses the title text in initView and which sections the two builders add; it is null when
     * configure was not called, and both builders then treat it as neither the wrong-question nor
     * the mission type.
     */
    private ConstantHelper.MissionLogEnum logType;

    /**
     * Copies time, rate, level, class and subject one by one instead of keeping the caller's
     * object, so taps here leave the passed filter unchanged; the passed filter must be non-null.
     * filterType and logType are assigned before initView because initView reads both to pick the
     * items and the title.
     */
    public void configure(Context context, int filterType, ConstantHelper.MissionLogEnum type, LogFilter filter) {
        this.filterType = filterType;
        this.logType = type;
        this.filter.setTime(filter.getTime());
        this.filter.setRate(filter.getRate());
        this.filter.setLevel(filter.getLevel());
        this.filter.setClassId(filter.getClassId());
        this.filter.setSubject(filter.getSubject());
        initView(context);
    }

    /**
     * onFilterChanged is called from the confirm button and from the top-row clear-all,
     * onCloseRequested from the backdrop view; neither is called when no listener is set.
     */
    public interface FilterCallback {
        void onFilterChanged(LogFilter filter);

        void onCloseRequested();
    }

    private FilterCallback listener;

    public void setListener(FilterCallback listener) {
        this.listener = listener;
    }

    /**
     * The only constructor that sets the mode and log type; the others call initView with
     * filterType still 0.
     */
    public LogFilterView(@NonNull Context context, int filterType, ConstantHelper.MissionLogEnum type, LogFilter filter) {
        super(context);
        configure(context, filterType, type, filter);
    }

    public LogFilterView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public LogFilterView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LogFilterView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Reads filterType and logType, so both must be set before the call. The inflated layout is
     * added with addView only at the end, after the adapter, grid, decoration and click listeners
     * are in place.
     */
    public void initView(Context context) {
        this.context = context;
        if (TYPE_SELECT == filterType) {
            adapter = new FilterAdapter(this.context, buildSelectItems(false));
        } else if (TYPE_FILTER == filterType) {
            adapter = new FilterAdapter(this.context, buildFilterItems(false));
        }
        // Content buttons take one span each, so the three subject options fill one row and the
        // six class options fill two.
        GridLayoutManager layoutManager = new GridLayoutManager(this.context, 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // title rows span the whole grid
                if (adapter.getItemViewType(position) == LogFilterUIBean.LOG_UI_TYPE_TITLE) {
                    return 3;
                }
                return 1;
            }
        });
        // Inflated with this view as parent for layout params but not attached; the addView at the
        // end attaches it.
        LinearLayout layout = (LinearLayout) LayoutInflater.from(this.context).inflate(R.layout.mission_filter_layout, this, false);
        RecyclerView recyclerView = (RecyclerView) layout.findViewById(R.id.recycler_view);
        TextView tvReset = (TextView) layout.findViewById(R.id.tv_reset);
        TextView tvSure = (TextView) layout.findViewById(R.id.tv_sure);
        // The backdrop view and the top row both route to onClick, which tells them apart by id.
        layout.findViewById(R.id.view).setOnClickListener(this);
        layout.findViewById(R.id.ll_top_layout).setOnClickListener(this);
        TextView tvAll = (TextView) layout.findViewById(R.id.tv_title_all);
        // Any log type other than mission, including null, gets the wrong-question title.
        if (ConstantHelper.MissionLogEnum.LOG_TYPE_MISSION == logType) {
            tvAll.setText(getResources().getString(R.string.all_mission));
        } else {
            tvAll.setText(getResources().getString(R.string.all_wrong_question));
        }
        tvReset.setOnClickListener(this);
        tvSure.setOnClickListener(this);
        int margin = (int) this.context.getResources().getDimension(R.dimen.grade_grid_margin);
        // The 3 passed here matches the grid's span count.
        recyclerView.addItemDecoration(new GradeItemDecoration(3, margin));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        // The filter popup hides the top row, so the clear-all path in onClick is reachable only
        // for the select popup.
        if (TYPE_FILTER == filterType) {
            layout.findViewById(R.id.id_top_line_layout).setVisibility(GONE);
            layout.findViewById(R.id.ll_top_layout).setVisibility(GONE);
        }
        this.addView(layout);
    }

    /**
     * With refresh true every option is unchecked whatever the filter holds; with false an option
     * is checked only when the filter's stored id equals its own, so a stored 0 checks none.
     * Titles carry defaultId and id 0 and get no click handler. For the wrong-question log type
     * the list has 4 items, one title and three subjects; otherwise it has 11, adding a second
     * title and class ids 1 to 6.
     */
    private ArrayList<LogFilterUIBean> buildSelectItems(boolean refresh) {
        ArrayList<LogFilterUIBean> items = new ArrayList<>();
        items.add(new LogFilterUIBean(false, "学科", LogFilterUIBean.LOG_UI_TYPE_TITLE, LogFilterUIBean.LogTypeEnum.defaultId, 0));
        int id = 0;
        if (filter == null) {
            id = 0;
        } else {
            id = filter.getSubject();
        }
        items.add(new LogFilterUIBean(!refresh && id == 1, LogFilter.getSubjectNameById(1),
                LogFilterUIBean.LOG_UI_TYPE_CONTENT, LogFilterUIBean.LogTypeEnum.subject, 1));
        items.add(new LogFilterUIBean(!refresh && id == 2, LogFilter.getSubjectNameById(2),
                LogFilterUIBean.LOG_UI_TYPE_CONTENT, LogFilterUIBean.LogTypeEnum.subject, 2));
        items.add(new LogFilterUIBean(!refresh && id == 3, LogFilter.getSubjectNameById(3),
                LogFilterUIBean.LOG_UI_TYPE_CONTENT, LogFilterUIBean.LogTypeEnum.subject, 3));
        // Any logType other than wrong-question, including null, adds the class section.
        if (ConstantHelper.MissionLogEnum.LOG_TYPE_WRONG != logType) {
            items.add(new LogFilterUIBean(false, "年级", LogFilterUIBean.LOG_UI_TYPE_TITLE, LogFilterUIBean.LogTypeEnum.defaultId, 0));
            int classId;
            if (this.filter == null) {
                classId = 0;
            } else {
                classId = this.filter.getClassId();
            }
            items.add(new LogFilterUIBean(!refresh && classId == 1, LogFilter.getClassNameById(1),
                    LogFilterUIBean.LOG_UI_TYPE_CONTENT, LogFilterUIBean.LogTypeEnum.classId, 1));
            items.add(new LogFilterUIBean(!refresh && classId == 2, LogFilter.getClassNameById(2),
                    LogFilterUIBean.LOG_UI_TYPE_CONTENT, LogFilterUIBean.LogTypeEnum.classId, 2));
            items.add(new LogFilterUIBean(!refresh && classId == 3, LogFilter.getClassNameById(3),
                    LogFilterUIBean.LOG_UI_TYPE_CONTENT, LogFilterUIBean.LogTypeEnum.classId, 3));
            items.add(new LogFilterUIBean(!refresh && classId == 4, LogFilter.getClassNameById(4),
                    LogFilterUIBean.LOG_UI_TYPE_CONTENT, LogFilterUIBean.LogTypeEnum.classId, 4));
            items.add(new LogFilterUIBean(!refresh && classId == 5, LogFilter.getClassNameById(5),
                    LogFilterUIBean.LOG_UI_TYPE_CONTENT, LogFilterUIBean.LogTypeEnum.classId, 5));
            items.add(new LogFilterUIBean(!refresh && classId == 6, LogFilter.getClassNameById(6),
                    LogFilterUIBean.LOG_UI_TYPE_CONTENT, LogFilterUIBean.LogTypeEnum.classId, 6));
        }
        return items;
    }

    /**
     * Uses the same checked rule as buildSelectItems. For the mission log type it returns 12
     * items: the level title and ids 1 to 3, the rate title and two rate options, then the time
     * title and ids 1 to 4. For any other type it returns only the 5 time items.
     */
    private ArrayList<LogFilterUIBean> buildFilterItems(boolean refresh) {
        ArrayList<LogFilterUIBean> items = new ArrayList<>();
        int id = 0;
        if (ConstantHelper.MissionLogEnum.LOG_TYPE_MISSION == logType) {
            items.add(new LogFilterUIBean(false, "获得星星", LogFilterUIBean.LOG_UI_TYPE_TITLE, LogFilterUIBean.LogTypeEnum.defaultId, 0));
            if (filter == null) {
                id = 0;
            } else {
                id = filter.getLevel();
            }
            items.add(new LogFilterUIBean(!refresh && id == 1, LogFilter.getLevelNameById(1),
                    LogFilterUIBean.LOG_UI_TYPE_CONTENT, LogFilterUIBean.LogTypeEnum.level, 1));
            items.add(new LogFilterUIBean(!refresh && id == 2, LogFilter.getLevelNameById(2),
                    LogFilterUIBean.LOG_UI_TYPE_CONTENT, LogFilterUIBean.LogTypeEnum.level, 2));
            items.add(new LogFilterUIBean(!refresh && id == 3, LogFilter.getLevelNameById(3),
                    LogFilterUIBean.LOG_UI_TYPE_CONTENT, LogFilterUIBean.LogTypeEnum.level, 3));
            items.add(new LogFilterUIBean(false, "考察频率", LogFilterUIBean.LOG_UI_TYPE_TITLE, LogFilterUIBean.LogTypeEnum.defaultId, 0));
            if (filter == null) {
                id = 0;
            } else {
                id = filter.getRate();
            }
            // The first rate option shows checked for a stored rate of 1 or 2, but tapping it
            // writes 1, and tapping it while checked writes 0; no option carries id 2.
            items.add(new LogFilterUIBean(!refresh && (id == 1 || id == 2), LogFilter.getRateNameById(1),
                    LogFilterUIBean.LOG_UI_TYPE_CONTENT, LogFilterUIBean.LogTypeEnum.rate, 1));
            items.add(new LogFilterUIBean(!refresh && id == 3, LogFilter.getRateNameById(3),
                    LogFilterUIBean.LOG_UI_TYPE_CONTENT, LogFilterUIBean.LogTypeEnum.rate, 3));
        }
        items.add(new LogFilterUIBean(false, "时间", LogFilterUIBean.LOG_UI_TYPE_TITLE, LogFilterUIBean.LogTypeEnum.defaultId, 0));
        if (filter == null) {
            id = 0;
        } else {
            id = filter.getTime();
        }
        items.add(new LogFilterUIBean(!refresh && id == 1, LogFilter.getTimeNameById(1),
                LogFilterUIBean.LOG_UI_TYPE_CONTENT, LogFilterUIBean.LogTypeEnum.time, 1));
        items.add(new LogFilterUIBean(!refresh && id == 2, LogFilter.getTimeNameById(2),
                LogFilterUIBean.LOG_UI_TYPE_CONTENT, LogFilterUIBean.LogTypeEnum.time, 2));
        items.add(new LogFilterUIBean(!refresh && id == 3, LogFilter.getTimeNameById(3),
                LogFilterUIBean.LOG_UI_TYPE_CONTENT, LogFilterUIBean.LogTypeEnum.time, 3));
        items.add(new LogFilterUIBean(!refresh && id == 4, LogFilter.getTimeNameById(4),
                LogFilterUIBean.LOG_UI_TYPE_CONTENT, LogFilterUIBean.LogTypeEnum.time, 4));

        return items;
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id; ids not listed fall through and do nothing.
        switch (view.getId()) {
            case R.id.tv_reset:
                // Reset only rebuilds the grid and zeroes the private filter; nothing reaches the
                // listener until the confirm button is pressed.
                resetFilters();
                break;
            case R.id.tv_sure:
                if (listener != null) {
                    // The select popup shows no level, rate or time options, so those
                    // fields are zeroed and only subject and class reach the listener.
                    if (TYPE_SELECT == filterType) {
                        clearLevelRateTime();
                    }
                    listener.onFilterChanged(filter);
                }
                break;
            case R.id.view:
                if (listener != null) {
                    listener.onCloseRequested();
                }
                break;
            // Clear-all runs only when a listener is set; all five fields are zeroed before the
            // filter is reported.
            case R.id.ll_top_layout:
                if (listener != null) {
                    clearAllFilters();
                    listener.onFilterChanged(filter);
                }
                break;
        }
    }

    /**
     * Sets all five fields to 0, the value the builders treat as nothing selected.
     */
    private void clearAllFilters() {
        if (filter != null) {
            filter.setSubject(0);
            filter.setClassId(0);
            filter.setLevel(0);
            filter.setRate(0);
            filter.setTime(0);
        }
    }

    private void clearSubjectAndClass() {
        if (filter != null) {
            filter.setSubject(0);
            filter.setClassId(0);
        }
    }

    private void clearLevelRateTime() {
        if (filter != null) {
            filter.setLevel(0);
            filter.setRate(0);
            filter.setTime(0);
        }
    }

    /**
     * refresh true makes the builders return every option unchecked. The filter mode zeroes level,
     * rate and time directly, while the select mode zeroes subject and class through
     * clearSubjectAndClass. Does nothing when adapter is null.
     */
    private void resetFilters() {
        if (adapter != null) {
            if (TYPE_FILTER == filterType) {
                adapter.setItems(buildFilterItems(true));
                filter.setLevel(0);
                filter.setRate(0);
                filter.setTime(0);
            } else if (TYPE_SELECT == filterType) {
                adapter.setItems(buildSelectItems(true));
                clearSubjectAndClass();
            }
        }
    }

    /**
     * Inner class so option clicks can write to the enclosing view's filter. View types come
     * straight from each bean's ui type, which both the span lookup and createItemHolder rely on.
     */
    private class FilterAdapter extends RecyclerView.Adapter {
        private ArrayList<LogFilterUIBean> items = new ArrayList<>();
        private Context context;

        FilterAdapter(Context context, ArrayList<LogFilterUIBean> items) {
            this.items = items;
            this.context = context;
        }

        public ArrayList<LogFilterUIBean> getItems() {
            return items;
        }

        /**
         * Replaces the list reference and rebinds every row, which also reattaches click handlers
         * to the new beans.
         */
        public void setItems(ArrayList<LogFilterUIBean> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        /**
         * The title type gets the title layout; every other type gets the content layout, whose
         * button bindItem casts and uses.
         */
        public BaseRecyclerViewHolder createItemHolder(ViewGroup parent, int type) {
            LayoutInflater inflater = LayoutInflater.from(context);
            if (type == LogFilterUIBean.LOG_UI_TYPE_TITLE) {
                return new BaseRecyclerViewHolder(inflater.inflate(R.layout.grade_item_title_layout, parent, false));
            } else {
                return new BaseRecyclerViewHolder(inflater.inflate(R.layout.grade_item_content_layout, parent, false));
            }
        }

        /**
         * Titles only set their text. Content rows mirror the bean's select flag in the button's
         * selected state and text color, and get a click handler tied to this bean.
         */
        public void bindItem(final BaseRecyclerViewHolder holder, int position) {
            final LogFilterUIBean item = items.get(position);
            if (item.getUiType() == LogFilterUIBean.LOG_UI_TYPE_TITLE) {
                holder.setText(R.id.tv_grade_item_title, item.getName());
            } else {
                Button button = (Button) holder.getView(R.id.btn_grade_item_content);
                boolean isChecked = item.isSelect();
                button.setText(item.getName());
                button.setSelected(isChecked);
                if (isChecked) {
                    button.setTextColor(context.getResources().getColor(R.color.colorAccent));
                } else {
                    button.setTextColor(context.getResources().getColor(R.color.colorContentText));
                }
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // 选中一个取消其他的
                        boolean isAssign = false;
                        // Each category loop is single-select with toggle. If the tapped option is
                        // unchecked, it becomes checked and its id is written; every other option
                        // in the category, and the tapped one if already checked, is unchecked,
                        // and 0 is written only while no id has been written yet. Example with
                        // subjects 1, 2, 3 and 3 checked, tapping 2: option 1 writes 0, option 2
                        // writes 2 and sets isAssign, option 3 is unchecked without a write,
                        // leaving subject 2.
                        if (item.getCategoryType() == LogFilterUIBean.LogTypeEnum.subject) {
                            for (int i = 0; i < items.size(); i++) {
                                LogFilterUIBean option = items.get(i);
                                if (option.getCategoryType() == LogFilterUIBean.LogTypeEnum.subject) {
                                    if (option == item && !option.isSelect()) {
                                        option.setSelect(true);
                                        isAssign = true;
                                        filter.setSubject(item.getId());
                                    } else {
                                        option.setSelect(false);
                                        if (!isAssign) {
                                            filter.setSubject(0);
                                        }
                                    }
                                }
                            }
                        } else if (item.getCategoryType() == LogFilterUIBean.LogTypeEnum.classId) {
                            // Same rule as the subject loop; categories are matched by enum, so a
                            // tap never changes another category's selection.
                            for (int i = 0; i < items.size(); i++) {
                                LogFilterUIBean option = items.get(i);
                                if (option.getCategoryType() == LogFilterUIBean.LogTypeEnum.classId) {
                                    if (option == item && !option.isSelect()) {
                                        option.setSelect(true);
                                        isAssign = true;
                                        filter.setClassId(item.getId());
                                    } else {
                                        option.setSelect(false);
                                        if (!isAssign) {
                                            filter.setClassId(0);
                                        }
                                    }
                                }
                            }
                        } else if (item.getCategoryType() == LogFilterUIBean.LogTypeEnum.rate) {
                            for (int i = 0; i < items.size(); i++) {
                                LogFilterUIBean option = items.get(i);
                                if (option.getCategoryType() == LogFilterUIBean.LogTypeEnum.rate) {
                                    if (option == item && !option.isSelect()) {
                                        option.setSelect(true);
                                        isAssign = true;
                                        filter.setRate(item.getId());
                                    } else {
                                        option.setSelect(false);
                                        if (!isAssign) {
                                            filter.setRate(0);
                                        }
                                    }
                                }
                            }
                        } else if (item.getCategoryType() == LogFilterUIBean.LogTypeEnum.level) {
                            for (int i = 0; i < items.size(); i++) {
                                LogFilterUIBean option = items.get(i);
                                if (option.getCategoryType() == LogFilterUIBean.LogTypeEnum.level) {
                                    if (option == item && !option.isSelect()) {
                                        option.setSelect(true);
                                        isAssign = true;
                                        filter.setLevel(item.getId());
                                    } else {
                                        option.setSelect(false);
                                        if (!isAssign) {
                                            filter.setLevel(0);
                                        }
                                    }
                                }
                            }
                        } else if (item.getCategoryType() == LogFilterUIBean.LogTypeEnum.time) {
                            for (int i = 0; i < items.size(); i++) {
                                LogFilterUIBean option = items.get(i);
                                if (option.getCategoryType() == LogFilterUIBean.LogTypeEnum.time) {
                                    if (option == item && !option.isSelect()) {
                                        option.setSelect(true);
                                        isAssign = true;
                                        filter.setTime(item.getId());
                                    } else {
                                        option.setSelect(false);
                                        if (!isAssign) {
                                            filter.setTime(0);
                                        }
                                    }
                                }
                            }
                        }
                        // Rebinds all rows so every button in the category shows its new selected
                        // state and color.
                        notifyDataSetChanged();
                    }
                });
            }
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((BaseRecyclerViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Also called by the span lookup in initView, which makes title rows span all three
         * columns.
         */
        @Override
        public int getItemViewType(int position) {
            LogFilterUIBean item = items.get(position);
            return item.getUiType();
        }

    }
}
