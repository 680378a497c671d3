/*
 * Shows the current user's membership status. On create it sets up the pull-toolbar screen, wires
 * the open button and posts a user-info request with an empty parameter map. The response fills in
 * the name, adds one row per VipInfoBean to the subject list and builds a status line from the
 * level-5 entries. The open button passes the UserBean from the last successful response to
 * OpenMembershipActivity, and that bean is null before any response arrives.
 */
package com.norteno.dahai.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.logging.util.Logger;
import com.norteno.dahai.R;
import com.norteno.dahai.analytics.Analytics;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.httprequest.HttpRequestManager;
import com.norteno.dahai.httprequest.RequestTask;
import com.norteno.dahai.httprequest.callback.HttpResultCallback;
import com.norteno.dahai.model.LogFilter;
import com.norteno.dahai.model.db.UserBean;
import com.norteno.dahai.model.db.VipInfoBean;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/*
  会员页面
 */
public class MembershipActivity extends PullToolbarActivity implements View.OnClickListener {

    private static final String TAG = MembershipActivity.class.getSimpleName();

    /**
     * Set only when the user-info request returns a non-null bean.
     */
    private UserBean userBean;
    private LinearLayout subjectContainer;//科目列表
    private ImageView membershipImageView;
    private Button openMemberButton;
    private TextView memberInfoView;
    private View vipHeaderLayout;
    private TextView userNameView;

    public static void start(Context context) {
        Intent i = new Intent(context, MembershipActivity.class);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        // setupOpenButton uses openMemberButton, so it must run after initViews has found it.
        setupOpenButton();
        loadMembershipInfo();
    }

    private void initViews() {
        setTitleRes(R.string.open_membership_title);
        setTitleColor(Color.BLACK);
        setBackgroundImageResource(R.drawable.bg_open_membership_header);
        setBackImageResource(R.drawable.icon_back);
        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        addBottomView(R.layout.layout_membership_bottom);

        subjectContainer = (LinearLayout) findViewById(R.id.layout_subject);
        vipHeaderLayout = findViewById(R.id.layout_vip_header);
        userNameView = (TextView) findViewById(R.id.tv_user_name);
        memberInfoView = (TextView) findViewById(R.id.tv_member_info);
        membershipImageView = (ImageView) findViewById(R.id.img_membership);
        openMemberButton = (Button) findViewById(R.id.tv_open_member);
    }

