/*
 * Drives the membership centre and the package-ordering screen under Robolectric against a stub
 * server, checking what each screen shows and which screen it starts next. Each test signs a
 * distinct mobile number in, optionally seeds that user's membership on the server, then builds
 * the activity with open, which sets it up and settles the server so remote answers are on screen
 * before any assertion. Later steps click views and read the started intent from the activity's
 * shadow, waiting with TestServer.waitFor wherever the next screen depends on an asynchronous
 * order request.
 */
package com.norteno.dahai.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.GridLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norteno.dahai.R;
import com.norteno.dahai.TestServer;
import com.norteno.dahai.activity.MembershipActivity;
import com.norteno.dahai.activity.OpenMembershipActivity;
import com.norteno.dahai.activity.PayActivity;
import com.norteno.dahai.model.db.UserBean;
import com.norteno.dahai.model.pay.Order;
import com.norteno.stub.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MembershipTest {
    /**
     * A fresh stub server comes from setUp before every test, so memberships and orders seeded by
     * one test do not reach another.
     */
    private StubServer server;
    private Application app;

    @Before
    public void setUp() {
        server = TestServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    private static String text(Activity activity, int id) {
        // Assumes the id names a TextView; any other view type fails the cast, and a missing id
        // gives a null pointer here rather than a failed assertion.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Starts the screen the intent names and lets the server answer. */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through its whole start-up lifecycle; settling only
        // afterwards lets the requests issued during start-up be answered before the caller reads
        // the views.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        TestServer.settle();
        return activity;
    }

    /** The activity's combo cards: the goods buttons of each grid, in order. */
    private static Button goods(Activity activity, int combo, int index) {
        // combo selects a card by its position under layout_combo and index selects a button by
        // its position in that card's grid, so both depend on layout order.
        ViewGroup card = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.layout_combo)).getChildAt(combo);
        return (Button) ((GridLayout) card.findViewById(R.id.grid_member_option)).getChildAt(index);
    }

    @Test
    public void centreShowsSubjectRowsAndOpensPackages() {
        TestServer.signIn(app, "13800100001", "secret1");
        // The last argument works as days until expiry: 30 gives the deadline asserted below,
        // while the expired test passes -1.
        server.setMembership("13800100001", 1, 30);
        MembershipActivity centre = open(MembershipActivity.class, new Intent(app, MembershipActivity.class));

        assertEquals("学生0001", text(centre, R.id.tv_user_name));
        assertEquals("你已开通英语VIP会员", text(centre, R.id.tv_member_info));
        assertEquals("继续开通", text(centre, R.id.tv_open_member));
        ViewGroup rows = centre.findViewById(R.id.layout_subject);
        assertEquals(3, rows.getChildCount());
        // The expected date is 30 × 86,400,000 = 2,592,000,000 ms ahead, which is above the int
        // maximum of 2,147,483,647, so the L suffix keeps the product from overflowing.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() + 30 * 86400000L));
        assertEquals("英语", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_subject)).getText().toString());
        assertEquals("VIP会员于" + date + "到期",
                ((TextView) rows.getChildAt(0).findViewById(R.id.tv_deadline_info)).getText().toString());
        // Row 2 is a subject with no membership, so it shows the not-opened text instead of a
        // deadline.
        assertEquals("未开通", ((TextView) rows.getChildAt(2).findViewById(R.id.tv_deadline_info)).getText().toString());

        centre.findViewById(R.id.tv_open_member).performClick();
        // getNextStartedActivity removes the intent from the queue, so each started screen can be
        // read only once.
        Intent next = shadowOf(centre).getNextStartedActivity();
        assertEquals(OpenMembershipActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("学生0001", ((UserBean) next.getParcelableExtra("UserInfoExtra")).getName());
    }

    @Test
    public void choosingAPackageCreatesAnUnpaidOrderAndOpensPay() {
        TestServer.signIn(app, "13800100002", "secret1");
        OpenMembershipActivity open = open(OpenMembershipActivity.class, new Intent(app, OpenMembershipActivity.class));

        assertEquals("学生0002", text(open, R.id.tv_user_name));
        // Two combo cards are shown; the first goods of the first card starts selected, and the
        // total carries a leading space before the currency sign.
        assertEquals(2, ((ViewGroup) open.findViewById(R.id.layout_combo)).getChildCount());
        assertTrue(goods(open, 0, 0).isSelected());
        assertEquals(" ¥ 198.0", text(open, R.id.tv_total_price));
        // the packages scroll above the pay bar, not behind it
        View bar = (View) open.findViewById(R.id.btn_pay).getParent();
        // A top above zero means the bar was laid out, and an equal scroll-view bottom proves the
        // packages end where the bar begins.
        assertTrue(bar.getTop() > 0);
        assertEquals(bar.getTop(), open.findViewById(R.id.scrollview_layout).getBottom());

        // Selecting goods in the second card must clear the first card's selection, so only one
        // package is chosen across all cards.
        goods(open, 1, 0).performClick();
        assertFalse(goods(open, 0, 0).isSelected());
        assertTrue(goods(open, 1, 0).isSelected());
        assertEquals(" ¥ 698.0", text(open, R.id.tv_total_price));
        assertEquals(" ¥ 1188.0", text(open, R.id.tv_origin_price));

        open.findViewById(R.id.btn_pay).performClick();
        // Order creation is asynchronous; peek leaves the intent queued so the next line can still
        // take it.
        assertTrue(TestServer.waitFor(() -> shadowOf(open).peekNextStartedActivity() != null));
        Intent next = shadowOf(open).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("英语+语文+数学全年会员", ((Order) next.getSerializableExtra("OrderExtra")).getTitle());
        TestServer.settle();
        // The progress dialog shown while ordering has to be gone once the order has been
        // answered.
        assertNull(open.getSupportFragmentManager().findFragmentByTag("ProgressDialog"));
    }
    @Test
    public void expiredMembershipIsSummarisedAsExpiredOnBothScreens() {
        TestServer.signIn(app, "13800100003", "secret1");
        // A negative day count leaves the membership already expired.
        server.setMembership("13800100003", 1, -1);
        MembershipActivity centre = open(MembershipActivity.class, new Intent(app, MembershipActivity.class));
        ViewGroup rows = centre.findViewById(R.id.layout_subject);
        assertEquals("VIP会员已到期", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_deadline_info)).getText().toString());
        assertEquals("你的VIP会员已到期", text(centre, R.id.tv_member_info));

        centre.findViewById(R.id.tv_open_member).performClick();
        // The intent started by the centre is fed straight into the open screen, so its expired
        // summary comes from whatever that intent and the server carry.
        OpenMembershipActivity open = open(OpenMembershipActivity.class, shadowOf(centre).getNextStartedActivity());
        assertEquals("你的VIP会员已到期", text(open, R.id.tv_member_info));
    }

    @Test
    public void failedOrderClosesTheProgressDialogAndShowsTheMessage() {
        TestServer.signIn(app, "13800100004", "secret1");
        OpenMembershipActivity open = open(OpenMembershipActivity.class, new Intent(app, OpenMembershipActivity.class));
        // Signing out after the screen has loaded makes the later order request fail with the
        // expired-login message.
        TestServer.signOut();

        open.findViewById(R.id.btn_pay).performClick();
        assertTrue(TestServer.waitFor(() -> "登录已过期，请重新登录".equals(ShadowToast.getTextOfLatestToast())));
        TestServer.settle();
        assertNull(open.getSupportFragmentManager().findFragmentByTag("ProgressDialog"));
        assertNull(shadowOf(open).getNextStartedActivity());

        // With no active network the second click must also dismiss the progress dialog, even
        // though no request reaches the server.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        open.findViewById(R.id.btn_pay).performClick();
        TestServer.settle();
        assertNull(open.getSupportFragmentManager().findFragmentByTag("ProgressDialog"));
    }
}
