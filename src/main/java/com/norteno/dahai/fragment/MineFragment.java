/*
 * Shows the signed-in user's "mine" tab: a user cached in the local database is read once in
 * onCreate, then on every resume it is bound to the header and a fresh copy is fetched from the
 * server, saved and bound again. Each row click goes to the login screen when the user's visitor
 * flag is 1, or to the row's own screen when it is 0. Each resume can also show two guide tips in
 * turn, the second opened when the first is dismissed. The pending user-info request is cancelled
 * when the view is destroyed.
 */
package com.norteno.dahai.fragment;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norteno.dahai.R;
import com.norteno.dahai.account.LoginActivity;
import com.norteno.dahai.activity.MembershipActivity;
import com.norteno.dahai.database.UserDbManager;
import com.norteno.dahai.download.MyDownloadActivity;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.httprequest.HttpRequestManager;
import com.norteno.dahai.httprequest.RequestTask;
import com.norteno.dahai.httprequest.callback.HttpResultCallback;
import com.norteno.dahai.mine.AccountSettingActivity;
import com.norteno.dahai.mine.PersonInfoActivity;
import com.norteno.dahai.model.db.UserBean;
import com.norteno.dahai.tools.AppPreferences;
import com.norteno.dahai.wrongquestion.MissionHistoryActivity;
import com.norteno.dahai.wrongquestion.WrongQuestionActivity;

/**
 * 我的 Fragment
 */
public class MineFragment extends BaseFragment implements View.OnClickListener{
    /**
     * Also passed to LoginActivity.startWithType as the type, so the login screen receives this
     * fragment's class name.
     */
    public static final String TAG = MineFragment.class.getSimpleName();
    /**
     * Starts as the database copy and is replaced by each non-null server response. Every click
     * branch reads it, and a null user makes every click a no-op.
     */
    private UserBean user;
    private TextView mainTitleView;
    private TextView deputyTitleView;
    private RelativeLayout missionHistoryLayout;
    private RelativeLayout wrongHistoryLayout;
    private LinearLayout vipCenterLayout;
    private LinearLayout accountSettingLayout;
    private RelativeLayout mainTitleLayout;
    private TextView missionHistoryText;
    private TextView wrongLogText;
    private RequestTask requestHandle;
    /**
     * Set once the wrong-log tip has been shown and never reset, so that tip appears at most once
     * per fragment instance.
     */
    private boolean wrongLogTipShown = false;

    /**
     * Stores the given string in the arguments under the key "NAME".
     */
    public static MineFragment newInstance(String content) {
        Bundle args = new Bundle();
        args.putString("NAME", content);
        MineFragment fragment = new MineFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May be null. The header rows then get no click listeners until loadUserInfo delivers a
        // user, because bindUser is the only place they are set.
        user = UserDbManager.getInstance(getActivity()).getCurrentUser();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_mine, container, false);

        initViews(view);