    private void setupOpenButton() {
        openMemberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.recordEvent(MembershipActivity.this, "dhpay0023");
                //跳转到开通页面
                OpenMembershipActivity.startWithUser(MembershipActivity.this, userBean);
            }
        });
    }

    /**
     * 获取之前已经开通 VIP 的信息
     */
    private void loadMembershipInfo() {
        ArrayMap<String, Object> map = new ArrayMap<>();
        // Only onSuccess is overridden here, and it writes straight to the views found in
        // initViews.
        HttpRequestManager.post(ApiUrls.URL_USER_INFO, map, new HttpResultCallback<UserBean>() {
            @Override
            public void onSuccess(RequestTask requestTask, @Nullable UserBean bean) {
                if (bean != null) {
                    userBean = bean;
                    userNameView.setText(bean.getName());
                    List<VipInfoBean> vipinfo = bean.getVipinfo();
                    // A missing or empty list leaves both the status text and the subject rows
                    // untouched.
                    if (vipinfo != null && !vipinfo.isEmpty()) {
                        StringBuilder vipInfo = new StringBuilder("你已开通");
                        boolean hasVip = false;
                        boolean isExpire = true;
                        for (VipInfoBean vipInfoBean : vipinfo) {
                            // Rows are appended rather than replaced, so each successful response
                            // adds to the rows already shown.
                            subjectContainer.addView(createSubjectView(vipInfoBean));// 添加科目view
                            if (5 == vipInfoBean.getLevel()) {
                                hasVip = true;
                            }
                            // Only unexpired level-5 subjects are listed, each followed by "、";
                            // isExpire stays true while none is.
                            if (5 == vipInfoBean.getLevel() && 1 != vipInfoBean.getIsexpire()) {
                                isExpire = false;
                                vipInfo.append(LogFilter.getSubjectNameById(vipInfoBean.getSubject())).append("、");
                            }
                        }
                        // Outcomes: with no level-5 entry the text is 你未开通会员, and with only
                        // expired level-5 entries it is 你的VIP会员已到期. Otherwise the names of
                        // unexpired subjects are joined: subjects A and B build 你已开通A、B、, then the
                        // trailing 、 is dropped and VIP会员 is appended, giving 你已开通A、BVIP会员.
                        if (!hasVip) {
                            vipInfo.replace(0, vipInfo.length(), "你未开通会员");
                        }
                        if (hasVip && isExpire) {
                            vipInfo.replace(0, vipInfo.length(), "你的VIP会员已到期");
                        }
                        if (hasVip && !isExpire && vipInfo.length() > 0) {
                            Logger.debug(TAG, new Object[]{"vipInfoStr: " + vipInfo});
                            // When isExpire is false, at least one name and its 、 were appended,
                            // so this removes that last separator.
                            vipInfo.delete(vipInfo.length() - 1, vipInfo.length());
                            vipInfo.append("VIP会员");
                            // Only the active-VIP case changes the button text and the header
                            // image.
                            openMemberButton.setText("继续开通");
                            membershipImageView.setImageResource(R.drawable.ic_opened_membership);
                        }
                        memberInfoView.setText(vipInfo);
                    }
                }
            }
        });
    }

    /**
     * 获取 科目List 添加ItemView
     */
    private View createSubjectView(VipInfoBean infoBean) {
        View view = getLayoutInflater().inflate(R.layout.layout_open_member_subject, subjectContainer, false);
        TextView subjectView = (TextView) view.findViewById(R.id.tv_subject);
        subjectView.setText(LogFilter.getSubjectNameById(infoBean.getSubject()));
        TextView deadlineInfoView = (TextView) view.findViewById(R.id.tv_deadline_info);
        if (5 == infoBean.getLevel()) {// vip 会员
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // The long literal forces long arithmetic, so a seconds value such as 1500000000
            // becomes 1500000000000 milliseconds without int overflow.
            long expire = infoBean.getExpire() * 1000L;
            Logger.debug(TAG, new Object[]{"expire: " + expire}); // *1000 转换成和 `System.currentTimeMillis()`一样
            int color = 1 == infoBean.getIsexpire() ?
                    getResources().getColor(R.color.colorSearchTextHint) :
                    getResources().getColor(R.color.colorUserName);
            deadlineInfoView.setTextColor(color);
            deadlineInfoView.setText(1 == infoBean.getIsexpire() ? "VIP会员已到期" : "VIP会员于" + format.format(expire) + "到期");
        } else {
            deadlineInfoView.setText("未开通");
        }
        return view;
    }

    /**
     * Builds a renew row from its own layout: a bracketed status next to the subject, the same
     * expiry text as createSubjectView without a level check, and a button that opens
     * OpenMembershipActivity with the current userBean.
     */
    private View createRenewSubjectView(VipInfoBean infoBean) {
        View view = getLayoutInflater().inflate(R.layout.layout_renew_member_subject, subjectContainer, false);
        TextView subjectView = (TextView) view.findViewById(R.id.tv_subject);
        subjectView.setText(LogFilter.getSubjectNameById(infoBean.getSubject()));
        TextView deadline = (TextView) view.findViewById(R.id.tv_deadline);
        deadline.setText(1 == infoBean.getIsexpire() ? "（已到期）" : "（已开通）");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        TextView deadlineInfoView = (TextView) view.findViewById(R.id.tv_deadline_info);
        long expire = infoBean.getExpire() * 1000L;
        Logger.debug(TAG, new Object[]{"expire: " + expire}); // *1000 转换成和 `System.currentTimeMillis()`一样
        deadlineInfoView.setText(1 == infoBean.getIsexpire() ? "VIP会员已到期" : "VIP会员于" + format.format(expire) + "到期");
        Button renew = (Button) view.findViewById(R.id.btn_renew);
        renew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //跳转到开通/续费页面
                OpenMembershipActivity.startWithUser(MembershipActivity.this, userBean);
            }
        });
        return view;
    }


    @Override
    int getContentLayoutId() {
        // Layout id the base class uses for this screen's content.
        return R.layout.activity_membership;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }
}
