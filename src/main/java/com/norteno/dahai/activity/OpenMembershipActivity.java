/*
 * Shows the membership purchase screen: the user's name and VIP status at the top, a list of
 * combos with a grid of goods buttons each, and a pay bar with the selected price. onCreate builds
 * the views, wires the pay button, then loadData fills the header from the intent's user or a
 * user-info request and fetches the combo list. Every goods grid is kept in optionLayouts, so
 * selection is scanned and cleared across all combos and only one button is selected at a time.
 * Paying posts the selected goods id to create an order, then opens PayActivity with it.
 */
package com.norteno.dahai.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.GridLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.logging.util.Logger;
import com.norteno.dahai.R;
import com.norteno.dahai.analytics.Analytics;
import com.norteno.dahai.fragment.dialog.ProgressDialogFragment;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.httprequest.HttpRequestManager;
import com.norteno.dahai.httprequest.RequestTask;
import com.norteno.dahai.httprequest.callback.HttpResultCallback;
import com.norteno.dahai.model.Combo;
import com.norteno.dahai.model.LogFilter;
import com.norteno.dahai.model.db.UserBean;
import com.norteno.dahai.model.db.VipInfoBean;
import com.norteno.dahai.model.pay.Order;
import com.norteno.dahai.tools.PriceFormatter;
import com.norteno.dahai.tools.ScreenUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Request;

public class OpenMembershipActivity extends PullToolbarActivity {
    private static final String TAG = OpenMembershipActivity.class.getSimpleName();

    /**
     * Intent extra keys, written by the static starters and read back in loadData.
     */
    private static final String USER_INFO_EXTRA = "UserInfoExtra";
    private static final String SUBJECT_ID_EXTRA = "SubjectIdExtra";
    private ViewGroup comboLayout;
    private TextView userNameView;
    private TextView memberInfoView;
    private ImageView membershipIcon;
    private TextView totalPriceView;
    private TextView originPriceView;
    private Button payButton;

    private int subjectId;
    private UserBean user;
    private List<GridLayout> optionLayouts; //保存套餐选项
    private float price;
    //是否开通了VIP会员
    private boolean hasMembership;
    //是否所有会员均已到期
    private boolean allExpired = true;

    /**
     * Reused across pay taps; only the "pay" entry is written, so each tap overwrites the previous
     * combo title.
     */
    private Map<String, String> eventParams = new ArrayMap<>();
    /**
     * Created once in initViews and reused for every pay request; the isAdded check below stops it
     * from being shown twice on repeated taps.
     */
    private ProgressDialogFragment progressDialog;

