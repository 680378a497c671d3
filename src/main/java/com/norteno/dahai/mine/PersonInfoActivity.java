/*
 * Shows and edits the signed-in user's nickname, school and grade. initSchool copies the current
 * user's school fields from UserDbManager into the school bean and records the starting school and
 * term ids, and initViews then fills the three text views from them. Nickname edits come back
 * through onActivityResult with request code 1, and school choices with 100 or 103, which
 * onNewIntent can also forward. Grade choices arrive through the dialog callback. School and grade
 * choices update school, the views, local storage, the server and push tags. On leaving,
 * finishWithResult returns the school bean only when its school or term id changed.
 */
package com.norteno.dahai.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.norteno.dahai.R;
import com.norteno.dahai.account.choiceschool.ChoiceGradeDialogFragment;
import com.norteno.dahai.account.choiceschool.ChoiceSelectCallback;
import com.norteno.dahai.activity.SelectSchoolActivity;
import com.norteno.dahai.activity.ToolbarActivity;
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

/**
 * 个人信息
 */
public class PersonInfoActivity extends ToolbarActivity implements View.OnClickListener {
	public static final String TAG = PersonInfoActivity.class.getSimpleName();

	/**
	 * Current user loaded from UserDbManager in initSchool; initViews reads its name and pushTags
	 * reads its user level.
	 */
	private UserBean user;

	private TextView nicknameView;
	private TextView schoolView;
	private TextView gradeView;
	/**
	 * Working copy of the user's school and grade that every selection changes in place; it is
	 * what gets saved, uploaded and handed back to the caller.
	 */
	private SchoolBean school;
	/**
	 * Snapshots taken in initSchool; finishWithResult compares against them to decide whether to
	 * set a result.
	 */
	private int initialSchoolId = 0;
	private int initialTermId = 0;

	/**
	 * Opens this screen for a result with request code 4096; the caller gets the school bean under
	 * "school_bean" only when finishWithResult sets RESULT_OK.
	 */
	public static void start(final Activity activity) {
		Intent intent = new Intent(activity, PersonInfoActivity.class);
		activity.startActivityForResult(intent, 4096);
	}

