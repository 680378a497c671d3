/*
 * Follows a push notification's link through every screen to the page it names. The click handler
 * starts the splash; the splash starts the main screen once initboot has answered and its delay
 * has passed; the main screen at once starts the web screen. That screen's fragment loads the
 * exact link and takes its toolbar title from the page's script bridge. Each hop is checked by
 * reading the intent the previous screen started and building the next activity from it, so the
 * link must survive every intent.
 */
package com.norteno.dahai.splash;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.norteno.dahai.R;
import com.norteno.dahai.TestServer;
import com.norteno.dahai.activity.AppState;
import com.norteno.dahai.activity.MainActivity;
import com.norteno.dahai.activity.WebActivity;
import com.norteno.dahai.fragment.DiscoveryFragment;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.tools.AppPreferences;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PushLinkTest {

    @After
    public void tearDown() {
        // Runs after the test so the signed-in user and launch count set here don't reach later
        // tests in the same run.
        AppState.fresh(RuntimeEnvironment.getApplication());
    }

    @Test
    public void notificationLinkOpensThePageThroughSplashAndMain() throws Exception {
        TestServer.start();
        Application app = RuntimeEnvironment.getApplication();
        AppState.fresh(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // One counted launch makes the splash skip the guide, and the sign-in below makes it
        // choose the main screen over login.
        AppPreferences.incrementFirstLaunchCount(app);
        TestServer.signIn(app, "13800090101", "secret1");
        String url = ApiUrls.URL_ARTICLES_WEB + "?id=7";

        UMessage message = new UMessage();
        message.extra.put("url", url);
        PushAgent.getInstance(app).getNotificationClickHandler().dealWithCustomAction(app, message);
        Intent splashIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splashIntent.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        TestServer.settle();
        // 1600 ms of paused-clock time covers the splash's 1.5 s delay with 100 ms to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        Intent mainIntent = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        Intent webIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), webIntent.getComponent().getClassName());

        WebActivity web = Robolectric.buildActivity(WebActivity.class, webIntent).setup().get();
        DiscoveryFragment page = (DiscoveryFragment) web.getSupportFragmentManager().findFragmentById(R.id.layout_container);
        WebView webView = page.getWebView();
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // The page names itself through the bridge, as window.dahai.setTitle(document.title) does.
        Object bridge = shadowOf(webView).getJavascriptInterface("dahai");
        // Reflection is used because the bridge's type is not visible to the test; setAccessible
        // lets the call through even if that type is not public.
        Method setTitle = bridge.getClass().getMethod("setTitle", String.class);
        setTitle.setAccessible(true);
        setTitle.invoke(bridge, "短文");
        // Idling the main looper runs any work the bridge call posted before the toolbar text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("短文", ((TextView) web.findViewById(R.id.tv_toolbar_title)).getText().toString());
    }
}