        return view;
    }

    private void initViews(View rootView) {
        mainTitleView = (TextView) rootView.findViewById(R.id.tv_main_title);
        deputyTitleView = (TextView) rootView.findViewById(R.id.tv_deputy_title);
        mainTitleLayout = (RelativeLayout)rootView.findViewById(R.id.ll_main_title_layout);
        missionHistoryLayout = (RelativeLayout) rootView.findViewById(R.id.ll_mission_history);
        wrongHistoryLayout = (RelativeLayout) rootView.findViewById(R.id.ll_wrong_history);
        vipCenterLayout = (LinearLayout) rootView.findViewById(R.id.ll_vip_center);
        accountSettingLayout = (LinearLayout) rootView.findViewById(R.id.ll_account_setting);
        missionHistoryText = (TextView) rootView.findViewById(R.id.tv_mission_history);
        wrongLogText = (TextView) rootView.findViewById(R.id.tv_wrong_log);
        // The download row's listener is set here whether or not a user exists, unlike the other
        // rows, which are wired in bindUser.
        rootView.findViewById(R.id.ll_my_download).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Binds the cached user first so the header fills at once, then loadUserInfo rebinds it
        // when the server answers.
        bindUser(user);
        loadUserInfo();
        showMissionHistoryTip();
    }

    /**
     * Does nothing for a null user. VIP status 2 shows the VIP label and icon, 3 shows the expired
     * label, and any other value, such as 0 or 1, shows the non-VIP label. Both non-VIP cases use
     * the same grey icon.
     */
    private void bindUser(UserBean user) {
        if (user != null) {
            mainTitleView.setText(user.getName());
            int vipStatus = user.getVipstatus();
            Drawable rightDrawable;
            if (2 == vipStatus) {
                deputyTitleView.setText(R.string.vip);
                rightDrawable = getResources().getDrawable(R.drawable.icon_vip);
            } else if (3 == vipStatus) {
                deputyTitleView.setText(R.string.vip_expire);
                rightDrawable = getResources().getDrawable(R.drawable.icon_mine_no_vip);
            } else {
                deputyTitleView.setText(R.string.no_vip);
                rightDrawable = getResources().getDrawable(R.drawable.icon_mine_no_vip);
            }
            // setCompoundDrawables draws a drawable only within its own bounds, so bounds are set
            // to the drawable's intrinsic minimum size first. Without this the icon would have
            // empty bounds.
            rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(), rightDrawable.getMinimumHeight());
            int padding = (int) getResources().getDimension(R.dimen.mine_vip_padding);
            deputyTitleView.setCompoundDrawablePadding(padding);
            deputyTitleView.setCompoundDrawables(null, null, rightDrawable, null);
            // These listeners are attached on every bind. Setting one again replaces the old
            // listener, so repeated binds do not stack handlers.
            mainTitleLayout.setOnClickListener(this);
            missionHistoryLayout.setOnClickListener(this);
            wrongHistoryLayout.setOnClickListener(this);
            vipCenterLayout.setOnClickListener(this);
            accountSettingLayout.setOnClickListener(this);
        }
    }


    @Override
    public void onClick(View v) {
        // All cases follow the same rule: visitor 1 opens login, visitor 0 opens the target
        // screen, and any other visitor value or a null user does nothing.
        switch (v.getId()) {
            case R.id.ll_main_title_layout:
                if(user!=null){
                    if(user.getVisitor() == 1){
                        LoginActivity.startWithType(getActivity(),TAG);
                    } else if(user.getVisitor() == 0){
                        PersonInfoActivity.start(getActivity());
                    }
                }
                break;
            case R.id.ll_my_download:
                if(user!=null){
                    if(user.getVisitor() == 1){
                        LoginActivity.startWithType(getActivity(),TAG);
                    } else if(user.getVisitor() == 0){
                        MyDownloadActivity.start(getActivity());
                    }
                }
                break;
            case R.id.ll_mission_history:
                if(user!=null){
                    if(user.getVisitor() == 1){
                        LoginActivity.startWithType(getActivity(),TAG);
                    } else if(user.getVisitor() == 0){
                        // 此处应该直接进入任务历史界面
                        MissionHistoryActivity.launch(getActivity());
                    }
                }
                break;
            case R.id.ll_wrong_history:
                if(user!=null){
                    if(user.getVisitor() == 1){
                        LoginActivity.startWithType(getActivity(),TAG);
                    } else if(user.getVisitor() == 0){
                        WrongQuestionActivity.start(getActivity());
                    }
                }
                break;
            case R.id.ll_vip_center:
                if(user!=null){
                    if(user.getVisitor() == 1){
                        LoginActivity.startWithType(getActivity(),TAG);
                    } else if(user.getVisitor() == 0){
                        MembershipActivity.start(getActivity());
                    }
                }
                break;
            case R.id.ll_account_setting:
                if(user!=null){
                    if(user.getVisitor() == 1){
                        LoginActivity.startWithType(getActivity(),TAG);
                    } else if(user.getVisitor() == 0){
                        AccountSettingActivity.start(getActivity());
                    }
                }
                break;
        }
    }

    private void loadUserInfo() {
        // Each call posts with empty parameters and overwrites requestHandle, so only the most
        // recent request is the one onDestroyView can cancel.
        requestHandle = HttpRequestManager.post(ApiUrls.URL_USER_INFO, new ArrayMap<String, Object>(), new HttpResultCallback<UserBean>(){

            @Override
            public void onSuccess(RequestTask task, @Nullable UserBean data) {
                // A null response leaves the current user and the screen unchanged.
                if (data != null) {
                    user = data;
                    UserDbManager.getInstance(getActivity()).saveUser(data);
                    bindUser(data);
                }
            }

        });
    }

    /**
     * Returns early before onCreateView has run. Otherwise it shows the tip only while
     * AppPreferences.isMissionGreenHand is true, and calls incrementMissionGreenHand after each
     * showing.
     */
    public void showMissionHistoryTip(){
        if(missionHistoryText == null)return;
        if(AppPreferences.isMissionGreenHand(getActivity())){
            // The Handler binds to the calling thread's looper, the main thread in onResume, so
            // the popup is shown on the UI thread. The 300 ms delay lets the views be laid out
            // first, so their screen positions and sizes are known.
            Handler handler = new Handler();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Left for the next resume when the fragment is gone by then.
                    if (!isAdded()) return;
                    showTipPopup(missionHistoryText,getString(R.string.mission_history_tips));
                    AppPreferences.incrementMissionGreenHand(getActivity());
                }
            }, 300);
        }
    }

    /**
     * Places the popup at the anchor's right edge and centres the tip image vertically on it. For
     * example, an anchor at (100, 500) that is 200 wide and 60 tall, with a tip image 40 tall,
     * gives x = 100 + 200 = 300 and y = 500 + (60 − 40) / 2 = 510.
     */
    private void showTipPopup(View view,String contentText){
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        Drawable tipImg = getResources().getDrawable(R.drawable.icon_tip_left);
        int xPos = location[0] + view.getWidth();
        int yPos = location[1] + (view.getHeight() - tipImg.getMinimumHeight()) / 2;
        TextView textView = new TextView(getActivity());
        textView.setBackground(getActivity().getResources().getDrawable(R.drawable.icon_tip_left));
        textView.setText(contentText);
        textView.setTextColor(getResources().getColor(R.color.white));
        // setTextSize(float) takes scaled pixels (sp), so this is 14sp.
        textView.setTextSize(14);
        final PopupWindow popupWindow = new PopupWindow(textView,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A background drawable is set so the outside-touch setting can dismiss the popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(view,Gravity.NO_GRAVITY,xPos,yPos);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // The dismiss listener chains the tips. Dismissing the mission tip opens the
                // wrong-log tip and sets the flag. When that second popup is dismissed, the same
                // listener sees the flag set and stops.
                if(wrongLogText == null || wrongLogTipShown)return;
                showTipPopup(wrongLogText,getString(R.string.wrong_log_tips));
                wrongLogTipShown = true;
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the handle after cancelling keeps a later onDestroyView from cancelling the
        // same task again.
        if (requestHandle != null) {
            requestHandle.cancel();
            requestHandle = null;
        }
    }
}
