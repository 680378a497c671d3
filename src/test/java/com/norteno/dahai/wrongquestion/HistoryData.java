/*
 * Seeds the test server with finished attempts through the app's own HTTP layer for the
 * mission-history and wrong-book tests, and reads what those screens show by walking their view
 * trees. Tests call freshApp first, then upload once for each attempt, then open a screen and use
 * await, inPopup, awaitCount and scrollToEndAndAwait. All of these advance Robolectric's paused
 * main looper so that posted UI work runs while background requests complete. Every wait is
 * bounded by real time, so a condition that never comes true fails an assertion instead of
 * hanging.
 */
package com.norteno.dahai.wrongquestion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norteno.dahai.R;
import com.norteno.dahai.TestServer;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.httprequest.HttpRequestManager;
import com.norteno.dahai.httprequest.RequestTask;
import com.norteno.dahai.httprequest.callback.FinalTypeCaptureCallback;
import com.norteno.dahai.model.HttpResult;
import com.norteno.dahai.model.LogFilter;
import com.norteno.dahai.model.SchoolBean;
import com.norteno.dahai.tools.AppPreferences;
import com.norteno.dahai.tools.ConstantHelper;
import com.norteno.dahai.ui.widget.BaseRecyclerViewAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper of the history tests: attempts through the app's HTTP layer, waiting with the clock moving, reading the screens. */
final class HistoryData {
    private HistoryData() {
    }

    /** The app with a school saved (MainActivity keeps one before any history screen can open) and no saved filters. */
    static Application freshApp() {
        TestServer.start();
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences.saveSchoolBean(app, new SchoolBean(1, "北京市第一中学", 2, 1, 0));
        // AppPreferences keeps one preferences object for the whole run: no saved filter from another test.
        AppPreferences.saveLogFilter(app, new LogFilter(0, 0), ConstantHelper.MissionLogEnum.LOG_TYPE_MISSION);
        // Both log types are overwritten, since each history screen reads the filter of its own
        // type.
        AppPreferences.saveLogFilter(app, new LogFilter(0, 0), ConstantHelper.MissionLogEnum.LOG_TYPE_WRONG);
        return app;
    }

    /** Opens the mission and uploads a finished attempt as VideoActivity does; answers: question id, submitted option, ... */
    static void upload(int missionId, String begin, Object... answers) throws JSONException {
        JSONArray questions = new JSONArray();
        // Answers come in pairs: 1, "B", 5, "A" builds two question entries, while an odd count
        // makes answers[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < answers.length; i += 2) {
            questions.put(new JSONObject().put("question_id", answers[i]).put("judge", 0)
                    .put("submit_answer", new JSONArray().put(answers[i + 1])));
        }
        // mission_unique is built from the mission id and the begin text, so two uploads of one
        // mission differ only if their begin times differ; end time equals begin time.
        JSONObject log = new JSONObject().put("mission_id", missionId).put("mission_unique", "u" + missionId + begin)
                .put("begin_time", begin).put("end_time", begin).put("done_status", 1)
                .put("videoLog", new JSONObject().put("video_id", missionId).put("question_log", questions));
        // The details request goes before the log upload, and each must be accepted or post
        // throws.
        post(ApiUrls.URL_MISSION_DETAILS, "mission_id", missionId);
        post(ApiUrls.URL_MISSION_UPLOAD_LOG, "log", log.toString());
    }

    /** Posts one field through the app's HTTP layer; the server must accept it. */
    private static void post(String url, String key, Object value) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put(key, value);
        // A one-element array lets the anonymous callback store the result, since a captured local
        // must be effectively final.
        final HttpResult[] answer = new HttpResult[1];
        HttpRequestManager.post(url, params, new FinalTypeCaptureCallback<HttpResult>() {
            @Override
            public void onSuccess(RequestTask task, HttpResult result) {
                answer[0] = result;
            }
        });
        check(answer);
    }

    private static Object check(HttpResult[] answer) {
        // waitFor can return without an answer, so the null check covers a timeout; status 1 is
        // the only status treated as accepted.
        TestServer.waitFor(() -> answer[0] != null);
        if (answer[0] == null || answer[0].getStatus() != 1) {
            throw new IllegalStateException("request failed");
        }
        return answer[0].getResult();
    }

    /** Like TestServer.waitFor, but moves the paused clock too, so that layout passes and posted work run. */
    static boolean await(BooleanSupplier condition) {
        // The 10 s deadline is real time, while each pass moves the paused looper 20 ms and sleeps
        // 10 ms so threads outside the looper can make progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and reports failure.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // A last 50 ms lets work posted in reaction to the condition, such as a relayout, run
        // before the caller reads the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return true;
    }

    static void idle() {
        // The condition is only a deadline, so await loops for 300 ms of real time; at 10 ms or
        // more of sleep per pass that is at most about 30 passes, each moving the looper 20 ms.
        long end = System.currentTimeMillis() + 300;
        await(() -> System.currentTimeMillis() > end);
    }

    static RecyclerView list(BaseHistoryActivity activity) {
        return activity.findViewById(R.id.paging_recycler_view);
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Only shown TextViews count, and children are walked depth-first in index order, so the
        // list follows the order of the view tree.
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    static View withText(View view, String text) {
        // Unlike texts, visibility is ignored here; the first match in depth-first order wins, and
        // null means no match.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens a popup of the screen and taps the given texts in it, in order. */
    static void inPopup(BaseHistoryActivity activity, int anchor, String... taps) {
        activity.findViewById(anchor).performClick();
        idle();
        // The popup is taken once after the anchor click, so every tap must be in that same popup;
        // assertNotNull names the text that was missing.
        PopupWindow popup = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        for (String tap : taps) {
            View view = withText(popup.getContentView(), tap);
            assertNotNull(tap, view);
            view.performClick();
            idle();
        }
    }

    static String count(BaseHistoryActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_mission_count)).getText().toString();
    }

    /** Waits until the result label reads the given text. */
    static void awaitCount(BaseHistoryActivity activity, String expected) {
        await(() -> expected.equals(count(activity)));
        assertEquals(expected, count(activity));
    }

    static int size(BaseHistoryActivity activity) {
        return ((BaseRecyclerViewAdapter) list(activity).getAdapter()).getDataSize();
    }

    /** Scrolls the list to its last row (the footer) and waits until it holds the given number of rows and shows its end. */
    static void scrollToEndAndAwait(BaseHistoryActivity activity, int rows) {
        RecyclerView list = list(activity);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        await(() -> size(activity) == rows);
        assertEquals(rows, size(activity));
        // The scroll is repeated once the new rows have arrived, since they push the footer
        // further down; texts only sees rows the list has laid out.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        assertTrue(await(() -> texts(list).contains("没有更多了")));
    }
}