    /**
     * Starts without extras, so loadData finds no user and fetches it with loadUserInfo.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, OpenMembershipActivity.class);
        context.startActivity(intent);
    }

    public static void startWithUser(Context context, UserBean user) {
        Intent intent = new Intent(context, OpenMembershipActivity.class);
        intent.putExtra(USER_INFO_EXTRA, user);
        context.startActivity(intent);
    }

    public static void startWithSubject(Context context, int subjectId) {
        Intent intent = new Intent(context, OpenMembershipActivity.class);
        intent.putExtra(SUBJECT_ID_EXTRA, subjectId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // initViews must run first because both initListeners and the loadData callbacks write to
        // the views it looks up.
        super.onCreate(savedInstanceState);
        initViews();
        initListeners();
        loadData();
    }

    @Override
    int getContentLayoutId() {
        return R.layout.activity_open_membership;
    }

    private void initViews() {
        setTitleRes(R.string.open_membership_title);
        setBackgroundImageResource(R.drawable.bg_open_membership_header);
        setBackImageResource(R.drawable.icon_back);
        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        addBottomView(R.layout.layout_pay_bottom);

        comboLayout = (ViewGroup) findViewById(R.id.layout_combo);
        userNameView = (TextView) findViewById(R.id.tv_user_name);
        memberInfoView = (TextView) findViewById(R.id.tv_member_info);
        membershipIcon = (ImageView) findViewById(R.id.img_membership);

        // The user name row sits below the toolbar; on API 21 and later the status bar height is
        // added as well.
        int topMargin = getResources().getDimensionPixelSize(R.dimen.member_user_name_top_margin)
                + getResources().getDimensionPixelOffset(R.dimen.toolbar_size);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            topMargin += ScreenUtils.getStatusBarHeight(this);
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = topMargin;
        userNameView.setLayoutParams(layoutParams);

        totalPriceView = (TextView) findViewById(R.id.tv_total_price);
        originPriceView = (TextView) findViewById(R.id.tv_origin_price);
        // Strikes the original price through so it reads as the pre-discount amount.
        originPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        payButton = (Button) findViewById(R.id.btn_pay);
        payButton.setText("立即开通");
        progressDialog = ProgressDialogFragment.create();
        optionLayouts = new ArrayList<>();
    }

    private void initListeners() {
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag on each goods button is the Combo.Goods set in createGoodsButton, which
                // supplies the goods id for the order.
                Button selectedBtn = getSelectedButton();
                if (selectedBtn != null) {
                    Combo.Goods goods = (Combo.Goods) selectedBtn.getTag();
                    ArrayMap<String, Object> param = new ArrayMap<>();
                    param.put("goodsId", goods.getId());

                    if (progressDialog != null && !progressDialog.isAdded()) {
                        Logger.debug(TAG, new Object[]{"show progress dialog"});
                        progressDialog.show(getSupportFragmentManager(), "ProgressDialog");
                    }

                    HttpRequestManager.post(ApiUrls.URL_ORDER_CREATE, param, new HttpResultCallback<Order>() {
                        @Override
                        public void onSuccess(RequestTask requestTask, @Nullable Order order) {
                            // The dialog is dismissed and PayActivity opened only when the server
                            // returns an order.
                            if (order != null) {
                                //关闭转圈加载
                                progressDialog.dismissAllowingStateLoss();
                                //点击事件统计：记录所选套餐名称
                                eventParams.put("pay", order.getTitle());
                                // Records the click event with the ordered title as its "pay"
                                // parameter.
                                Analytics.recordEventWithParams(OpenMembershipActivity.this,
                                        "dhpay0024", eventParams);
                                //进入支付页面
                                PayActivity.start(OpenMembershipActivity.this, order);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String msg) {
                            progressDialog.dismissAllowingStateLoss();
                            Toast.makeText(OpenMembershipActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFailure(Request request, Exception e) {
                            // Lets the base callback handle the failure first, then hides the
                            // spinner.
                            super.onFailure(request, e);
                            progressDialog.dismissAllowingStateLoss();
                        }
                    });
                }
            }
        });
    }

    //获取选中的套餐选项
    private Button getSelectedButton() {
        // Stops at the first selected button in any grid; with none selected it returns the last
        // button examined, and null only when every grid is empty or none exist.
        Button selectedBtn = null;
        if (optionLayouts != null) {
            for (GridLayout grid : optionLayouts) {
                for (int i = 0; i < grid.getChildCount(); i++) {
                    selectedBtn = (Button) grid.getChildAt(i);
                    if (selectedBtn.isSelected()) {
                        return selectedBtn;
                    }
                }
            }
        }
        return selectedBtn;
    }

    private void loadData() {
        // Defaults to 0 when the activity was started without a subject.
        subjectId = getIntent().getIntExtra(SUBJECT_ID_EXTRA, 0);
        user = getIntent().getParcelableExtra(USER_INFO_EXTRA);
        // A user passed in the intent fills the header right away; otherwise the header waits for
        // the user-info request.
        if (user != null) {
            userNameView.setText(user.getName());
            Logger.debug(TAG, new Object[]{"name: " + user.getName()});
            showVipInfo(user.getVipinfo());
        } else {
            loadUserInfo();
        }

        // Posts with empty params; combos are appended in response order and only the first one
        // gets its first goods selected by default.
        HttpRequestManager.post(ApiUrls.URL_GOODS_LIST_BY_TIME, new ArrayMap<String, Object>(),
                new HttpResultCallback<List<Combo>>() {
            @Override
            public void onSuccess(RequestTask requestTask, @Nullable List<Combo> combos) {
                if (combos != null) {
                    int index = 0;
                    for (Combo combo : combos) {
                        Logger.debug(TAG, new Object[]{"combo name: " + combo.getName()});
                        comboLayout.addView(createComboView(combo, index == 0));//默认选择第一个套餐
                        index++;
                    }
                }
            }
        });
    }

    private void loadUserInfo() {
        HttpRequestManager.post(ApiUrls.URL_USER_INFO, new ArrayMap<String, Object>(),
                new HttpResultCallback<UserBean>() {
            @Override
            public void onSuccess(RequestTask requestTask, @Nullable UserBean userBean) {
                // A null user leaves the header as laid out.
                if (userBean != null) {
                    user = userBean;
                    userNameView.setText(user.getName());
                    showVipInfo(user.getVipinfo());
                }
            }
        });
    }

    //根据用户VIP 信息修改界面显示
    private void showVipInfo(List<VipInfoBean> vipinfo) {
        // With null or empty VIP info the member text keeps its layout value and the icon is not
        // changed.
        if (vipinfo != null && !vipinfo.isEmpty()) {
            StringBuilder builder = new StringBuilder("你已开通");
            for (VipInfoBean vip : vipinfo) {
                // Any level-5 entry counts as a membership, expired or not.
                if (5 == vip.getLevel()) {
                    hasMembership = true;
                }
                // Only unexpired level-5 entries are listed, each followed by "、"; allExpired
                // stays true while none is.
                if (5 == vip.getLevel() && 1 != vip.getIsexpire()) {
                    allExpired = false;
                    builder.append(LogFilter.getSubjectNameById(vip.getSubject())).append("、");
                }
            }

            // No level-5 entry at all: the listed text is replaced.
            if (!hasMembership) {
                builder.replace(0, builder.length(), "你未开通会员");
            }

            // Level-5 entries exist but every one is marked expired (isexpire 1).
            if(hasMembership && allExpired) {
                builder.replace(0, builder.length(), "你的VIP会员已到期");
            }

            // Example: unexpired level-5 entries for subjects A and B build "你已开通A、B、"; the
            // trailing "、" is dropped and "VIP会员" appended, giving "你已开通A、BVIP会员".
            if (hasMembership && !allExpired && builder.length() > 0) {
                builder.delete(builder.length() - 1, builder.length());
                builder.append("VIP会员");
                // The opened-membership icon is only set when at least one membership is still
                // active.
                membershipIcon.setImageResource(R.drawable.ic_opened_membership);
            }
            memberInfoView.setText(builder);
        }
    }

    //创建一个套餐对应的View
    private View createComboView(Combo combo, boolean isSelected) {
        // Inflated with attachToRoot false so the caller adds it to comboLayout.
        View view = getLayoutInflater().inflate(R.layout.layout_member_option, comboLayout, false);
        view.setBackgroundResource(R.drawable.bg_white_bottom_gray_line);
        TextView titleView = (TextView) view.findViewById(R.id.tv_member_title);
        TextView remarkView = (TextView) view.findViewById(R.id.tv_member_remark);
        GridLayout gridLayout = (GridLayout) view.findViewById(R.id.grid_member_option);

        //保存套餐选项，处理选择事件
        optionLayouts.add(gridLayout);
        if (combo != null) {
            titleView.setText(combo.getName());
            remarkView.setText(combo.getDesc());

            int goodsIndex = 0;
            for (Combo.Goods goods : combo.getGoodsList()) {
                // Only the first goods of the default combo seeds the price bar; other combos
                // leave the price as it is.
                if (goodsIndex == 0 && isSelected) {
                    price = goods.getCurrentPrice(); //套餐默认价格
                    totalPriceView.setText(PriceFormatter.formatPrice(price));//套餐默认价格
                    originPriceView.setText(PriceFormatter.formatPrice(goods.getOriginPrice()));//套餐默认原价
                }
                Button button = createGoodsButton(goods, gridLayout);
                // Exactly one button starts selected: the first goods of the first combo.
                button.setSelected(goodsIndex == 0 && isSelected);
                gridLayout.addView(button); //添加套餐选项
                goodsIndex ++;
            }
        }
        return view;
    }

    //创建套餐的一个选项
    private Button createGoodsButton(final Combo.Goods goods, GridLayout parent) {
        Button button = (Button) getLayoutInflater().inflate(R.layout.item_member_subject,
                parent, false);
        final int margin = getResources().getDimensionPixelOffset(R.dimen.member_option_margin);
        final int marginTop = getResources().getDimensionPixelOffset(R.dimen.member_option_margin_top);
        final int padding = getResources().getDimensionPixelOffset(R.dimen.member_option_padding);
        // split takes a regex, so "+" is escaped; for example "A+B+C" gives three parts and the
        // button spans three columns.
        String[] subjectArray = goods.getGoodsName().split("\\+");

        //三科及以上的套餐横跨3列
        if (subjectArray.length >= 3) {
            GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(button.getLayoutParams());
            // UNDEFINED start lets GridLayout place the button itself; it spans 3 columns with
            // weight 1 to share leftover width.
            layoutParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 3, 1f);
            layoutParams.leftMargin = layoutParams.rightMargin = margin;
            layoutParams.topMargin = marginTop;
            button.setPadding(padding, margin, padding, margin);
            button.setLayoutParams(layoutParams);
        }

        button.setTag(goods);
        button.setText(goods.getGoodsName());
        Logger.debug(TAG, new Object[]{"googds name: " + goods.getGoodsName()});
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing every grid first keeps a single selection across all combos.
                clearSelection();
                view.setSelected(true);
                Combo.Goods goods = (Combo.Goods) view.getTag();
                // The price bar shows the clicked goods' current and original prices.
                price = goods.getCurrentPrice();
                totalPriceView.setText(PriceFormatter.formatPrice(price));
                originPriceView.setText(PriceFormatter.formatPrice(goods.getOriginPrice()));
            }
        });
        return button;
    }

    //清除选项的选中状态,
    private void clearSelection() {
        // Sets every goods button in every registered grid to unselected; the caller then selects
        // one.
        if (optionLayouts != null) {
            for (GridLayout grid : optionLayouts) {
                for (int i = 0; i < grid.getChildCount(); i++) {
                    Button selectedBtn = (Button) grid.getChildAt(i);
                    selectedBtn.setSelected(false);
                }
            }
        }
    }

}
