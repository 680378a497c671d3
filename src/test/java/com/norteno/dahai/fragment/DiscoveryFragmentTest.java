/*
 * Checks the discovery tab's WebView page inside MainActivity. Setup signs a new user in, builds
 * the main screen and selects tab 1. It then takes the DiscoveryFragment and its WebView. Tests
 * play the WebViewClient callbacks in the order a real load fires them (started, error, finished),
 * call the page's JavaScript bridge by reflection, and check when the fragment's error view is
 * shown, hidden or reloads. Link handling is also checked: app-scheme links open a screen, while
 * web links load in place.
 */
package com.norteno.dahai.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.norteno.dahai.R;
import com.norteno.dahai.TestServer;
import com.norteno.dahai.activity.AppState;
import com.norteno.dahai.activity.MainActivity;
import com.norteno.dahai.activity.OpenMembershipActivity;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.tools.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryFragmentTest {
    /**
     * Static so the count keeps going across tests in one run; each test signs in with a new
     * number, so server-side state does not carry over, for example mobiles = 7 gives the suffix
     * "0007".
     */
    private static int mobiles;
    private MainActivity main;
    private DiscoveryFragment discovery;
    private WebView webView;

    @Before
    public void setUp() {
        TestServer.start();
        Application app = RuntimeEnvironment.getApplication();
        AppState.fresh(app);
        TestServer.signIn(app, "1380007" + String.format("%04d", mobiles++), "secret1");
        // Bumped twice, so the launch count is two before MainActivity is built.
        AppPreferences.incrementFirstLaunchCount(app);
        AppPreferences.incrementFirstLaunchCount(app);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).selectTab(1);
        // Takes the DiscoveryFragment from the attached fragments after tab 1 is chosen; if none
        // is attached, discovery stays null and the next line throws.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DiscoveryFragment) {
                discovery = (DiscoveryFragment) fragment;
            }
        }
        webView = discovery.getWebView();
    }

    @After
    public void tearDown() {
        AppState.fresh(RuntimeEnvironment.getApplication());
    }

    /** Calls the page's bridge object as the page's script would (window.dahai.name(arg)). */
    private void callBridge(String name, String arg) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("dahai");
        // Looks the method up by name with one String parameter, as the page would call it, for
        // example showError("…").
        Method method = bridge.getClass().getMethod(name, String.class);
        // Needed because invoke can still be refused when the bridge's class is not public, even
        // though the method is.
        method.setAccessible(true);
        method.invoke(bridge, arg);
        // Runs the UI work the bridge posted before the caller asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void discoverTabLoadsTheArticlesPage() {
        assertEquals(ApiUrls.URL_ARTICLES_WEB, shadowOf(webView).getLastLoadedUrl());
        assertTrue(ApiUrls.URL_ARTICLES_WEB.startsWith(TestServer.start().baseUrl()));
        // The user agent must end with the app version suffix.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" app_version/1.0.0"));

        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, ApiUrls.URL_ARTICLES_WEB, null);
        // Uses the older error callback, which takes a code and URL, to check that it alone also
        // leads to the error view.
        client.onReceivedError(webView, -2, "net::ERR_CONNECTION_REFUSED", ApiUrls.URL_ARTICLES_WEB);
        client.onPageFinished(webView, ApiUrls.URL_ARTICLES_WEB);
        assertTrue(discovery.getErrorView().isShown());
    }

    @Test
    public void pageErrorsShowTheErrorViewAndATapReloads() throws Exception {
        callBridge("showError", "加载失败");
        assertTrue(discovery.getErrorView().isShown());
        discovery.getErrorView().performClick();
        // A tap on the error view triggers exactly one reload.
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, ApiUrls.URL_ARTICLES_WEB, null);
        // A load that starts and finishes with no error in between hides the error view again.
        client.onPageFinished(webView, ApiUrls.URL_ARTICLES_WEB);
        assertFalse(discovery.getErrorView().isShown());
    }

    /** What the WebView reports for a failed load of url: the page itself, or one of its images or scripts. */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void aFailedImageLeavesThePageShownAndAFailedPageShowsTheError() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebResourceError refused = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        };
        client.onPageStarted(webView, ApiUrls.URL_ARTICLES_WEB, null);
        // isForMainFrame false marks this as a failed image within the page, which must not
        // replace the page with the error view.
        client.onReceivedError(webView, request(ApiUrls.URL_ARTICLES_WEB + "img/1.png", false), refused);
        client.onPageFinished(webView, ApiUrls.URL_ARTICLES_WEB);
        assertFalse(discovery.getErrorView().isShown());

        client.onPageStarted(webView, ApiUrls.URL_ARTICLES_WEB, null);
        // The same error on the main frame request must show the error view once the page
        // finishes.
        client.onReceivedError(webView, request(ApiUrls.URL_ARTICLES_WEB, true), refused);
        client.onPageFinished(webView, ApiUrls.URL_ARTICLES_WEB);
        assertTrue(discovery.getErrorView().isShown());
    }

    @Test
    public void appLinksInThePageOpenTheirScreenAndWebLinksStay() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Returning false lets the WebView load an http link itself, while the app-scheme link
        // returns true and starts OpenMembershipActivity instead.
        assertFalse(client.shouldOverrideUrlLoading(webView, ApiUrls.URL_ARTICLES_WEB + "1"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "dahai://membership?subject_id=2"));
        assertEquals(OpenMembershipActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
