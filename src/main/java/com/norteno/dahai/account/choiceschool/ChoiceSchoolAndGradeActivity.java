/*
 * Onboarding screen where the user picks a school and then a grade before entering the main
 * screen. Two labels open ChoiceSchoolDialogFragment and ChoiceGradeDialogFragment, and both
 * pickers report through the shared pickerListener, which stores selectedSchool and selectedGrade
 * and writes the labels. With a network, the bottom button posts both choices, writes them to the
 * current user record and preferences, adds push tags, records an analytics event and opens the
 * main screen. Without a network, or through the skip title, the screen goes straight to the main
 * screen. A grade can be chosen only after a school, and picking another school can rewrite the
 * chosen grade.
 */
package com.norteno.dahai.account.choiceschool;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.norteno.dahai.R;
import com.norteno.dahai.account.AccountBaseActivity;
import com.norteno.dahai.activity.MainActivity;
import com.norteno.dahai.analytics.Analytics;
import com.norteno.dahai.database.UserDbManager;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.httprequest.HttpRequestManager;
import com.norteno.dahai.model.ChoiceItemBean;
import com.norteno.dahai.model.GradeBean;
import com.norteno.dahai.model.SchoolBean;
import com.norteno.dahai.model.db.UserBean;
import com.norteno.dahai.tools.AppPreferences;
import com.norteno.dahai.tools.NetworkUtils;
import com.umeng.message.PushAgent;
import com.umeng.message.common.inter.ITagManager;
import com.umeng.message.tag.TagManager;

import java.util.Calendar;
import java.util.HashMap;

/**
 * 选择学校以及年级
 */

public class ChoiceSchoolAndGradeActivity extends AccountBaseActivity implements View.OnClickListener {
    public static final String TAG = ChoiceSchoolAndGradeActivity.class.getSimpleName();
    private TextView schoolView;
    private TextView gradeView;
    /**
     * Set only by the school picker's callback; its ids and type feed the grade picker, the posts
     * and the saved user.
     */
    private ChoiceItemBean selectedSchool;
    /**
     * Either a grade picked in the grade dialog or an empty GradeBean created by
     * updateGradeForSchool, which updateGradeForSchool may then rewrite.
     */
    private GradeBean selectedGrade;
    /**
     * Loaded in onCreate and read on clicks by the skip listener and saveUserChoice, neither of
     * which checks it for null.
     */
    private UserBean user;

    /**
     * initViews looks up views in the layout, so it has to stay after super.onCreate.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitles();
        initViews();
        user = UserDbManager.getInstance(this).getCurrentUser();
    }

    private void initTitles() {
        setTitles(R.string.choice_school_and_grade, R.string.choice_school_and_grade, -1);
        setBottomButtonText(R.string.enter_learn);
        setRightTitleRes(R.string.skip);
        setRightTitleListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The skip event uses the same event id as a completed choice; the "select" value
                // of "skip" tells the two apart.
                HashMap<String,String> map = new HashMap<>();
                map.put("select","skip");
                map.put("userID",String.valueOf(user.getUid()));
                Analytics.recordEventWithParams(ChoiceSchoolAndGradeActivity.this,"dhlogin0008",map);
                goToMain();
            }
        });
        setBottomButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtils.isNetworkAvailable(ChoiceSchoolAndGradeActivity.this)) {
                    // Both posts are sent with no callback and are not awaited. saveUserChoice
                    // opens the main screen only when a school was picked, so without a school
                    // this click sends nothing and stays on the screen.
                    requestSchoolInfo();
                    requestGradeInfo();
                    saveUserChoice();
                } else {
                    goToMain();
                }
            }
        });
    }

    private void initViews() {
        schoolView = (TextView) findViewById(R.id.tv_choice_school);
        gradeView = (TextView) findViewById(R.id.tv_choice_grade);
        schoolView.setOnClickListener(this);
        gradeView.setOnClickListener(this);
    }

    /**
     * A picker that the fragment manager restores (after a rotation) reports to this screen again.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof ChoiceSchoolDialogFragment) {
            ((ChoiceSchoolDialogFragment) fragment).setListener(pickerListener);
        } else if (fragment instanceof ChoiceGradeDialogFragment) {
            ((ChoiceGradeDialogFragment) fragment).setListener(pickerListener);
        }
    }

    @Override
    public int getContentLayoutId() {
        return R.layout.choice_school_and_grade_layout;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_choice_grade:
                // The label is tested rather than selectedSchool; showGradePicker checks
                // selectedSchool as well.
                if (isFilled(schoolView)) {
                    showGradePicker();
                } else {
                    Toast.makeText(this, R.string.please_select_school_first, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_choice_school:
                showSchoolPicker();
                break;
        }
    }

    /**
     * A label counts as filled when its trimmed text is non-empty and does not begin with the
     * choice_star string; a null view counts as empty.
     */
    private boolean isFilled(TextView view) {
        if (view != null) {
            String text = view.getText().toString().trim();
            if (!TextUtils.isEmpty(text) && !text.startsWith(getString(R.string.choice_star))) {
                return true;
            }
        }
        return false;
    }

