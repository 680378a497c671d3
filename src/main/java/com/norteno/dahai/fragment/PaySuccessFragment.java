/*
 * Confirms a completed payment. The OrderStatus comes in through the arguments, a success message
 * is built with the plan title coloured and bold, and the confirm button records an analytics
 * event and returns to the main screen. The user profile is also fetched again and saved locally
 * so later screens see the new membership. onCreateView finds the views before wiring the button
 * and filling the text, because both steps use those fields.
 */
package com.norteno.dahai.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.logging.util.Logger;
import com.norteno.dahai.R;
import com.norteno.dahai.analytics.Analytics;
import com.norteno.dahai.activity.MainActivity;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.httprequest.HttpRequestManager;
import com.norteno.dahai.httprequest.RequestTask;
import com.norteno.dahai.httprequest.callback.HttpResultCallback;
import com.norteno.dahai.database.UserDbManager;
import com.norteno.dahai.model.db.UserBean;
import com.norteno.dahai.model.pay.OrderStatus;
import com.norteno.dahai.tools.SpanUtils;

public class PaySuccessFragment extends BaseFragment {
    
    private static final String TAG  = PaySuccessFragment.class.getSimpleName();
    public static final  String ORDER_STATUS_KEY = "OrderStatusBundle";
    
    private TextView statusText;
    private Button confirmButton;
    
    
    public static PaySuccessFragment newInstance(OrderStatus orderStatus) {
        Bundle bundle = new Bundle();
        // OrderStatus travels as a Serializable, and showOrderStatus casts it back under the same
        // key.
        bundle.putSerializable(ORDER_STATUS_KEY, orderStatus);
        PaySuccessFragment fragment = new PaySuccessFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_pay_success, container, false);
        initViews(view);
        setupConfirmButton();
        showOrderStatus();
        return view;
    }
    
    private void initViews(View view) {
        statusText = (TextView) view.findViewById(R.id.tv_pay_success);
        confirmButton = (Button) view.findViewById(R.id.btn_pay_success);
        
    }

    
    private void setupConfirmButton() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.recordEvent(getActivity(), "dhpay0028");
                // The two boolean flags are passed straight to MainActivity.startWithFlags, which
                // decides how the main screen is reopened.
                MainActivity.startWithFlags(getActivity(), true, false);
            }
        });
    }
    
    private void showOrderStatus() {
        OrderStatus orderStatus = (OrderStatus) getArguments().getSerializable(ORDER_STATUS_KEY);
        // The request handle is not kept, and the response only updates the local database.
        // Nothing on this screen is rebound from it.
        HttpRequestManager.post(ApiUrls.URL_USER_INFO, new ArrayMap<String, Object>(), new HttpResultCallback<UserBean>() {
            @Override
            public void onSuccess(RequestTask task, @Nullable UserBean data) {
                UserDbManager.getInstance(getActivity()).saveUser(data);
            }
        });
        // With a description, the text reads prefix, plan title, the "available from today"
        // phrase, the expiry day count and the closing "days" suffix. Without one, only the prefix
        // is shown.
        StringBuilder builder = new StringBuilder("您成功开通了");
        if (orderStatus != null && orderStatus.getDesc() != null) {
            builder.append(orderStatus.getDesc().getTitle())
                    .append("，账号即当日起可用")
                    .append(orderStatus.getDesc().getExpire())
                    .append("天！");
        }

        // The span covers the plan title. The prefix has 6 characters with "了" at index 5, so
        // start is 6, and end is the first "，", which follows the title. A 3-character title gives
        // the span 6 to 9. When desc is null, the builder holds only the prefix, so start is 6 and
        // end is −1, and both are passed on unchanged.
        int startIndex = builder.indexOf("了") + 1;
        int endIndex = builder.indexOf("，");
        int color = getResources().getColor(R.color.colorPaySuccessMemberInfo);

        Logger.log(TAG, "start: " + startIndex + ", end: " + endIndex);
        SpannableString spannableString = SpanUtils.setForegroundAndStyle(builder, color, startIndex, endIndex, Typeface.BOLD);
        
        statusText.setText(spannableString);
    }
}