	@Override
	protected void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_info_layout);
		// Must run before initViews, which reads user and school to fill the views.
		initSchool();
		initViews();
	}

	private void initSchool() {
		user = UserDbManager.getInstance(this).getCurrentUser();
		school = new SchoolBean();
		int schoolId = user.getSchoolId();
		String schoolName = user.getSchoolName();
		int type = user.getSchoolType();
		int termId = user.getTermId();
		int gradeId = user.getGrade();
		String gradeName = user.getGradeName();
		school.setId(schoolId);
		school.setName(schoolName);
		school.setType(type);
		school.setTermId(termId);
		school.setGradeId(gradeId);
		school.setGradeName(gradeName);
		// Captured after the copy so that later school or term changes can be detected on exit.
		initialSchoolId = school.getId();
		initialTermId = school.getTermId();
	}

	private void initViews() {
		// 设置Toolbar
		setTitle(R.string.person_info);
		setNavigationIcon(R.drawable.icon_back);
		setNavigationClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toolbar back icon goes through the same result logic as the back key.
				finishWithResult();
			}
		});
		findViewById(R.id.ll_nickname_layout).setOnClickListener(this);
		findViewById(R.id.ll_school_layout).setOnClickListener(this);
		findViewById(R.id.ll_grade_layout).setOnClickListener(this);
		nicknameView = (TextView) findViewById(R.id.tv_nickname);
		schoolView = (TextView) findViewById(R.id.tv_school);
		gradeView = (TextView) findViewById(R.id.tv_grade);
		if (user != null) {
			String nicknameStr = user.getName();
			String schoolStr = school.getName();
			String gradeStr = school.getGradeName();
			if (!TextUtils.isEmpty(nicknameStr)) {
				nicknameView.setText(nicknameStr);
			}

			if (!TextUtils.isEmpty(schoolStr)) {
				schoolView.setText(schoolStr);
			}

			if (!TextUtils.isEmpty(gradeStr)) {
				gradeView.setText(gradeStr);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_nickname_layout:
				// Passes the shown text rather than the user's stored name, so a nickname changed
				// earlier on this screen is what gets edited.
				ResetNicknameActivity.start(this, nicknameView.getText().toString());
				break;
			case R.id.ll_school_layout:
				Analytics.recordEvent(this, "dhvideo0081");
				SelectSchoolActivity.start(this, 770, school, null);
				break;
			case R.id.ll_grade_layout:
				CharSequence schoolStr = schoolView.getText();
				// The grade dialog is built from the school id and type, so it opens only once the
				// school view text differs from R.string.info_school.
				if (schoolStr.equals(getString(R.string.info_school))) {
					Toast.makeText(this, R.string.please_select_school_first, Toast.LENGTH_SHORT).show();
				} else
					showGradeDialog();
				break;
		}
	}

	private void showGradeDialog() {
		// Without a network the tap does nothing and shows no message.
		if (!NetworkUtils.isNetworkAvailable(this)) {
			return;
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		ChoiceGradeDialogFragment dialog;
		if (school == null) {
			Toast.makeText(this, "请先选择学校", Toast.LENGTH_SHORT).show();
		} else {
			dialog = ChoiceGradeDialogFragment.newInstance(school.getId(), school.getType(), school.getGradeId());
			dialog.show(transaction, "grade");
			// Selections from the dialog arrive in gradeChoiceListener.onGradeSelected.
			dialog.setListener(gradeChoiceListener);
		}
	}

	/**
	 * Only grade selections act; item selections and cancel are ignored, and a null grade is
	 * dropped.
	 */
	ChoiceSelectCallback gradeChoiceListener = new ChoiceSelectCallback() {

		@Override
		public void onChoiceItemSelected(ChoiceItemBean bean) {

		}


		@Override
		public void onGradeSelected(GradeBean bean) {
			if (bean != null) {
				applyGrade(bean);
			}
		}

		@Override
		public void onCancel() {

		}

	};

	/**
	 * Sets the grade id, the term id derived from it and the grade name, then shows the name.
	 * Saving to preferences, the user database and push tags, and the upload, happen only while a
	 * network is available; offline the change stays in school, and finishWithResult still returns
	 * it if the term id changed.
	 */
	private void applyGrade(GradeBean bean) {
		school.setGradeId(bean.getId());
		school.setTermId(termIdForGrade(bean.getId()));
		school.setGradeName(bean.getName());
		gradeView.setText(school.getGradeName());
		if (NetworkUtils.isNetworkAvailable(this)) {
			saveSchoolLocally(school);
			uploadSchoolInfo(school);
		}
	}

	/**
	 * Sends only the new school id with no callback, so the response and any failure are not
	 * handled here.
	 */
	private void uploadSchoolId() {
		if (school != null) {
			ArrayMap<String, Object> params = new ArrayMap<>();
			params.put("school_id", school.getId());
			HttpRequestManager.post(ApiUrls.URL_SCHOOL_SET, params, null);
		}
	}

	/**
	 * Posts school id, type and grade id with no callback; the term id is not sent.
	 */
	private void uploadSchoolInfo(SchoolBean school) {
		if (PersonInfoActivity.this.school != null) {
			ArrayMap<String, Object> params = new ArrayMap<>();
			params.put("school_id", school.getId());
			params.put("type", school.getType());
			params.put("grade", school.getGradeId());
			HttpRequestManager.post(ApiUrls.URL_GRADE_SET, params, null);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// An intent carrying 103 under "intent_key_search_school" is handled as a successful
		// school search, taking the same path as request code 103.
		if (103 == intent.getIntExtra("intent_key_search_school", 0)) {
			onActivityResult(103, RESULT_OK, intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		SchoolBean selectedSchool = null;
		// Request code 1 is the one ResetNicknameActivity.start uses; only the label changes here
		// because that activity has already saved the name.
		if (1 == requestCode && Activity.RESULT_OK == resultCode) {
			String nickname = data.getStringExtra(ResetNicknameActivity.KEY_NICKNAME);
			if (!TextUtils.isEmpty(nickname)) {
				nicknameView.setText(nickname);
			}
		} else if (100 == requestCode && Activity.RESULT_OK == resultCode) {
			selectedSchool = data.getParcelableExtra("school_bean");
			if (selectedSchool != null) {
				applySchoolSelection(selectedSchool);
			}
		} else if (103 == requestCode && Activity.RESULT_OK == resultCode) {
			selectedSchool = data.getParcelableExtra("school_bean");
			if (selectedSchool != null) {
				applySchoolSelection(selectedSchool);
			}
		}
	}

	private void applySchoolSelection(SchoolBean selectedSchool) {
		// Runs once school holds the new id and type (its grade is still the previous one), so any
		// grade save it triggers carries them; saveSchool then stores the new id and type.
		school.setId(selectedSchool.getId());
		school.setType(selectedSchool.getType());
		school.setName(selectedSchool.getName());
		// Reads the grade still held in school and switches to a default grade when it does not
		// suit the new school type.
		adjustGradeForSchool(selectedSchool, school);
		schoolView.setText(school.getName());
		if (NetworkUtils.isNetworkAvailable(this)) {
			uploadSchoolId();
			saveSchool();
		}
	}

	/**
	 * Type 4 with a grade below 4 becomes grade 4, type 3 with a grade above 3 becomes grade 1,
	 * and type 2 with grade 0 becomes grade 4; other types and suitable grades are left alone.
	 * Example: grade 2 moving to a type 4 school becomes grade 4, and in October termIdForGrade
	 * gives term 1.
	 */
	private void adjustGradeForSchool(SchoolBean selectedSchool, SchoolBean oldSchool) {
		if (oldSchool == null || selectedSchool == null) {
			return;
		}
		int gradeId = oldSchool.getGradeId();
		int schoolType = selectedSchool.getType();
		// 年级与新学校类型不符时，改为该类型的默认年级
		if (schoolType == 4) {
			if (gradeId < 4) {
				GradeBean bean = new GradeBean();
				bean.setId(4);
				bean.setName("高一");
				applyGrade(bean);
			}
		} else if (schoolType == 3) {
			if (gradeId > 3) {
				GradeBean bean = new GradeBean();
				bean.setId(1);
				bean.setName("初一");
				applyGrade(bean);
			}
		} else if (schoolType == 2) {
			if (gradeId == 0) {
				GradeBean bean = new GradeBean();
				bean.setId(4);
				bean.setName("高一");
				applyGrade(bean);
			}
		}
	}

	private void saveSchool() {
		if (school != null) {
			UserDbManager.getInstance(this).updateSchool(school);
			// The term id already stored in preferences replaces the one in school before saving;
			// when applyGrade has just saved a new grade, both hold the same value.
			SchoolBean storedSchool = AppPreferences.getSchoolBean(this);
			if (storedSchool != null) {
				int termId = storedSchool.getTermId();
				school.setTermId(termId);
			}
			AppPreferences.saveSchoolBean(this, school);
			pushTags(school.getId(), school.getGradeId(), user.getUserLevel());
		}
	}

	private void saveSchoolLocally(SchoolBean school) {
		if (school != null) {
			AppPreferences.saveSchoolBean(this, school);
			UserDbManager.getInstance(this).updateGrade(school);
			pushTags(school.getId(), school.getGradeId(), user.getUserLevel());
		}
	}

	/**
	 * Maps grades 1 to 6 to a pair of term ids, the even one in spring and the odd one otherwise;
	 * any other grade gives 0. Example: grade 2 in May gives 10 and in October 9; grade 4 in April
	 * gives 2.
	 */
	private int termIdForGrade(int grade) {
		int termId = 2;
		if (grade == 1) {
			termId = isSpringTerm() ? 8 : 7;
		} else if (grade == 2) {
			termId = isSpringTerm() ? 10 : 9;
		} else if (grade == 3) {
			termId = isSpringTerm() ? 12 : 11;
		} else if (grade == 4) {
			termId = isSpringTerm() ? 2 : 1;
		} else if (grade == 5) {
			termId = isSpringTerm() ? 4 : 3;
		} else if (grade == 6) {
			termId = isSpringTerm() ? 6 : 5;
		} else {
			termId = 0;
		}
		return termId;
	}

	private boolean isSpringTerm() {
		// Calendar.MONTH is zero-based, like the MARCH and AUGUST constants.
		int month = Calendar.getInstance().get(Calendar.MONTH);
		// March through August inclusive counts as spring; every other month, January and February
		// included, does not.
		if (month >= Calendar.MARCH && month <= Calendar.AUGUST) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onBackPressed() {
		finishWithResult();
		super.onBackPressed();
	}

	/**
	 * Sets RESULT_OK with school only when school has a positive id and its school id or term id
	 * differs from the values taken in initSchool; a grade change counts only through its term id.
	 */
	private void finishWithResult() {
		if (school != null && school.getId() > 0) {
			if (initialTermId != school.getTermId() || initialSchoolId != school.getId()) {
				Intent intent = new Intent();
				intent.putExtra("school_bean", school);
				setResult(RESULT_OK, intent);
			}
		}
		finish();
	}

	private void pushTags(int schoolId, int gradeId, int level) {
		// A zero id gives an empty tag instead of being left out of the add call, while the level
		// tag is always built. Tags are added only once the push agent has a non-empty
		// registration id, and the callback ignores the outcome.
		String schoolTag = schoolId == 0 ? "" : "schoolId:" + schoolId;
		String gradeTag = gradeId == 0 ? "" : "gradeId:" + gradeId;
		String levelTag = "level:" + level;
		PushAgent agent = PushAgent.getInstance(this);
		if (null != agent && !TextUtils.isEmpty(agent.getRegistrationId())) {
			agent.getTagManager().add(new TagManager.TCallBack() {
				@Override
				public void onMessage(boolean isSuccess, ITagManager.Result result) {

				}
			}, schoolTag, gradeTag, levelTag);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
