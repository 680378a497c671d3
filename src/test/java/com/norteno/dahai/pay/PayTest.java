/*
 * Exercises the payment flow from an ordered package through Alipay, WeChat and parent payment to
 * the result screen, using the pay SDK test hooks and a stub server. orderIntent signs in and lets
 * OpenMembershipActivity create an order, giving the intent for PayActivity; resultIntent goes
 * further and saves that order's id so PayResultActivity can query it. The result screen polls the
 * server on main-looper delays, which advance drives with Robolectric's paused looper: no answer
 * at 2000 ms, then failure or success by 5000 ms. Server-side state such as markOrderPaid is
 * changed between these steps to choose which outcome a query sees.
 */
package com.norteno.dahai.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.norteno.dahai.R;
import com.norteno.dahai.TestServer;
import com.norteno.dahai.activity.MainActivity;
import com.norteno.dahai.activity.OpenMembershipActivity;
import com.norteno.dahai.activity.ParentPayActivity;
import com.norteno.dahai.activity.PayActivity;
import com.norteno.dahai.activity.PayFailActivity;
import com.norteno.dahai.activity.PayResultActivity;
import com.norteno.dahai.database.UserDbManager;
import com.norteno.dahai.fragment.PayFailFragment;
import com.norteno.dahai.fragment.PaySuccessFragment;
import com.norteno.dahai.fragment.dialog.ShareDialogFragment;
import com.norteno.dahai.model.db.VipInfoBean;
import com.norteno.dahai.model.pay.Order;
import com.norteno.dahai.tools.AppPreferences;
import com.norteno.dahai.tools.QrCodeUtils;
import com.norteno.dahai.wxapi.WXPayEntryActivity;
import com.norteno.stub.server.StubServer;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    private StubServer server;
    private Application app;

    @Before
    public void setUp() {
        server = TestServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    /** Signs in, lets OpenMembershipActivity order its preselected goods (英语, half a year) and returns the intent it starts. */
    private Intent orderIntent(String mobile) {
        // Every caller uses a new mobile number, so each test starts with a user and order of its
        // own.
        TestServer.signIn(app, mobile, "secret1");
        OpenMembershipActivity open = start(OpenMembershipActivity.class, new Intent(app, OpenMembershipActivity.class));
        open.findViewById(R.id.btn_pay).performClick();
        // The waitFor result is not checked here, so if no screen starts the method returns null
        // and the caller fails at its first use.
        TestServer.waitFor(() -> shadowOf(open).peekNextStartedActivity() != null);
        return shadowOf(open).getNextStartedActivity();
    }

    /** The result page's intent for a new order of this user, its id saved as PayActivity saves it before paying. */
    private Intent resultIntent(String mobile, int payWay) {
        Order order = (Order) orderIntent(mobile).getSerializableExtra("OrderExtra");
        // PayResultActivity reads this saved id rather than an intent extra, so the id must be
        // stored before the result screen starts.
        AppPreferences.saveCurrentOrderId(app, order.getOrderId());
        return new Intent(app, PayResultActivity.class).putExtra("PayWayExtra", payWay);
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        TestServer.settle();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void advance(long millis) {
        // idleFor runs only the main-looper tasks due within the given window, which is how the
        // result screen's timed queries are released one at a time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        TestServer.settle();
    }

    private static Fragment result(PayResultActivity activity) {
        // Null until the result screen has placed a success or failure fragment in
        // layout_container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.layout_container);
    }

    @Test
    public void alipayAsksPhoneStateAnswersUnpaidAndATestsSuccessOpensTheResult() {
        PayActivity pay = start(PayActivity.class, orderIntent("13800200001"));
        assertEquals("英语半年会员", text(pay, R.id.tv_member_info));
        assertEquals(" ¥ 198.0", text(pay, R.id.tv_pay_price));
        assertEquals(" ¥ 298.0", text(pay, R.id.tv_origin_price));

        // The payment method is picked first because btn_pay acts on whichever method layout was
        // last clicked.
        pay.findViewById(R.id.layout_alipay).performClick();
        pay.findViewById(R.id.btn_pay).performClick();
        assertTrue(TestServer.waitFor(() -> shadowOf(pay).getLastRequestedPermission() != null));
        String[] asked = shadowOf(pay).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked[0]);
        // Robolectric records the permission request as a started activity, so it is popped here
        // to keep the later null check meaningful.
        shadowOf(pay).getNextStartedActivity(); // the permission request
        shadowOf(app).grantPermissions(asked);
        // The grant is delivered by hand, because nothing in the test environment answers the
        // permission request on its own.
        pay.onRequestPermissionsResult(3, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        // With no seeded result the Alipay stub answers as cancelled: a cancel toast and no new
        // screen.
        assertTrue(TestServer.waitFor(() -> "支付取消".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(pay).getNextStartedActivity());

        Map<String, String> paid = new HashMap<>();
        paid.put("resultStatus", "9000");
        // The seeded status is the one the next assertions expect to end in the success toast and
        // a result page marked as Alipay.
        PayTask.setNextResultForTest(paid);
        pay.findViewById(R.id.btn_pay).performClick();
        assertTrue(TestServer.waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null));
        Intent next = shadowOf(pay).getNextStartedActivity();
        assertEquals(PayResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(PayResultActivity.PAY_WAY_ALIPAY, next.getIntExtra("PayWayExtra", -1));
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wechatAnswersCancelledATestsSuccessOpensTheResultAndAPaidOrderIsRefused() {
        Intent intent = orderIntent("13800200002");
        PayActivity pay = start(PayActivity.class, intent);
        // The earlier request is kept so waitFor can detect the new one by identity.
        BaseReq before = WXAPIFactory.lastRequestForTest();
        pay.findViewById(R.id.layout_wechat_pay).performClick();
        pay.findViewById(R.id.btn_pay).performClick();
        assertTrue(TestServer.waitFor(() -> WXAPIFactory.lastRequestForTest() != before));
        PayReq request = (PayReq) WXAPIFactory.lastRequestForTest();
        assertEquals("wx_stub_appid", request.appId);
        assertTrue(request.prepayId.startsWith("wx"));
        assertEquals("Sign=WXPay", request.packageValue);
        assertNotNull(request.sign);
        Order order = (Order) intent.getSerializableExtra("OrderExtra");
        // The order id is stored before the WeChat request goes out, so the result screen can
        // later find it.
        assertEquals(order.getOrderId(), AppPreferences.getCurrentOrderId(app));
        // Started with no error code seeded, the entry screen reports a cancellation and finishes
        // itself.
        WXPayEntryActivity entry = start(WXPayEntryActivity.class, shadowOf(pay).getNextStartedActivity());
        assertEquals("支付取消", ShadowToast.getTextOfLatestToast());
        assertTrue(entry.isFinishing());

        WXAPIFactory.setNextErrCodeForTest(0);
        pay.findViewById(R.id.btn_pay).performClick();
        assertTrue(TestServer.waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null));
        // Marking the order paid before the entry screen starts lets the result screen's first
        // query, at 2000 ms, already find it paid.
        server.markOrderPaid(order.getOrderId());
        entry = start(WXPayEntryActivity.class, shadowOf(pay).getNextStartedActivity());
        PayResultActivity result = start(PayResultActivity.class, shadowOf(entry).getNextStartedActivity());
        advance(2000);
        assertTrue(result(result) instanceof PaySuccessFragment);

        // The same order paid again is refused by the server with a message, and no new screen
        // starts.
        pay.findViewById(R.id.btn_pay).performClick();
        assertTrue(TestServer.waitFor(() -> "订单已支付".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(pay).getNextStartedActivity());
    }

    @Test
    public void parentPayShowsTheOrderLinkAndPaidOpensTheResult() {
        Intent intent = orderIntent("13800200003");
        PayActivity pay = start(PayActivity.class, intent);
        pay.findViewById(R.id.layout_parent_pay).performClick();
        pay.findViewById(R.id.btn_pay).performClick();
        ParentPayActivity parent = start(ParentPayActivity.class, shadowOf(pay).getNextStartedActivity());

        // The parent screen builds its invitation text and price from the order passed to it.
        assertEquals("您的孩子正在大海开通英语半年会员，扫描二维码即可为孩子开通", text(parent, R.id.tv_member_info));
        assertEquals(" ¥ 198.0", text(parent, R.id.tv_price));
        assertTrue(((ImageView) parent.findViewById(R.id.img_qr_code)).getDrawable() instanceof BitmapDrawable);
        parent.findViewById(R.id.iv_right).performClick();
        TestServer.settle();
        ShareDialogFragment share = (ShareDialogFragment) parent.getSupportFragmentManager().findFragmentByTag("ShareDialog");
        // Sharing to WeChat must send the order's web pay link, made from the server's base URL
        // and the order id, and then dismiss the share dialog.
        share.getDialog().findViewById(R.id.img_btn_weachat_share).performClick();
        TestServer.settle();
        Order order = (Order) intent.getSerializableExtra("OrderExtra");
        assertEquals(SHARE_MEDIA.WEIXIN, ShareAction.lastShareForTest().getPlatform());
        assertEquals(server.baseUrl() + "/web/pay/?order_id=" + order.getOrderId(),
                ShareAction.lastShareForTest().getMedia().toUrl());
        assertFalse(share.isAdded());

        parent.findViewById(R.id.btn_pay_success).performClick();
        TestServer.settle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // A full back press, down then up, is sent to the confirmation dialog.
        confirm.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        confirm.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestServer.settle();
        assertTrue(confirm.isShowing()); // the confirmation keeps the back key
        // Confirming opens the result page as a parent payment while keeping this order as the
        // current one.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.settle();
        Intent next = shadowOf(parent).getNextStartedActivity();
        assertEquals(PayResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(PayResultActivity.PAY_WAY_PARENT, next.getIntExtra("PayWayExtra", -1));
        assertEquals(order.getOrderId(), AppPreferences.getCurrentOrderId(app));
    }

    @Test
    public void qrCodeIsDrawnUprightNotMirrored() throws Exception {
        String url = "http://127.0.0.1/web/pay/?order_id=DH1";
        // Decodes the generated bitmap with ZXing to prove it is both readable and upright.
        Bitmap bitmap = QrCodeUtils.createQrCode(url, 300);
        // getPixels fills a row-major ARGB array 300 wide, which RGBLuminanceSource takes as the
        // same width and height.
        int[] pixels = new int[300 * 300];
        bitmap.getPixels(pixels, 0, 300, 0, 0, 300, 300);
        Result result = new QRCodeReader().decode(
                new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(300, 300, pixels))));
        assertEquals(url, result.getText());
        // The reader reports the code's bottom-left, top-left and top-right finders; a mirrored code has its
        // "bottom-left" finder on the top row of the image.
        ResultPoint[] finders = result.getResultPoints();
        // Upright, the bottom-left finder lies well below the top-left one; 100 pixels is a third
        // of the 300-pixel image, so a mirrored code cannot pass.
        assertTrue(finders[0].getY() > finders[1].getY() + 100);
    }

    @Test
    public void unpaidOrderIsAskedTwiceThenShowsFailureAndServiceCallAsksCallPhone() {
        PayResultActivity result = start(PayResultActivity.class, resultIntent("13800200004", PayResultActivity.PAY_WAY_ALIPAY));
        // Before any answer the title shows the order still being generated.
        assertEquals("正在生成订单", text(result, R.id.tv_toolbar_title));
        // At 2000 ms the first query finds the order unpaid and places no fragment.
        advance(2000);
        assertNull(result(result));
        // At 5000 ms in total the second query is also unpaid, so the failure fragment replaces
        // the waiting state and the title changes.
        advance(3000);
        assertTrue(result(result) instanceof PayFailFragment);
        assertEquals("支付异常", text(result, R.id.tv_toolbar_title));

        PayFailActivity fail = start(PayFailActivity.class, new Intent(app, PayFailActivity.class));
        fail.findViewById(R.id.tv_service_tel).performClick();
        String[] asked = shadowOf(fail).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CALL_PHONE, asked[0]);
        // The permission request is recorded as an activity with this action, and no call is
        // placed before the grant.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(fail).getNextStartedActivity().getAction());
        assertNull(shadowOf(fail).getNextStartedActivity());
        shadowOf(app).grantPermissions(asked);
        fail.onRequestPermissionsResult(4, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(fail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dialled number comes from the service-phone text on screen, turned into a tel: URI.
        assertEquals("tel:" + text(fail, R.id.tv_service_tel), call.getData().toString());
    }

    @Test
    public void orderPaidBeforeTheSecondQueryShowsSuccessAndRefreshesVip() {
        PayResultActivity result = start(PayResultActivity.class, resultIntent("13800200005", PayResultActivity.PAY_WAY_PARENT));
        advance(2000);
        assertNull(result(result));
        // The order becomes paid between the first query at 2000 ms and the second at 5000 ms.
        server.markOrderPaid(AppPreferences.getCurrentOrderId(app));
        advance(3000);

        assertTrue(result(result) instanceof PaySuccessFragment);
        assertEquals("支付成功", text(result, R.id.tv_toolbar_title));
        assertEquals("您成功开通了英语半年会员，账号即当日起可用183天！", text(result, R.id.tv_pay_success));
        // A successful payment also updates the signed-in user's stored VIP list, whose first
        // entry must now match the values asserted below.
        VipInfoBean english = UserDbManager.getInstance(app).getCurrentUser().getVipinfo().get(0);
        assertEquals(1, english.getSubject());
        assertEquals(5, english.getLevel());
        assertEquals(0, english.getIsexpire());
        // The success button leads back to MainActivity.
        result.findViewById(R.id.btn_pay_success).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineResultGivesUpAfterTwoTries() {
        Intent intent = resultIntent("13800200006", PayResultActivity.PAY_WAY_WECHAT);
        // The network is removed before the screen starts, so every query it makes runs offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        PayResultActivity result = start(PayResultActivity.class, intent);
        // Offline, the failure fragment is already in place at 2000 ms, whereas an online unpaid
        // order needs 5000 ms.
        advance(2000);
        assertTrue(result(result) instanceof PayFailFragment);
    }

    @Test
    public void recreatedResultScreenKeepsItsFragment() {
        ActivityController<PayResultActivity> controller = Robolectric.buildActivity(PayResultActivity.class,
                resultIntent("13800200007", PayResultActivity.PAY_WAY_ALIPAY)).setup();
        advance(2000);
        advance(3000);
        assertTrue(result(controller.get()) instanceof PayFailFragment);

        // recreate destroys the activity and builds a new one from saved state, which is what
        // restores the failure fragment checked next.
        controller.recreate();
        assertTrue(result(controller.get()) instanceof PayFailFragment);
        // the recreated screen asks again and its answer finds the restored fragment in place
        advance(2000);
        advance(3000);
        assertTrue(result(controller.get()) instanceof PayFailFragment);
        assertEquals("支付异常", text(controller.get(), R.id.tv_toolbar_title));
    }
}
