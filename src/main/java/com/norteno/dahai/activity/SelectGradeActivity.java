/*
 * Shows a fixed list of grades in a three-column grid and returns the chosen grade or stage to the
 * caller. The school is read from the intent, or from saved preferences if the intent has none,
 * and the entry whose name matches the school's current term name is highlighted. Tapping a grade
 * cell sets the school's term id and clears its stage. Tapping the full-width button clears the
 * term id and sets the stage. Each path, as well as the close icon, goes through submitGrade,
 * which records an analytics event and returns the edited school with RESULT_OK.
 */
package com.norteno.dahai.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.norteno.dahai.R;
import com.norteno.dahai.analytics.Analytics;
import com.norteno.dahai.database.UserDbManager;
import com.norteno.dahai.model.GradeBean;
import com.norteno.dahai.model.SchoolBean;
import com.norteno.dahai.tools.AppPreferences;
import com.norteno.dahai.ui.widget.BaseRecyclerViewHolder;
import com.norteno.dahai.ui.widget.GradeItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectGradeActivity extends ToolbarActivity
{
    public static final int REQUEST_CODE_GRADE = 101;

    /**
     * The same key is used to read the incoming school and to put the edited school into the
     * result intent, so the caller gets it back under the key it sent.
     */
    public static final String EXTRA_SCHOOL_BEAN = "school_bean";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_grade_layout);
        // This must run before initViews, because it fills schoolBean and gradeList, which
        // initViews reads.
        initData();
        // Without a school the activity is already finishing
        if (schoolBean != null)
        {
            initViews();
        }
    }

    /**
     * The school is resolved in two steps: the intent extra comes first and the saved preference
     * is the fallback. Only when both are null does it stop, and in that case gradeList stays
     * null.
     */
    private void initData()
    {
        schoolBean = getIntent().getParcelableExtra(EXTRA_SCHOOL_BEAN);
        if (schoolBean == null)
        {
            schoolBean = AppPreferences.getSchoolBean(this);
        }
        if (schoolBean == null)
        {
            // finish() does not end onCreate, so the return is what stops list building; onCreate
            // then skips initViews because schoolBean is still null.
            finish();
            return;
        }

        // Item types: 0 = title, 1 = full-width button, 2 = grade cell
        gradeList = new ArrayList<>();
        // The order of the list sets the grid: a title row, six grade cells filling two rows of
        // three, a second title, then the full-width button.
        gradeList.add(new GradeBean("高中同步学习地图", false, 0));
        gradeList.add(new GradeBean("高一上", false, 2, 0, 1));
        gradeList.add(new GradeBean("高一下", false, 2, 0, 2));
        gradeList.add(new GradeBean("高二上", false, 2, 0, 3));
        gradeList.add(new GradeBean("高二下", false, 2, 0, 4));
        gradeList.add(new GradeBean("高三上", false, 2, 0, 5));
        gradeList.add(new GradeBean("高三下", false, 2, 0, 6));
        gradeList.add(new GradeBean("高中全面学习地图", false, 0));
        gradeList.add(new GradeBean("查看高中全部学习地图", false, 1, 2, 0));
        int count = gradeList.size();
        // Every entry is compared with the school's term name without regard to case, including
        // titles and the button. For example, a term name of "高二上" selects only that cell. A null
        // term name selects nothing.
        for (int i = 0; i < count; i++)
        {
            GradeBean gradeBean = gradeList.get(i);
            String termName = schoolBean.getMapTermNameById();
            if (termName != null && gradeBean.getName().equalsIgnoreCase(termName))
            {
                gradeBean.setSelect(true);
            }
        }
    }

    /**
     * schoolBean is shared with the adapter's click handlers, which change its term id and stage
     * in place before submitGrade returns it.
     */
    private SchoolBean schoolBean;
    private ArrayList<GradeBean> gradeList;
    private void initViews()
    {
        setTitleText("当前地图--" + schoolBean.getMapTermNameById() + "学期");
        setNavigationIcon(R.drawable.icon_close);
        // Closing through the navigation icon still submits a result; if no cell was tapped, the
        // school goes back with its term and stage unchanged.
        setNavigationClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                submitGrade();
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerview_grade);
        final GradeAdapter adapter = new GradeAdapter(this, gradeList);
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        // Titles and buttons take the whole row, grade cells one column
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The span size follows the item type. Titles (0) and the button (1) get the full
                // span of 3, and grade cells get 1. The six cells therefore fill exactly two rows.
                int type = adapter.getItemViewType(position);
                return type == 0 || type == 1 ? gridLayoutManager.getSpanCount() : 1;
            }
        });
        // getDimension returns pixels as a float, and the cast drops the fraction.
        int spacing = (int) getResources().getDimension(R.dimen.grade_grid_margin);
        // The decoration gets the same span count as the layout manager, so its spacing matches
        // the columns.
        recyclerView.addItemDecoration(new GradeItemDecoration(gridLayoutManager.getSpanCount(), spacing));
        recyclerView.setLayoutManager(gridLayoutManager);
        // The list is built once in initData and never changes size afterward.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The adapter chooses layout and binding by GradeBean.getType(), the same value the span
     * lookup reads.
     */
    private class GradeAdapter extends RecyclerView.Adapter
    {
        private ArrayList<GradeBean> gradeList = new ArrayList<>();
        private Context context;

        GradeAdapter(Context context, ArrayList<GradeBean> gradeList)
        {
            // The field initializer's empty list is replaced, so the adapter holds the activity's
            // own list instance.
            this.gradeList = gradeList;
            this.context = context;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            bindHolder((BaseRecyclerViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemType)
        {
            return createHolder(parent, itemType);
        }

        /**
         * Type 0 inflates the title layout and type 1 the button layout. Any other type falls
         * through to the grade cell layout.
         */
        public BaseRecyclerViewHolder createHolder(ViewGroup parent, int itemType)
        {
            final LayoutInflater inflater = LayoutInflater.from(context);
            if (itemType == 0)
            {
                return new BaseRecyclerViewHolder(inflater.inflate(R.layout.grade_item_title_layout, parent, false));
            }
            else
            {
                if (itemType == 1)
                {
                    return new BaseRecyclerViewHolder(inflater.inflate(R.layout.grade_item_button_layout, parent, false));
                }
                else
                {
                    return new BaseRecyclerViewHolder(inflater.inflate(R.layout.grade_item_content_layout, parent, false));
                }
            }
        }

        /**
         * Each item type binds different view ids, so the holder created for that type must match
         * the bean at this position.
         */
        public void bindHolder(BaseRecyclerViewHolder viewHolder, int position)
        {
            final GradeBean gradeBean = gradeList.get(position);
            int type = gradeBean.getType();
            if (type == 0)
            {
                viewHolder.setText(R.id.tv_grade_item_title, gradeBean.getName());
            }
            else if (type == 1)
            {
                viewHolder.setText(R.id.btn_grade_item_button, gradeBean.getName());
                viewHolder.getView(R.id.btn_grade_item_button).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The whole-stage choice does the reverse of a grade cell: it zeroes the
                        // term id and takes the stage from this item, so the two fields never both
                        // carry a choice.
                        schoolBean.setTermId(0);
                        schoolBean.setStage(gradeBean.getStage());
                        submitGrade();
                    }
                });
            }
            else
            {
                Button button = viewHolder.getView(R.id.btn_grade_item_content);
                // The selected state and the text color both come from the flag set in initData,
                // so only the matching term is highlighted.
                boolean select = gradeBean.isSelect();
                button.setText(gradeBean.getName());
                button.setSelected(select);
                if (select)
                {
                    button.setTextColor(getResources().getColor(R.color.colorAccent));
                }
                else
                {
                    button.setTextColor(getResources().getColor(R.color.colorContentText));
                }
                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // A grade cell puts its class id into the school's term id and resets the
                        // stage to 0.
                        schoolBean.setTermId(gradeBean.getClassId());
                        schoolBean.setStage(0);
                        submitGrade();
                    }
                });
            }
        }

        @Override
        public int getItemCount()
        {
            return gradeList.size();
        }

        @Override
        public int getItemViewType(int position)
        {
            // The type drives both onCreateViewHolder and the grid's span lookup.
            return gradeList.get(position).getType();
        }
    }

    /**
     * The event reports the user and the term name for the current term id, which is 0 after the
     * button path. The edited school is then returned with RESULT_OK, and the exit animation is
     * applied right after finish().
     */
    private void submitGrade()
    {
        HashMap<String, String> params = new HashMap<>();
        // This assumes a current user exists, because getUid() is called on the result directly.
        params.put("userID", String.valueOf(UserDbManager.getInstance(this).getCurrentUser().getUid()));
        params.put("gradeID", SchoolBean.getTermNameByTermId(schoolBean.getTermId()));
        Analytics.recordEventWithParams(SelectGradeActivity.this, "dhvideo0086", params);
        Intent data = new Intent();
        data.putExtra(EXTRA_SCHOOL_BEAN, schoolBean);
        setResult(RESULT_OK, data);
        finish();
        overridePendingTransition(R.anim.anim_no, R.anim.bottom_out);
    }

    @Override
    public void onBackPressed()
    {
        // Back finishes without setResult, so the caller receives RESULT_CANCELED and the school
        // stays as it was.
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_no, R.anim.bottom_out);
    }
}
