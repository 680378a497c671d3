/*
 * Shows a bottom-anchored dialog that lists the grades of one school, fetched from the server when
 * the view is created, and reports the tapped grade to a ChoiceSelectCallback. newInstance puts
 * the school id, school type and preselected grade id into the arguments, and onCreate reads them
 * back. onCreateView builds the list and then starts the post. The "junior" and "high" arrays of
 * the response each become a type-0 title row followed by type-2 grade rows. Tapping a grade row
 * moves the selection mark, notifies the listener and closes the dialog, and onDestroyView cancels
 * a post still in flight.
 */
package com.norteno.dahai.account.choiceschool;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.norteno.dahai.R;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.httprequest.ErrorCodes;
import com.norteno.dahai.httprequest.HttpRequestManager;
import com.norteno.dahai.httprequest.RequestTask;
import com.norteno.dahai.httprequest.callback.FinalTypeCaptureCallback;
import com.norteno.dahai.model.GradeBean;
import com.norteno.dahai.tools.ScreenUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChoiceGradeDialogFragment extends DialogFragment {
    private ImageView closeButton;
    private GradeAdapter adapter;
    /**
     * Filled only by the loadGrades callback and then handed to the adapter, so it holds the title
     * rows and the grade rows in display order.
     */
    private ArrayList<GradeBean> grades = new ArrayList<>();

    private static final String GRADE_TYPE_KEY =  "bundle_key_grade_type";
    private static final String SCHOOL_ID_KEY =  "bundle_key_school_id";
    private static final String GRADE_ID_KEY =  "bundle_key_grade_id";
    private int gradeType;
    private int schoolId;
    private int gradeId;
    /**
     * Kept so that onDestroyView can cancel the post; it is null once cancelled.
     */
    private RequestTask gradeRequest;

    /**
     * The values go into the arguments bundle, so they come back in onCreate after the fragment is
     * recreated; the listener does not, which is why the host activity sets it again in
     * onAttachFragment.
     */
    public static ChoiceGradeDialogFragment newInstance(int schoolId, int type, int gradeId) {
        Bundle bundle = new Bundle();
        bundle.putInt(GRADE_TYPE_KEY, type);
        bundle.putInt(SCHOOL_ID_KEY, schoolId);
        bundle.putInt(GRADE_ID_KEY, gradeId);
        ChoiceGradeDialogFragment fragment = new ChoiceGradeDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.style_dialog);
        Bundle args = getArguments();
        // Requires creation through newInstance, because the arguments bundle is read here without
        // a null check.
        gradeType = args.getInt(GRADE_TYPE_KEY);
        schoolId = args.getInt(SCHOOL_ID_KEY);
        gradeId = args.getInt(GRADE_ID_KEY);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sizing runs in onStart because the dialog and its window exist by then; getDialog() is
        // null when the fragment is not shown as a dialog.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                window.setGravity(Gravity.BOTTOM);
                double scaleHeight = 0.57;
                // The dialog takes 57% of the screen height, truncated; for example, a height of
                // 1920 gives (int) 1094.4 = 1094.
                int height = (int) (ScreenUtils.getScreenHeight(getActivity()) * scaleHeight);
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = height;
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.choice_grade_layout, container, false);
        initViews(view);
        // Runs after initViews because the response callback writes into the adapter that
        // initViews creates.
        loadGrades();
        return view;
    }

    private void initViews(View view) {
        closeButton = (ImageView) view.findViewById(R.id.ic_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDialog();
            }
        });
        ListView gradeListView = (ListView) view.findViewById(R.id.grade_listview);
        adapter = new GradeAdapter(getActivity());
        gradeListView.setAdapter(adapter);
        gradeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter's full list, title rows included, so the same
                // index reaches the bean that was tapped.
                GradeBean grade = adapter.getGrade(position);
                int type = grade.getType();
                // Types 0 and 1 are section titles and cannot be selected
                if (!(type == 0 || type == 1)) {
                    // Clears the first row found selected; loadGrades marks a row only where its
                    // id equals gradeId, so one earlier mark is expected.
                    for (GradeBean oldSelect : adapter.getGrades()) {
                        if (oldSelect.isSelect()) {
                            oldSelect.setSelect(false);
                            break;
                        }
                    }
                    grade.setSelect(true);
                    adapter.notifyDataSetChanged();
                    // The listener hears the selection before cancelDialog sends onCancel, so the
                    // activity already has the grade label set when it decides whether to enable
                    // its button.
                    if (listener != null) listener.onGradeSelected(grade);
                    cancelDialog();
                }
            }
        });
    }

    /**
     * Shared by the close button and by a selection; onCancel goes to the listener before the
     * dialog is cancelled.
     */
    private void cancelDialog() {
        if (listener != null) listener.onCancel();
        getDialog().cancel();
    }

    private void loadGrades() {
        ArrayMap<String, Object> params = new ArrayMap<>();
        // The activity's requestGradeInfo posts to the same URL with the chosen grade id; here
        // grade 0 is sent to get the list.
        params.put("school_id", schoolId);
        params.put("type", gradeType);
        params.put("grade", 0);

        gradeRequest = HttpRequestManager.post(ApiUrls.URL_GRADE_SET, params, new FinalTypeCaptureCallback<String>() {
            @Override
            public void onSuccess(RequestTask request, @Nullable String response) {
                // A null or empty body leaves the list as it is and shows no message.
                if (!TextUtils.isEmpty(response)) {
                    JSONObject json = null;
                    try {
                        json = new JSONObject(response);
                        // optInt yields 0 when "status" is missing, so only an explicit failure
                        // code shows the server's message.
                        int status = json.optInt("status");
                        if (status == ErrorCodes.STATUS_FAILURE) {
                            String msg = json.optString("message");
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                        } else {
                            JSONObject result = json.optJSONObject("result");
                            // Without a "result" object nothing is shown and no message appears.
                            if (result != null) {
                                JSONArray junior = result.optJSONArray("junior");
                                if (junior != null && junior.length() > 0) {
                                    int len = junior.length();
                                    // A section gets its title row only when its array is
                                    // non-empty; for example, three junior grades and an empty
                                    // "high" array give four rows: one title and three grades.
                                    grades.add(new GradeBean("初中", false, 0));
                                    for (int j = 0; j < len; j++) {
                                        JSONObject grade = junior.optJSONObject(j);
                                        int id = grade.optInt("id");
                                        String name = grade.optString("grade");
                                        // Type 2 marks a selectable grade row; it starts selected
                                        // when its id equals the gradeId argument.
                                        grades.add(new GradeBean(id, name, id == gradeId, 2));
                                    }
                                }
                                JSONArray high = result.optJSONArray("high");
                                if (high != null && high.length() > 0) {
                                    int len = high.length();
                                    grades.add(new GradeBean("高中", false, 0));
                                    for (int j = 0; j < len; j++) {
                                        JSONObject grade = high.optJSONObject(j);
                                        int id = grade.optInt("id");
                                        String name = grade.optString("grade");
                                        grades.add(new GradeBean(id, name, id == gradeId, 2));
                                    }
                                }

                                // The adapter receives the same list object that this fragment
                                // holds in grades.
                                adapter.setGrades(grades);
                            }
                        }
                    } catch (JSONException e) {
                        // Only the JSONObject constructor throws here, so a body that is not JSON
                        // is logged and reported, and the list stays empty.
                        e.printStackTrace();
                        Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Left null unless the host calls setListener; every use checks it first.
     */
    private ChoiceSelectCallback listener;
    public void setListener(ChoiceSelectCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelled here so that the response callback does not run against a view that is gone,
        // and nulled so that it is not cancelled a second time.
        if (gradeRequest != null) {
            gradeRequest.cancel();
            gradeRequest = null;
        }
    }
}
