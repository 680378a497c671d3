/*
 * Shows an order for a parent to pay by scanning a QR code. onCreate sets the layout and wires the
 * views, then showOrder reads the Order extra, saves its id, shows a highlighted description and
 * the price, and renders the QR code. createQrCode picks the link, either the order's parent pay
 * URL or one built from the web pay URL and order and user fields, stores it in linkUrl and
 * encodes it with the app icon as logo; the share icon sends that same link. The pay-success
 * button asks for confirmation before opening PayResultActivity, and onDestroy frees the bitmap
 * and the share API.
 */
package com.norteno.dahai.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.logging.util.Logger;
import com.google.zxing.WriterException;
import com.norteno.dahai.MainApplication;
import com.norteno.dahai.R;
import com.norteno.dahai.database.UserDbManager;
import com.norteno.dahai.fragment.dialog.ShareDialogFragment;
import com.norteno.dahai.fragment.dialog.SimpleDialogFragment;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.model.db.UserBean;
import com.norteno.dahai.model.pay.Order;
import com.norteno.dahai.tools.AppPreferences;
import com.norteno.dahai.tools.PriceFormatter;
import com.norteno.dahai.tools.QrCodeUtils;
import com.norteno.dahai.tools.SpanUtils;
import com.umeng.socialize.UMShareAPI;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ParentPayActivity extends ToolbarActivity {
    private static final String TAG = ParentPayActivity.class.getSimpleName();

    private static final String ORDER_EXTRA = "OrderExtra";

    private ImageView qrCodeView;
    private Button paySuccessButton;
    private TextView memberInfoView;
    private TextView priceView;

    /**
     * Set by createQrCode and read by the share listener, so the shared link always matches the QR
     * code.
     */
    private String linkUrl;
    private Bitmap qrBitmap;

    public static void start (Context context, Order order) {
        Intent intent = new Intent(context, ParentPayActivity.class);
        intent.putExtra(ORDER_EXTRA, order);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent_pay);
        initViews();
        showOrder();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycles the QR bitmap once the activity is gone, since nothing else holds it.
        if (qrBitmap != null) {
            qrBitmap.recycle();
        }
        UMShareAPI.get(this).release();
    }

    private void initViews() {
        setTitleText("家长扫码支付");
        setNavigationIcon(R.drawable.icon_back);
        setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        setRightIconResource(R.drawable.ic_share);

        // One dialog instance is built here and reused on every tap of the pay-success button.
        final SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(null,
                "请确认家长是否支付成功！");
        dialog.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.dismiss();
                PayResultActivity.start(ParentPayActivity.this, 2);
            }
        });
        memberInfoView = (TextView) findViewById(R.id.tv_member_info);
        priceView = (TextView) findViewById(R.id.tv_price);
        paySuccessButton = (Button) findViewById(R.id.btn_pay_success);
        paySuccessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.show(getSupportFragmentManager(), "AlertDialogFragment");
            }
        });
        qrCodeView = (ImageView) findViewById(R.id.img_qr_code);

    }

    private void showOrder() {
        // With no order in the intent nothing is filled in, no QR code is made and the share icon
        // gets no listener.
        Order order = (Order) getIntent().getSerializableExtra(ORDER_EXTRA);
        if (order != null) {
            AppPreferences.saveCurrentOrderId(this, order.getOrderId());

            StringBuilder builder = new StringBuilder("您的孩子正在大海开通");
            builder.append(order.getTitle())
                    .append("，扫描二维码即可为孩子开通");
            // The prefix "您的孩子正在大海开通" is 10 characters with "通" at index 9, so start is 10 and the
            // bold span covers the title up to the first "，".
            int start = builder.indexOf("通") + 1;
            int end = builder.indexOf("，");
            SpannableString spanString = SpanUtils.setForegroundAndStyle(builder,
                    getResources().getColor(R.color.colorPaySuccessMemberInfo), start, end, Typeface.BOLD);
            memberInfoView.setText(spanString);
            priceView.setText(PriceFormatter.formatPrice(order.getCurrentPrice()));

            qrBitmap = createQrCode(order);
            if (qrBitmap != null) {
                qrCodeView.setImageBitmap(qrBitmap);
            }

            // Set only after createQrCode has filled linkUrl.
            setRightIconClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShareDialogFragment.newInstance(linkUrl)
                            .show(getSupportFragmentManager(), "ShareDialog");
                }
            });

        }
    }

    private Bitmap createQrCode(Order order) {
        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        int size = getResources().getDimensionPixelSize(R.dimen.qr_code_width_height);
        // The current user supplies the passport id when the link must be built.
        UserBean user = UserDbManager.getInstance(MainApplication.getContext()).getCurrentUser();

        linkUrl = order.getParentPayUrl();
        //订单未带家长支付链接时，自行拼接
        if (TextUtils.isEmpty(linkUrl)) {
            Logger.debug(TAG, new Object[]{"linkUrl is empty"});
            StringBuilder builderUrl = new StringBuilder(ApiUrls.WEB_PAY_URL);
            try {
                Logger.debug(TAG, new Object[]{"title: " + order.getTitle()});
                // Every "+" in the title becomes "_" before UTF-8 URL encoding; for example "A+B"
                // is sent as "A_B".
                builderUrl.append("?title=").append(
                        URLEncoder.encode(order.getTitle().replaceAll("\\+", "_"),"utf-8"));

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            builderUrl.append("&dahai_from=").append("pay");
            builderUrl.append("&current_price=").append(order.getCurrentPrice());
            builderUrl.append("&order_id=").append(order.getOrderId());
            builderUrl.append("&passport_id=").append(user.getPassportId());
            linkUrl = builderUrl.toString();

        }

        // The bitmap stays null on a WriterException, and showOrder then leaves the QR view
        // empty.
        Bitmap bitmap = null;
        try {
            bitmap =  QrCodeUtils.createQrCodeWithLogo(linkUrl, size, logo);
        } catch (WriterException e) {
            Logger.e(TAG, e.getMessage());
        }
        return bitmap;
    }
}
