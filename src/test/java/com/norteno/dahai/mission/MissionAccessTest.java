/*
 * Checks the access rules the app applies before opening a mission video, against the shared test
 * server. Setup bumps the launch count and stores school 3254. Each test signs in a registered
 * user or a visitor, opens missions through detail requests, and calls SearchActivity.loadMission.
 * It presses a button in the dialog shown under a given tag and reads which screen and mission id
 * were started. The card test goes through the main map instead and checks the extras the video
 * intent carries.
 */
package com.norteno.dahai.mission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;

import com.google.gson.Gson;
import com.norteno.dahai.R;
import com.norteno.dahai.TestServer;
import com.norteno.dahai.activity.MainActivity;
import com.norteno.dahai.activity.OpenMembershipActivity;
import com.norteno.dahai.activity.SearchActivity;
import com.norteno.dahai.activity.VideoActivity;
import com.norteno.dahai.database.UserDbManager;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.model.MissionBean;
import com.norteno.dahai.model.MissionCache;
import com.norteno.dahai.model.SchoolBean;
import com.norteno.dahai.model.db.UserBean;
import com.norteno.dahai.tools.AppPreferences;
import com.norteno.dahai.ui.widget.MissionAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MissionAccessTest {
    private Application app;

    @Before
    public void setUp() {
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        AppPreferences.incrementFirstLaunchCount(app);
        // School 3254 is saved up front because the video intent's mission cache must carry its
        // id.
        AppPreferences.saveSchoolBean(app, new SchoolBean(3254, "大海一中", 4, 1, 0));
    }

    private static void openDetails(int... missionIds) throws Exception {
        for (int id : missionIds) {
            // Each details request counts as the user opening that mission, which the visit limits
            // below depend on.
            Missions.post(ApiUrls.URL_MISSION_DETAILS, "mission_id", id);
        }
    }

    private static MissionBean mission(int id) {
        MissionBean mission = new MissionBean();
        mission.setId(id);
        // Subject 1 is set so the access check judges the mission against that subject.
        mission.setSubject(1);
        return mission;
    }

    /** The dialog the access check showed under this tag; its button (positive or cancel) is pressed. */
    private static void press(SearchActivity screen, String tag, int button) {
        // Settles first so the check's dialog exists; a different tag than the one shown gives
        // null and the click throws.
        TestServer.settle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        dialog.getDialog().findViewById(button).performClick();
    }

    private static String opened(SearchActivity screen) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        // Encodes the result as class#missionId, using 0 when the intent has no mission extra and
        // null when nothing was started.
        return next == null ? null : next.getComponent().getClassName() + "#" + next.getIntExtra("MissionIdExtra", 0);
    }

    @Test
    public void tappingACardChecksAccessAndOpensTheVideo() {
        TestServer.signIn(app, "13800008201", "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = MissionMapTest.list(MissionMapTest.englishMap(main));
        MissionAdapter adapter = (MissionAdapter) list.getAdapter();
        // The map loads asynchronously, so the card position is looked up only after the adapter
        // has data.
        TestServer.waitFor(() -> adapter.getDataSize() > 0);
        int position = MissionMapTest.position(adapter, "名词与形容词");
        MissionMapTest.row(list, position).findViewById(R.id.tl_mission_layout).performClick();
        TestServer.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);

        ShadowActivity.IntentForResult video = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(VideoActivity.class.getName(), video.intent.getComponent().getClassName());
        assertEquals(VideoActivity.REQUEST_CODE_VIDEO, video.requestCode);
        MissionCache cache = video.intent.getParcelableExtra("mission_cache");
        // The card named "名词与形容词" holds mission 102, and its list position and the stored school
        // must travel in the cache.
        assertEquals(102, cache.getMissionId());
        assertEquals(position, cache.getPosition());
        assertEquals(3254, cache.getSchoolId());
        assertEquals(2, video.intent.getIntExtra("EXTRA_RATE", 0));
    }

    @Test
    public void visitorsAreAskedToLogInAndStoppedAfterFiveMissions() throws Exception {
        // Logs in with an empty mobile and password plus a device id, which makes a visitor, and
        // parses the result into the stored user.
        UserBean visitor = new Gson().fromJson(Missions.post(ApiUrls.URL_LOGIN, "mobile", "", "password", "",
                "device", "visitor-8202").getJSONObject("result").toString(), UserBean.class);
        UserDbManager.getInstance(app).saveUser(visitor);
        SearchActivity screen = Robolectric.buildActivity(SearchActivity.class).setup().get();

        screen.loadMission(mission(101));
        // Cancelling the login prompt still lets a visitor watch the first mission.
        press(screen, "visiorDialog", R.id.btn_cancel);
        assertEquals(VideoActivity.class.getName() + "#101", opened(screen));

        // After five opened missions a sixth shows the "fiveDialog" prompt, and cancelling it
        // starts nothing.
        openDetails(101, 102, 103, 104, 105);
        screen.loadMission(mission(106));
        press(screen, "fiveDialog", R.id.btn_cancel);
        assertNull(opened(screen));
    }

    @Test
    public void registeredUsersPastTheTrialAndExpiredMembersAreOfferedMembership() throws Exception {
        TestServer.signIn(app, "13800008203", "secret1");
        SearchActivity screen = Robolectric.buildActivity(SearchActivity.class).setup().get();
        openDetails(101, 102, 103, 104, 105, 106, 107);
        screen.loadMission(mission(108));
        // After seven opened missions the eighth shows "eightDialog", but cancelling it still
        // opens mission 108.
        press(screen, "eightDialog", R.id.btn_cancel);
        assertEquals(VideoActivity.class.getName() + "#108", opened(screen));

        openDetails(108, 109, 110);
        screen.loadMission(mission(111));
        // After ten opened missions the trial is over; the positive button opens
        // OpenMembershipActivity with no mission id, hence "#0".
        press(screen, "trialOverDialog", R.id.btn_positive);
        assertEquals(OpenMembershipActivity.class.getName() + "#0", opened(screen));

        // Expired membership shows "vipOverDialog" and cancelling opens nothing; an active one
        // opens mission 111 with no dialog.
        TestServer.start().setMembership("13800008203", 1, 0);
        screen.loadMission(mission(111));
        press(screen, "vipOverDialog", R.id.btn_cancel);
        assertNull(opened(screen));
        TestServer.start().setMembership("13800008203", 1, 30);
        screen.loadMission(mission(111));
        TestServer.settle();
        assertEquals(VideoActivity.class.getName() + "#111", opened(screen));
    }

    @Test
    public void attemptsAreRecordedOnlyForMissionsTheUserOpened() throws Exception {
        TestServer.signIn(app, "13800008204", "secret1");
        String log = "{\"mission_id\":102,\"mission_unique\":\"u1\",\"done_status\":1}";
        // Before mission 102 is opened, both the log upload and the result request answer status
        // 0.
        assertEquals(0, Missions.post(ApiUrls.URL_MISSION_UPLOAD_LOG, "log", log).getInt("status"));
        assertEquals(0, Missions.post(ApiUrls.URL_MISSION_RESULT, "mission_id", 102, "mission_unique", "u1").getInt("status"));
        openDetails(102);
        // After mission 102 is opened, the same log upload answers status 1.
        assertEquals(1, Missions.post(ApiUrls.URL_MISSION_UPLOAD_LOG, "log", log).getInt("status"));
    }
}
