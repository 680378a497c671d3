/*
 * Robolectric tests of SetActivity, the question-set screen that opens during a video. open reads
 * a mission's details from the stub server into the app's Mission beans with Gson, clears the
 * shared MissionLog and starts the screen for one video point. check, page and tap then drive its
 * pager and option lists. The assertions cover the submit button's states and toasts, the
 * SetRecord returned as the activity result, and the entries added to MissionLog. The last tests
 * cover option labels in a scrolled list and the image grid that opens PhotoActivity.
 */
package com.norteno.dahai.mission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.norteno.dahai.R;
import com.norteno.dahai.TestServer;
import com.norteno.dahai.activity.PhotoActivity;
import com.norteno.dahai.activity.SetActivity;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.model.MissionLog;
import com.norteno.dahai.model.VideoPoint;
import com.norteno.dahai.model.question.Mission;
import com.norteno.dahai.model.question.SetRecord;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SetActivityTest {
    private Application app;

    @Before
    public void setUp() {
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    /** Glide outlives the test in the shared sandbox; its loaded images would change later tests' layouts. */
    @After
    public void tearDown() {
        Glide.tearDown();
    }

    /** A mission's question set as the player hands it over (missiondetails read into the app's beans). */
    private SetActivity open(int missionId, int pointIndex) throws Exception {
        return open(missionId, pointIndex, true);
    }

    /** The same, with or without the set's record (the screen may be opened without one). */
    private SetActivity open(int missionId, int pointIndex, boolean withRecord) throws Exception {
        // Only the "result" object of the details reply is parsed. pointIndex picks one video
        // point, and its question set is the one opened.
        JSONObject details = Missions.post(ApiUrls.URL_MISSION_DETAILS, "mission_id", missionId).getJSONObject("result");
        VideoPoint point = new Gson().fromJson(details.toString(), Mission.class).getVideoPoints().get(pointIndex);
        // MissionLog is a shared singleton, so it is cleared first and the log asserted later
        // holds only this test's answers.
        MissionLog.getInstance(app).clearLog();
        Activity video = Robolectric.buildActivity(Activity.class).setup().get();
        // When a record is given, it is built from the point's set id and its time values.
        SetRecord record = withRecord ? new SetRecord(point.getSetId(), point.getTime(), point.getTimePoint()) : null;
        SetActivity.startForResult(video, point, record, missionId, 0);
        return Robolectric.buildActivity(SetActivity.class, shadowOf(video).getNextStartedActivity()).setup().get();
    }

    /** The view of the screen's fragment whose argument under key holds value. */
    private static View page(Activity screen, String key, Object value) {
        // Finds a fragment by the value of one argument. Pager items are compared as boxed
        // Integers through equals, so an int value must be passed unboxed by the caller. A
        // fragment without arguments would make getArguments return null and the loop throw.
        for (Fragment fragment : ((android.support.v4.app.FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
            if (value.equals(fragment.getArguments().get(key))) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page " + value);
    }

    /**
     * Rows are list positions: position 0 is the question and 1 is option A. So check(set, 2)
     * picks B, and check(set, 1, 3) picks A and C, as the logged answers show.
     */
    private static void check(SetActivity set, int... rows) {
        ViewPager pager = (ViewPager) set.findViewById(R.id.pager_set);
        ListView options = (ListView) page(set, "QuestionIndexBundle", pager.getCurrentItem()).findViewById(R.id.list_option);
        for (int row : rows) {
            // getChildAt(row) assumes the row is laid out on screen; otherwise it passes null.
            options.performItemClick(options.getChildAt(row), row, options.getItemIdAtPosition(row));
        }
    }

    private static void tap(View view) {
        // A down and an up at the same spot 50 ms apart, so a view that reads raw touch events
        // sees a tap.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void singleAndMultipleChoiceAnswersAreJudgedAndLogged() throws Exception {
        TestServer.signIn(app, "13800008501", "secret1");
        SetActivity set = open(112, 0);
        Button submit = (Button) set.findViewById(R.id.btn_submit);

        // Submitting with nothing selected only shows a toast; the button stays at submit.
        submit.performClick();
        assertEquals("请选择答案", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_alert)).getText());
        assertEquals("提交", submit.getText().toString());

        // B is wrong for the first question: the toast says so, and the button turns into "next".
        check(set, 2);
        submit.performClick();
        assertEquals("答错了，是不是粗心啦！", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_alert)).getText());
        assertEquals("下一题", submit.getText().toString());
        submit.performClick();
        // Idling runs the page change before the pager is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) set.findViewById(R.id.pager_set)).getCurrentItem());

        check(set, 1, 3);
        submit.performClick();
        // The last answer is right, and the screen finishes after a delay; 1300 ms of idling lets
        // that delayed finish run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertTrue(set.isFinishing());
        // The record comes back as JSON under SET_RECORD_EXTRA. It is read with the question ids 1
        // and 3 that the log also shows.
        SetRecord record = new Gson().fromJson(shadowOf(set).getResultIntent().getStringExtra(SetActivity.SET_RECORD_EXTRA), SetRecord.class);
        assertTrue(record.getQuestionRecords().get(1).isCompleted());
        assertTrue(record.getQuestionRecords().get(3).isCorrect());

        JSONArray log = new JSONObject(MissionLog.getInstance(app).getLog()).getJSONObject("videoLog").getJSONArray("question_log");
        // judge is 0 for the wrong B and 1 for the right A and C.
        assertEquals("{\"question_id\":1,\"judge\":0,\"submit_answer\":[\"B\"]}", brief(log.getJSONObject(0)));
        assertEquals("{\"question_id\":3,\"judge\":1,\"submit_answer\":[\"A\",\"C\"]}", brief(log.getJSONObject(1)));
    }

    /**
     * Only question_id, judge and submit_answer are kept, so the other fields of an entry don't
     * affect the comparison.
     */
    private static String brief(JSONObject entry) throws Exception {
        return new JSONObject().put("question_id", entry.get("question_id")).put("judge", entry.get("judge"))
                .put("submit_answer", entry.get("submit_answer")).toString();
    }

    @Test
    public void aSetOpenedWithoutItsRecordIsAnsweredAndLeft() throws Exception {
        TestServer.signIn(app, "13800008503", "secret1");
        SetActivity set = open(112, 0, false);
        check(set, 2);
        set.findViewById(R.id.btn_submit).performClick();
        assertEquals("下一题", ((Button) set.findViewById(R.id.btn_submit)).getText().toString());
        // Back after a wrong answer, with no record, still finishes the screen and leaves the
        // answer in the log.
        set.onBackPressed();
        assertTrue(set.isFinishing());
        JSONArray log = new JSONObject(MissionLog.getInstance(app).getLog()).getJSONObject("videoLog").getJSONArray("question_log");
        assertEquals("{\"question_id\":1,\"judge\":0,\"submit_answer\":[\"B\"]}", brief(log.getJSONObject(0)));
    }

    /** A landscape phone: the question and its options are taller than the list, which reuses the rows scrolled away. */
    @Test
    @Config(qualifiers = "land")
    public void optionsScrolledIntoViewShowTheirOwnIndex() throws Exception {
        TestServer.signIn(app, "13800008504", "secret1");
        SetActivity set = open(101, 0);
        ListView options = (ListView) page(set, "QuestionIndexBundle", 0).findViewById(R.id.list_option);
        // Scrolling a full list height makes the list reuse the rows that left the screen, and
        // idling lays it out again.
        options.scrollListBy(options.getHeight());
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < options.getChildCount(); i++) {
            int position = options.getFirstVisiblePosition() + i;
            // Position 0 is the question, so it is skipped. The option at position p must read
            // 'A'+p-1, for example "C." at position 3.
            if (position > 0) {
                TextView index = (TextView) options.getChildAt(i).findViewById(R.id.tv_index);
                assertEquals((char) ('A' + position - 1) + ".", index.getText().toString());
            }
        }
    }

    @Test
    public void tappingAQuestionImageOpensThePhotoViewer() throws Exception {
        TestServer.signIn(app, "13800008502", "secret1");
        SetActivity set = open(101, 0);
        GridLayout images = (GridLayout) set.findViewById(R.id.grid_images);
        assertEquals(2, images.getChildCount());
        // the two images share the grid's width, so the second one is on screen too
        assertEquals(images.getWidth() / 2.0, images.getChildAt(1).getWidth(), 1);
        images.getChildAt(1).performClick();

        Intent start = shadowOf(set).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), start.getComponent().getClassName());
        PhotoActivity viewer = Robolectric.buildActivity(PhotoActivity.class, start).setup().get();
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager_photo);
        assertEquals(2, pager.getAdapter().getCount());
        // The viewer opens on the image that was tapped, index 1 of the two.
        assertEquals(1, pager.getCurrentItem());
        String[] urls = start.getStringArrayExtra("ImageUrlsExtra");
        assertTrue(urls[1], urls[1].endsWith("/static/images/q1-2.png"));
        // The fragment found for that URL has the ImageView as its whole view.
        ImageView photo = (ImageView) page(viewer, "ImageUrlBundle", urls[1]);
        // Glide loads the image asynchronously, so the test waits until a drawable is set.
        TestServer.waitFor(() -> photo.getDrawable() != null);
        assertTrue(photo.getDrawable() != null);

        // A tap on the photo closes the viewer.
        tap(photo);
        assertTrue(viewer.isFinishing());
    }
}
