/*
 * Robolectric tests of VideoActivity, the mission player, on a paused main looper. open starts the
 * screen as the map would, through startWithCacheOptions from a bare activity. Playback is moved
 * forward with Missions.play, and each question set the player opens is caught from the for-result
 * queue. The set is answered in a real SetActivity built with answer(), and its result is handed
 * back through returnFrom. Other tests cover seeking onto a tick, the mobile-data dialog, the
 * trial limit, and an early exit. After an exit, the tests read back what the stub server
 * recorded.
 */
package com.norteno.dahai.mission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.easefun.polyvsdk.video.PolyvVideoView;
import com.norteno.dahai.R;
import com.norteno.dahai.TestServer;
import com.norteno.dahai.activity.QuestionFeedbackActivity;
import com.norteno.dahai.activity.SetActivity;
import com.norteno.dahai.activity.VideoActivity;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.model.MissionCache;
import com.norteno.dahai.model.MissionLog;
import com.norteno.dahai.model.VideoPoint;
import com.norteno.dahai.player.PlayerMediaController;
import com.norteno.dahai.tools.AppPreferences;
import com.norteno.dahai.tools.DateUtils;
import com.norteno.dahai.ui.widget.rangebar.RangeBar;
import com.norteno.stub.server.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        // Services are bound for the app before any VideoActivity is built.
        TestServer.bindServices(app);
        // The guide is marked as shown, so playback starts without the guide layout; one test
        // clears this flag.
        AppPreferences.setHasShowVideoGuide(app, true);
        // Wi-Fi is the default; the mobile-data tests switch away from it.
        Missions.network(app, ConnectivityManager.TYPE_WIFI);
    }

    /** Opens a mission of the English map the way the access check does (school known). */
    private ActivityController<VideoActivity> open(int missionId) {
        MissionCache cache = new MissionCache();
        cache.setMissionId(missionId);
        cache.setSubject(1);
        cache.setClassId(1);
        cache.setPosition(2);
        Activity map = Robolectric.buildActivity(Activity.class).setup().get();
        VideoActivity.startWithCacheOptions(map, cache, 1, 3, 0, 0);
        // This takes the for-result record off the map's queue. The same intent is then read from
        // the started-activity queue to build the screen.
        shadowOf(map).getNextStartedActivityForResult();
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class,
                shadowOf(map).getNextStartedActivity()).setup();
        // VideoActivity sees itself as not being the root of its task.
        shadowOf(video.get()).setIsTaskRoot(false);
        return video;
    }

    private static PolyvVideoView player(Activity video) {
        return (PolyvVideoView) video.findViewById(R.id.video_view);
    }

    /** Plays on second by second until a question set opens. */
    private static ShadowActivity.IntentForResult playUntilSet(Activity video, int maxSeconds) {
        // One second per step, checking after each step, so the set is caught at the second it
        // opens. The test fails after maxSeconds.
        for (int i = 0; i < maxSeconds; i++) {
            Missions.play(1);
            ShadowActivity.IntentForResult set = shadowOf(video).getNextStartedActivityForResult();
            if (set != null) {
                return set;
            }
        }
        throw new AssertionError("no question set opened");
    }

    /** The last activity of the given class this one started (the question sets are in the same queue). */
    private static Intent started(Activity from, Class<?> cls) {
        Intent found = null;
        // Drains the whole queue and keeps the last match, so the set intents queued before it are
        // consumed too.
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
            // Intents without a component are skipped.
            if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                found = next;
            }
        }
        assertTrue("no " + cls.getSimpleName() + " started", found != null);
        return found;
    }

    private static VideoPoint point(ShadowActivity.IntentForResult set) {
        assertEquals(SetActivity.class.getName(), set.intent.getComponent().getClassName());
        return (VideoPoint) set.intent.getSerializableExtra(SetActivity.VIDEO_POINT_EXTRA);
    }

    /** Checks the options at the given list rows (1 = A) of a one-question set, submits and goes back; returns the result. */
    private static Intent answer(Intent setIntent, int... rows) {
        SetActivity set = Robolectric.buildActivity(SetActivity.class, setIntent).setup().get();
        ListView options = (ListView) set.findViewById(R.id.list_option);
        for (int row : rows) {
            options.performItemClick(options.getChildAt(row), row, options.getItemIdAtPosition(row));
        }
        Button submit = (Button) set.findViewById(R.id.btn_submit);
        submit.performClick();
        // A right answer finishes on its own after a delay. Otherwise the button reads "继续观看" and
        // a second click finishes the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        if (!set.isFinishing()) {
            assertEquals("继续观看", submit.getText().toString());
            submit.performClick();
        }
        assertTrue(set.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        return shadowOf(set).getResultIntent();
    }

    /** The question screen covers the video: stopped while open, then the result comes back and it resumes. */
    private static void returnFrom(ActivityController<VideoActivity> video, ShadowActivity.IntentForResult set, Intent result) {
        // The result is delivered before start and resume, the order Android uses when the
        // covering screen closes.
        shadowOf(video.get()).receiveResult(set.intent, Activity.RESULT_OK, result);
        video.start().resume();
    }

    private static void dropSeekBarAt(PlayerMediaController controller, float seconds) {
        controller.show();
        TestServer.settle();
        RangeBar bar = controller.getSeekBar();
        // Maps seconds onto the bar's inner width on a 30-second scale, matching the "00:30"
        // total. For example, with 10 px padding on each side and a width of 310, 20 s gives 10 +
        // 290·20/30 ≈ 203.3.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * seconds / 30f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    @Test
    public void watchingOpensEachSetAndUploadsTheAnswersAtTheEnd() throws Exception {
        TestServer.signIn(app, "13800008101", "secret1");
        ActivityController<VideoActivity> video = open(101);
        PolyvVideoView player = player(video.get());
        // Playback has to begin before the clock is advanced.
        TestServer.waitFor(player::isPlaying);

        ShadowActivity.IntentForResult first = playUntilSet(video.get(), 12);
        // The set screen covers the video, so the player is paused and stopped while it is open.
        video.pause().stop();
        VideoPoint point = point(first);
        assertEquals(1, point.getSetId());
        assertEquals(1, point.getQuestions().get(0).getQuestionId());
        returnFrom(video, first, answer(first.intent, 1));
        // Playback resumes at exactly 11000 ms.
        assertEquals(11000, player.getCurrentPosition(), 0);
        assertTrue(player.isPlaying());

        ShadowActivity.IntentForResult second = playUntilSet(video.get(), 12);
        video.pause().stop();
        assertEquals(2, point(second).getSetId());
        returnFrom(video, second, answer(second.intent, 1));
        String log = MissionLog.getInstance(app).getLog();
        // After two sets, the log holds entries of types 1, 2 and 3.
        assertTrue(log, log.contains("\"type\":3") && log.contains("\"type\":2") && log.contains("\"type\":1"));

        // Playing the remaining ten seconds ends the video. The screen finishes and starts
        // QuestionFeedbackActivity among the other queued intents.
        Missions.play(10);
        TestServer.waitFor(() -> video.get().isFinishing());
        Intent feedback = started(video.get(), QuestionFeedbackActivity.class);
        assertEquals(101, feedback.getIntExtra("MissionIdExtra", 0));
        // The mission_unique from the feedback intent identifies this attempt on the server.
        JSONObject result = Missions.post(ApiUrls.URL_MISSION_RESULT, "mission_id", 101,
                "mission_unique", feedback.getStringExtra("MissionUniqueExtra")).getJSONObject("result");
        // Two questions were asked and one was right: question 1 has judge 1, and question 5
        // recorded ["A"].
        assertEquals(2, result.getInt("question_total"));
        assertEquals(1, result.getInt("question_correct"));
        assertEquals(1, result.getJSONObject("log").getJSONObject("1").getInt("judge"));
        assertEquals("[\"A\"]", result.getJSONObject("log").getJSONObject("5").getJSONArray("submit_answer").toString());
    }

    @Test
    public void droppingTheSeekBarOnATickOpensThatSet() {
        TestServer.signIn(app, "13800008102", "secret1");
        VideoActivity video = open(101).get();
        TestServer.waitFor(player(video)::isPlaying);
        PlayerMediaController controller = (PlayerMediaController) video.findViewById(R.id.player_media_controller);
        ViewGroup bottomBar = (ViewGroup) controller.getChildAt(1);
        // In the bottom bar, child 3 shows the total time and child 0 is the pause control.
        // Pausing adds a type 2 entry to the log.
        assertEquals("00:30", ((TextView) bottomBar.getChildAt(3)).getText().toString());
        bottomBar.getChildAt(0).performClick();
        assertTrue(player(video).isPauseState());
        assertTrue(MissionLog.getInstance(app).getLog().contains("\"type\":2"));

        dropSeekBarAt(controller, 20);
        int position = player(video).getCurrentPosition();
        // Pixel rounding can land the seek anywhere between 19 and 21 seconds, so only that range
        // is asserted. Child 1 shows the current time.
        assertTrue(position > 19000 && position < 21000);
        assertEquals(DateUtils.formatDuration(position), ((TextView) bottomBar.getChildAt(1)).getText().toString());
        // Landing on the 20-second tick opens set 2, whose first question is 5.
        ShadowActivity.IntentForResult set = shadowOf(video).getNextStartedActivityForResult();
        assertEquals(2, point(set).getSetId());
        assertEquals(5, point(set).getQuestions().get(0).getQuestionId());
    }

    @Test
    public void mobileDataAcceptedWhileTheMissionLoadsKeepsTheTicksWorking() {
        TestServer.signIn(app, "13800008103", "secret1");
        // The second start returns the same StubServer, whose monitor the block below holds.
        StubServer server = TestServer.start();
        VideoActivity video;
        synchronized (server) { // a slow server: the mission is still on its way when Wi-Fi goes
            video = open(101).get();
            Missions.network(app, ConnectivityManager.TYPE_MOBILE);
            // The broadcast makes the screen notice the change, and idling delivers it and shows
            // WifiDialogFragment.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment dialog = (DialogFragment) video.getSupportFragmentManager().findFragmentByTag("WifiDialogFragment");
            ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        TestServer.settle();
        TestServer.waitFor(player(video)::isPlaying);

        // After mobile data is accepted during loading, dropping at 10 s and playing one second
        // still opens set 1.
        dropSeekBarAt((PlayerMediaController) video.findViewById(R.id.player_media_controller), 10);
        Missions.play(1);
        assertEquals(1, point(shadowOf(video).getNextStartedActivityForResult()).getSetId());
    }

    @Test
    public void mobileDataAcceptedUnderTheGuideLoadsTheMissionOnce() {
        TestServer.signIn(app, "13800008107", "secret1");
        // With the guide flag cleared, the guide layout appears, and the mobile-data dialog is
        // answered while it is up.
        AppPreferences.setHasShowVideoGuide(app, false);
        VideoActivity video = open(101).get();
        assertTrue(TestServer.waitFor(() -> video.findViewById(R.id.layout_player_guide) != null));
        Missions.network(app, ConnectivityManager.TYPE_MOBILE);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) video.getSupportFragmentManager().findFragmentByTag("WifiDialogFragment");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.settle();

        // Tapping the guide lets playback start; set 1 must then open within 12 seconds.
        video.findViewById(R.id.layout_player_guide).performClick();
        assertTrue(TestServer.waitFor(player(video)::isPlaying));
        assertEquals(1, point(playUntilSet(video, 12)).getSetId());
    }

    @Test
    public void onMobileDataNothingLoadsUntilAccepted() {
        TestServer.signIn(app, "13800008104", "secret1");
        // On mobile data from the start, nothing plays until the dialog's positive button is
        // pressed.
        Missions.network(app, ConnectivityManager.TYPE_MOBILE);
        VideoActivity video = open(102).get();
        TestServer.settle();
        assertFalse(player(video).isInPlaybackState());
        DialogFragment dialog = (DialogFragment) video.getSupportFragmentManager().findFragmentByTag("WifiDialogFragment");
        assertTrue(dialog.getDialog().isShowing());
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(player(video)::isPlaying);
        assertTrue(player(video).isPlaying());
    }

    @Test
    public void detailsRefusedByTheTrialLimitCloseTheScreen() throws Exception {
        TestServer.signIn(app, "13800008105", "secret1");
        // Ten detail requests, for missions 101 to 110, come first. The eleventh mission is then
        // refused: the screen shows a toast and finishes, and the player never enters a playback
        // state.
        for (int id = 101; id <= 110; id++) {
            Missions.post(ApiUrls.URL_MISSION_DETAILS, "mission_id", id);
        }
        VideoActivity video = open(111).get();
        TestServer.waitFor(video::isFinishing);
        assertTrue(video.isFinishing());
        assertEquals("试用次数已用完，开通会员可继续学习", ShadowToast.getTextOfLatestToast());
        assertFalse(player(video).isInPlaybackState());
    }

    @Test
    public void leavingEarlyUploadsTheMissionAsNotDone() throws Exception {
        TestServer.signIn(app, "13800008106", "secret1");
        VideoActivity video = open(104).get();
        TestServer.waitFor(player(video)::isPlaying);
        Missions.play(3);
        // Back after 3 seconds pauses the player and shows ExitDialog; its positive button ends
        // the mission early.
        video.onBackPressed();
        TestServer.settle();
        DialogFragment exit = (DialogFragment) video.getSupportFragmentManager().findFragmentByTag("ExitDialog");
        assertFalse(player(video).isPlaying());
        ((AlertDialog) exit.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(video.isFinishing());
        TestServer.settle();

        // The newest entry in the profile history is mission 104, with doing 1.
        JSONObject history = Missions.post(ApiUrls.URL_PROFILE_MISSION_LOG, "subject", 0, "class_id", 0, "level", 0,
                "rate", "", "time", 0, "limit", 10, "page", 1).getJSONObject("result");
        assertEquals(104, history.getJSONArray("history").getJSONObject(0).getInt("mission_id"));
        assertEquals(1, history.getJSONArray("history").getJSONObject(0).getInt("doing"));
        // The map list after max_id 103, with limit 1, returns the next card, mission 104. There
        // it shows doing 0 and last 1.
        JSONObject map = Missions.post(ApiUrls.URL_MISSION_LIST, "school_id", 3254, "class_id", 1, "subject", 1,
                "stage", 0, "max_id", 103, "limit", 1).getJSONObject("result");
        JSONObject card = map.getJSONArray("class_one").getJSONObject(0).getJSONArray("class_two").getJSONObject(0)
                .getJSONArray("mission").getJSONObject(0);
        assertEquals(104, card.getInt("id"));
        assertEquals(0, card.getInt("doing"));
        assertEquals(1, card.getInt("last"));
    }
}
