package com.norteno.dahai.fragment.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.norteno.dahai.R;
import com.norteno.dahai.TestServer;
import com.norteno.dahai.activity.AppState;
import com.norteno.dahai.activity.ParentPayActivity;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.model.pay.Order;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareDialogFragmentTest {

    @After
    public void tearDown() {
        AppState.fresh(RuntimeEnvironment.getApplication());
    }

    @Test
    public void parentPayLinkIsSharedToWeChat() {
        TestServer.start();
        Application app = RuntimeEnvironment.getApplication();
        TestServer.signIn(app, "13800090201", "secret1");
        String link = ApiUrls.WEB_PAY_URL + "?order_id=T1";
        Order order = new Gson().fromJson("{\"order_id\":\"T1\",\"title\":\"英语会员\",\"current_price\":98,"
                + "\"parent_pay_url\":\"" + link + "\"}", Order.class);
        Intent intent = new Intent(app, ParentPayActivity.class).putExtra("OrderExtra", order);
        ParentPayActivity pay = Robolectric.buildActivity(ParentPayActivity.class, intent).setup().get();

        pay.findViewById(R.id.iv_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShareDialogFragment share = (ShareDialogFragment) pay.getSupportFragmentManager().findFragmentByTag("ShareDialog");
        assertEquals(link, share.getArguments().getString("LinkUrlBundle"));
        share.getDialog().findViewById(R.id.img_btn_weachat_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(share.isRemoving() || !share.isAdded());
    }
}