    private void showSchoolPicker() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        ChoiceSchoolDialogFragment dialogFragment = ChoiceSchoolDialogFragment.newInstance();
        dialogFragment.show(transaction, "school");
        // The listener is set right after show(); the picker reads it only on user input, so it is
        // in place before any callback.
        dialogFragment.setListener(pickerListener);
    }

    private void showGradePicker() {
        // Only selectedSchool carries the id and type the grade dialog needs, so it is checked
        // even when the label test has passed.
        if (selectedSchool == null) {
            Toast.makeText(this, getString(R.string.please_select_school_first), Toast.LENGTH_SHORT).show();
        } else {
            ChoiceGradeDialogFragment dialogFragment = ChoiceGradeDialogFragment.newInstance
                    (selectedSchool.getSchoolId(), selectedSchool.getType(), 0);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            dialogFragment.show(transaction, "grade");
            dialogFragment.setListener(pickerListener);
        }
    }

    /**
     * One instance serves both pickers, including pickers restored through onAttachFragment.
     */
    ChoiceSelectCallback pickerListener = new ChoiceSelectCallback() {
        @Override
        public void onChoiceItemSelected(ChoiceItemBean choice) {
            if (choice != null) {
                selectedSchool = choice;
                schoolView.setText(choice.getSchoolName());
                // A new school can invalidate the grade already chosen, so the grade is checked
                // against the new school's type.
                updateGradeForSchool(choice);
            }
        }

        @Override
        public void onGradeSelected(GradeBean grade) {
            if (grade != null) {
                selectedGrade = grade;
                gradeView.setText(grade.getName());
            }
        }

        @Override
        public void onCancel() {
            // In the shown code only the grade dialog's cancelDialog calls this, after a selection
            // or on its close button. The school dialog closes without calling it, so the button
            // state changes only when the grade dialog closes.
            setBottomButtonEnabled(isFilled(schoolView) && isFilled(gradeView));
        }
    };

    /**
     * 根据所选学校的类型修改已选的年级，只做初中和高中的校验
     * @param selectedSchool 选择的学校
     */
    private void updateGradeForSchool(ChoiceItemBean selectedSchool) {
        // With no grade chosen, an empty GradeBean is created so the checks below can read an id;
        // after this, selectedGrade is never null.
        if (selectedGrade == null) selectedGrade = new GradeBean();
        int gradeId = selectedGrade.getId();
        int schoolType = selectedSchool.getType();
        // For school type 4, grade ids 1 to 3 become id 4 with the fixed name, while id 0 is left
        // alone; for example, grade 2 becomes 4. For type 3, any id above 3 becomes 1; for
        // example, 5 becomes 1. Other types change nothing.
        if (schoolType == 4) {
            if (gradeId != 0 && gradeId < 4) {
                selectedGrade.setId(4);
                selectedGrade.setName("高一");
                gradeView.setText(selectedGrade.getName());
            }
        } else if (schoolType == 3) {
            if (gradeId > 3) {
                selectedGrade.setId(1);
                selectedGrade.setName("初一");
                gradeView.setText(selectedGrade.getName());
            }
        }
    }

    private void requestGradeInfo() {
        if (selectedGrade != null || selectedSchool != null) {
            ArrayMap<String, Object> params = new ArrayMap<>();
            params.put("school_id", selectedSchool.getSchoolId());
            params.put("type", selectedSchool.getType());
            params.put("grade", selectedGrade.getId());

            // Sent with a null callback, so the server's answer is ignored.
            HttpRequestManager.post(ApiUrls.URL_GRADE_SET, params, null);
        }
    }

    private void requestSchoolInfo() {
        if (selectedSchool != null) {
            ArrayMap<String, Object> params = new ArrayMap<>();
            params.put("province_id", selectedSchool.getProvinceId());
            params.put("city_id", selectedSchool.getCityId());
            params.put("county_id", selectedSchool.getCountyId());
            params.put("school_id", selectedSchool.getSchoolId());

            HttpRequestManager.post(ApiUrls.URL_SCHOOL_SET, params, null);
        }
    }

    private void saveUserChoice() {
        if (selectedSchool != null) {
            // Both values stay 0 when no grade is set. pushTags then sends an empty grade tag, and
            // the analytics event gets the name for grade 0.
            int grade = 0, termId = 0;
            if (selectedGrade != null) {
                grade = selectedGrade.getId();
                // The term depends on the current month as well as the grade; see getTermId.
                termId = getTermId(grade);
                user.setGrade(grade);
                user.setTermId(termId);
            }
            user.setSchoolType(selectedSchool.getType());
            user.setGradeName(selectedGrade.getName());
            user.setProvinceId(selectedSchool.getProvinceId());
            user.setCityId(selectedSchool.getCityId());
            user.setCountyId(selectedSchool.getCountyId());
            user.setSchoolId(selectedSchool.getSchoolId());
            user.setSchoolName(selectedSchool.getSchoolName());
            // The user record is saved before the preferences, the push tags and the analytics
            // event.
            UserDbManager.getInstance(this).saveUser(user);

            // The school goes into the preferences only with a non-zero id and a non-empty name.
            if (selectedSchool.getSchoolId() != 0 && !TextUtils.isEmpty(selectedSchool.getSchoolName())) {
                AppPreferences.saveSchoolBean(this, new SchoolBean(selectedSchool.getSchoolId(),
                        selectedSchool.getSchoolName(), selectedSchool.getType(), termId, 0));

            }

            pushTags(user.getSchoolId(), grade, user.getUserLevel());
            HashMap<String, String> map = new HashMap<>();
            map.put("gradeID", SchoolBean.getGradeNameByGradeId(grade));
            map.put("schoolID", String.valueOf(user.getSchoolId()));
            map.put("userID", String.valueOf(user.getUid()));
            map.put("province_id",String.valueOf(selectedSchool.getProvinceId()));
            map.put("city_id",String.valueOf(selectedSchool.getCityId()));
            map.put("county_id",String.valueOf(selectedSchool.getCountyId()));
            Analytics.recordEventWithParams(ChoiceSchoolAndGradeActivity.this,"dhlogin0008" , map);
            // Opening the main screen happens only inside this branch, so nothing navigates away
            // without a selected school.
            goToMain();
        }

    }

    private void goToMain() {
        MainActivity.startWithFlags(ChoiceSchoolAndGradeActivity.this, true, true);
        // Finishing here means the back button does not return to this screen.
        finish();
    }

    /**
     * Grades 1 to 6 each map to a pair of ids, and isFirstTerm picks which one. For example, grade
     * 1 gives 8 from March to August and 7 otherwise, and grade 4 gives 2 or 1. Every other grade,
     * including 0, gives 0, so the starting value 2 is always overwritten.
     */
    private int getTermId(int grade) {
        int termId = 2;
        if (grade == 1) {
            termId = isFirstTerm() ? 8 : 7;
        } else if (grade == 2) {
            termId = isFirstTerm() ? 10 : 9;
        } else if (grade == 3) {
            termId = isFirstTerm() ? 12 : 11;
        } else if (grade == 4) {
            termId = isFirstTerm() ? 2 : 1;
        } else if (grade == 5) {
            termId = isFirstTerm() ? 4 : 3;
        } else if (grade == 6) {
            termId = isFirstTerm() ? 6 : 5;
        } else {
            termId = 0;
        }
        return termId;
    }

    /**
     * 判断当前月份是否在三月到八月之间
     *
     * @return 三月到八月返回true,其他月份返回false
     */
    private boolean isFirstTerm() {
        // Calendar.MONTH counts from zero, and the comparison uses the same Calendar constants, so
        // the range runs from March to August inclusive.
        int month = Calendar.getInstance().get(Calendar.MONTH);
        return month >= Calendar.MARCH && month <= Calendar.AUGUST;
    }

    /**
     * 根据学校ID，年级，等级，设置Tag推送
     *
     * @param schoolId 学校ID
     * @param grade    年级，可以等于0
     * @param level    等级
     */
    private void pushTags(int schoolId, int grade, int level) {
        // An id or grade of 0 produces an empty tag string, which is still passed to add().
        String schoolTag = schoolId == 0 ? "" : "schoolId:" + schoolId;
        String gradeTag = grade == 0 ? "" : "gradeId:" + grade;
        String levelTag = "level:" + level;

        PushAgent pushAgent = PushAgent.getInstance(this);
        // Tags are added only once the push agent has a non-empty registration id; otherwise
        // nothing is sent. The callback ignores the result.
        if (pushAgent != null && !TextUtils.isEmpty(pushAgent.getRegistrationId())) {
            pushAgent.getTagManager().add(new TagManager.TCallBack() {
                @Override
                public void onMessage(boolean isSuccess, ITagManager.Result result) {

                }
            }, schoolTag, gradeTag, levelTag);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the field does not reach pickers that already hold the listener, because
        // setListener stored its own reference.
        pickerListener = null;
        // The school and grade posts are left to finish: the screen closes right after sending
        // them, and they touch nothing of it.
    }


}
