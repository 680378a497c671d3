/*
 * Drives the account screens the way a user would and reads their results back. Every helper
 * relies on TestServer. freshApp resets the shared server and the local user store. The field
 * helpers reach inside CustomClearEditText wrappers by id. sendCode, next and post wait on the
 * main looper until the server's answer or the started screen appears. Tests call freshApp first,
 * so no account or session from an earlier test leaks in.
 */
package com.norteno.dahai.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norteno.dahai.R;
import com.norteno.dahai.TestServer;
import com.norteno.dahai.database.UserDbManager;
import com.norteno.dahai.httprequest.HttpRequestManager;
import com.norteno.dahai.httprequest.RequestTask;
import com.norteno.dahai.httprequest.callback.FinalTypeCaptureCallback;
import com.norteno.dahai.model.HttpResult;
import com.norteno.dahai.model.db.UserBean;
import com.norteno.dahai.ui.widget.CustomClearEditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Helper of the account tests: form fields, SMS codes, started screens and calls through the app's HTTP layer. */
final class Accounts {
    private Accounts() {
    }

    /** A fresh start: the server's state reset, no stored user, the given permissions granted (a user tapped Allow). */
    static Application freshApp(String... permissions) {
        // Calling start() here also makes sure the base-URL properties exist before any screen
        // loads ApiUrls.
        TestServer.start().reset();
        Application app = RuntimeEnvironment.getApplication();
        UserDbManager.getInstance(app).clear();
        // With no arguments, nothing is granted.
        shadowOf(app).grantPermissions(permissions);
        return app;
    }

    /**
     * Writes into the inner EditText of the wrapper found by id; a view of any other type fails
     * with ClassCastException.
     */
    static void type(View root, int id, String text) {
        ((CustomClearEditText) root.findViewById(id)).getEditText().setText(text);
    }

    /** The error shown under a form field, or null when none shows. */
    static String error(View root, int id) {
        // The error text lives in a tv_error view inside the field's own layout, so each field
        // reports only its own error.
        TextView error = (TextView) root.findViewById(id).findViewById(R.id.tv_error);
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    /** Taps the code button of the edit_verify field and returns the code the server then sent to the phone. */
    static String sendCode(View root, String mobile) {
        // The code from before the tap, which may be null, is kept so that an old code is not
        // mistaken for the newly sent one.
        String before = TestServer.start().lastCode(mobile);
        root.findViewById(R.id.edit_verify).findViewById(R.id.btn_verify).performClick();
        TestServer.waitFor(() -> {
            String code = TestServer.start().lastCode(mobile);
            return code != null && !code.equals(before);
        });
        // Lets the button react to the server's answer before the caller inspects it.
        TestServer.settle();
        return TestServer.start().lastCode(mobile);
    }

    /** Taps the list row showing this text (the nearest clickable view around it); false when none shows it. */
    static boolean clickRow(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            // Climbs from the matching text to its first ancestor that has a click listener; the
            // text view itself counts as a candidate.
            for (View view = root; view != null; view = (View) view.getParent()) {
                if (view.hasOnClickListeners()) {
                    return view.performClick();
                }
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                // Searches the children depth-first and stops at the first row that was clicked.
                if (clickRow(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits for the screen the activity starts and returns its intent. */
    static Intent next(Activity activity) {
        // peek leaves the intent queued, so the get below still returns it and removes it.
        TestServer.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible; settle
        // then lets its first requests be answered.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        TestServer.settle();
        return activity;
    }

    /** Posts to the server through the app's HTTP layer (as the stored user, if any) and returns the answer. */
    static HttpResult<UserBean> post(String url, Object... keysAndValues) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        // Arguments are read as key, value pairs: post(url, "mobile", m, "register", 1) builds a
        // two-entry map. Keys must be Strings, and an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        final Object[] answer = new Object[1];
        HttpRequestManager.post(url, params, new FinalTypeCaptureCallback<HttpResult<UserBean>>() {
            @Override
            public void onSuccess(RequestTask task, HttpResult<UserBean> result) {
                answer[0] = result;
            }
        });
        TestServer.waitFor(() -> answer[0] != null);
        @SuppressWarnings("unchecked")
        HttpResult<UserBean> result = (HttpResult<UserBean>) answer[0];
        // Unlike TestServer's post, a refused status is returned instead of thrown, so tests can
        // inspect failing answers.
        return result;
    }
}
