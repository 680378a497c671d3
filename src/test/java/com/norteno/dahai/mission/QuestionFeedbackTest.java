/*
 * Robolectric tests of QuestionFeedbackActivity, the screen shown after a mission, and of the
 * MainActivity map it returns to. Attempts are seeded on the stub server through Missions.post,
 * with the same details-then-log order the map test uses. The screen is then launched through
 * startWithRedirect from a bare activity, and its started intent is used to build it. A
 * MissionCache carries the map position, so that after "go home" the test can check that the same
 * adapter item was updated in place.
 */
package com.norteno.dahai.mission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.norteno.dahai.R;
import com.norteno.dahai.TestServer;
import com.norteno.dahai.activity.MainActivity;
import com.norteno.dahai.activity.QuestionFeedbackActivity;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.model.MissionBean;
import com.norteno.dahai.model.MissionCache;
import com.norteno.dahai.tools.AppPreferences;
import com.norteno.dahai.ui.view.NestedViewPager;
import com.norteno.dahai.ui.widget.MissionAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class QuestionFeedbackTest {
    private Application app;

    @Before
    public void setUp() {
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        // Same first-launch setup as the map test, done before any MainActivity is built.
        AppPreferences.incrementFirstLaunchCount(app);
    }

    /** Opens the mission and uploads a finished attempt with one question's answer, e.g. submit ["A","C"]. */
    private static void upload(int missionId, String unique, int question, String submit) throws Exception {
        Missions.post(ApiUrls.URL_MISSION_DETAILS, "mission_id", missionId);
        // submit is written into the log as raw JSON array text, for example ["A","C"].
        Missions.post(ApiUrls.URL_MISSION_UPLOAD_LOG, "log", "{\"mission_id\":" + missionId + ",\"mission_unique\":\"" + unique
                + "\",\"done_status\":1,\"videoLog\":{\"question_log\":[{\"question_id\":" + question
                + ",\"submit_answer\":" + submit + "}]}}");
    }

    private static QuestionFeedbackActivity result(int missionId, String unique, MissionCache cache) {
        // A bare Activity makes the startWithRedirect call, and the intent it records is then used
        // to build the result screen.
        Activity video = Robolectric.buildActivity(Activity.class).setup().get();
        QuestionFeedbackActivity.startWithRedirect(video, missionId, "名词与形容词", unique, cache, true);
        QuestionFeedbackActivity page = Robolectric.buildActivity(QuestionFeedbackActivity.class,
                shadowOf(video).getNextStartedActivity()).setup().get();
        // Lets the screen's result request finish before the caller reads its views.
        TestServer.settle();
        return page;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void resultShowsStarsAndReviewThenTheMapShowsTheNewLevel() throws Exception {
        TestServer.signIn(app, "13800008301", "secret1");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = MissionMapTest.list(MissionMapTest.englishMap(main.get()));
        MissionAdapter adapter = (MissionAdapter) list.getAdapter();
        TestServer.waitFor(() -> adapter.getDataSize() > 0);
        // The position is read before the uploads, so it names the same card that is later checked
        // after returning home.
        int position = MissionMapTest.position(adapter, "名词与形容词");
        // Two attempts at mission 102: "first" answers B and "second" answers A and C. The result
        // for "second" is compared with the earlier one, so it shows 0 stars before, 3 now, and
        // the "better" badge.
        upload(102, "first", 3, "[\"B\"]");
        upload(102, "second", 3, "[\"A\",\"C\"]");

        // The cache carries mission 102, school 3254, class 1 and the card position. The result
        // screen stores it, and the final assertion finds it again under school 3254 and class 1.
        MissionCache cache = new MissionCache();
        cache.setMissionId(102);
        cache.setSubject(1);
        cache.setSchoolId(3254);
        cache.setClassId(1);
        cache.setPosition(position);
        cache.setMaxPosition(10);
        QuestionFeedbackActivity page = result(102, "second", cache);
        assertEquals(0f, ((RatingBar) page.findViewById(R.id.rating_last)).getRating(), 0f);
        assertEquals(View.VISIBLE, page.findViewById(R.id.rating_last).getVisibility());
        assertEquals(3f, ((RatingBar) page.findViewById(R.id.rating_current)).getRating(), 0f);
        assertEquals(app.getString(R.string.feedback_badge_better), text(page, R.id.label_feedback));
        // One logged question, answered right: 1 of 1 correct, which gives 100%.
        assertEquals("做了 1 道题，答对 1 道，正确率 100%", text(page, R.id.tv_correct_ratio));
        // The review pager and the question indicator both hold one entry per logged question.
        assertEquals(1, ((NestedViewPager) page.findViewById(R.id.pager_feedback)).getAdapter().getCount());
        assertEquals(1, ((RecyclerView) page.findViewById(R.id.recycler_indicator_question)).getAdapter().getItemCount());
        // The correct answer letters are separated by spaces, so A and C read "A C".
        assertTrue(text(page, R.id.tv_correct).startsWith("A C"));

        page.findViewById(R.id.btn_go_home).performClick();
        Intent home = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The home intent is delivered to the existing MainActivity through newIntent. The item at
        // the saved position therefore has to change in the same adapter, to level 3 and doing 1.
        main.newIntent(home);
        MissionBean mission = adapter.getItem(position);
        assertEquals(3, mission.getLevel());
        assertEquals(1, mission.getDoing());
        View card = MissionMapTest.row(list, position);
        assertEquals(3f, ((RatingBar) card.findViewById(R.id.ratingBar)).getRating(), 0f);
        assertEquals(View.GONE, card.findViewById(R.id.iv_work).getVisibility());
        assertEquals(cache.getMissionId(), AppPreferences.getMissionCache(app, 3254, 1, 0, 1).getMissionId());
    }

    @Test
    public void resultWithoutContentStillShowsTheStars() throws Exception {
        TestServer.signIn(app, "13800008302", "secret1");
        // 字母 A-H has no questions: its attempt has no question log and its result no content
        Missions.post(ApiUrls.URL_MISSION_DETAILS, "mission_id", 114);
        // No videoLog at all, so the result has no questions to review.
        Missions.post(ApiUrls.URL_MISSION_UPLOAD_LOG, "log", "{\"mission_id\":114,\"mission_unique\":\"u\",\"done_status\":1}");
        // A null cache is accepted here.
        QuestionFeedbackActivity page = result(114, "u", null);
        assertEquals(3f, ((RatingBar) page.findViewById(R.id.rating_current)).getRating(), 0f);
        // This is the only attempt at mission 114, so there is no earlier rating and rating_last
        // is hidden.
        assertEquals(View.GONE, page.findViewById(R.id.rating_last).getVisibility());
        assertEquals(0, ((NestedViewPager) page.findViewById(R.id.pager_feedback)).getAdapter().getCount());
    }
}
