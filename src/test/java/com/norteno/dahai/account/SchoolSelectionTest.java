/*
 * Checks picking a school and a grade or term from MainActivity's learn header, finding a school
 * by search from PersonInfoActivity, and backing out of the school list. answer performs the
 * start-for-result round trip by hand. It waits for the caller to record a start, loads the target
 * activity class by name, runs the test's action there, waits for that screen to finish, and
 * delivers its result code and intent to the caller. Results then appear in the caller's text
 * views and, on the profile path, in the local user and the server's user info.
 */
package com.norteno.dahai.account;

import static com.norteno.dahai.account.Accounts.clickRow;
import static com.norteno.dahai.account.Accounts.freshApp;
import static com.norteno.dahai.account.Accounts.next;
import static com.norteno.dahai.account.Accounts.open;
import static com.norteno.dahai.account.Accounts.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.norteno.dahai.R;
import com.norteno.dahai.TestServer;
import com.norteno.dahai.activity.MainActivity;
import com.norteno.dahai.activity.SearchSchoolActivity;
import com.norteno.dahai.activity.SelectSchoolActivity;
import com.norteno.dahai.database.UserDbManager;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.mine.PersonInfoActivity;
import com.norteno.dahai.model.db.UserBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class SchoolSelectionTest {
    private Application app;

    @Before
    public void setUp() {
        app = freshApp(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Opens the screen the caller started for a result, lets the action run there, and hands the result back. */
    private static Activity answer(Activity caller, Consumer<Activity> action) throws Exception {
        // Peeking first leaves the recorded start in place until it exists; getNext then takes it.
        // Loading the class from the component name lets answer open any target without the test
        // naming it.
        TestServer.waitFor(() -> shadowOf(caller).peekNextStartedActivityForResult() != null);
        IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        @SuppressWarnings("unchecked")
        Class<Activity> type = (Class<Activity>) Class.forName(started.intent.getComponent().getClassName());
        Activity screen = open(type, started.intent);
        // The action must end the screen, by clicking a row or pressing back, or the following
        // wait has nothing to see.
        action.accept(screen);
        TestServer.waitFor(screen::isFinishing);
        shadowOf(caller).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Lets the caller process the delivered result before the test reads its views.
        TestServer.settle();
        return screen;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aSchoolPickedOrATermChosenComesBackToTheLearnHeader() throws Exception {
        TestServer.signIn(app, "13840000001", "secret1");
        MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class));
        main.findViewById(R.id.ll_school_layout).performClick();
        answer(main, screen -> {
            // The recommended list fills later, so the click is retried until clickRow reports it
            // found the row.
            TestServer.waitFor(() -> clickRow(screen.findViewById(R.id.recmmond_recyclerView), "朝阳高级中学"));
        });
        assertEquals("朝阳高级中学", text(main, R.id.tv_learn_school));

        main.findViewById(R.id.tv_learn_grade).performClick();
        answer(main, screen -> assertTrue(clickRow(screen.findViewById(R.id.recyclerview_grade), "高二上")));
        // The header shows the chosen term with a suffix: 高二上 becomes 高二上地图, and the view-all row
        // becomes 高中全部地图.
        assertEquals("高二上地图", text(main, R.id.tv_learn_grade));
        main.findViewById(R.id.tv_learn_grade).performClick();
        answer(main, screen -> assertTrue(clickRow(screen.findViewById(R.id.recyclerview_grade), "查看高中全部学习地图")));
        assertEquals("高中全部地图", text(main, R.id.tv_learn_grade));
    }

    @Test
    public void aSchoolFoundBySearchIsSavedForThePersonInfo() throws Exception {
        TestServer.signIn(app, "13840000002", "secret1");
        // Keeps the controller rather than just the activity, so newIntent can later deliver the
        // search screen's intent to this same instance.
        ActivityController<PersonInfoActivity> info = Robolectric.buildActivity(PersonInfoActivity.class,
                new Intent(app, PersonInfoActivity.class)).setup();
        info.get().findViewById(R.id.ll_school_layout).performClick();
        IntentForResult select = shadowOf(info.get()).getNextStartedActivityForResult();
        // The school row of the profile starts SelectSchoolActivity for a result, with
        // intent_key_select_school_type set to 770.
        assertEquals(770, select.intent.getIntExtra("intent_key_select_school_type", 0));
        SelectSchoolActivity selectSchool = open(SelectSchoolActivity.class, select.intent);
        selectSchool.findViewById(R.id.fl_search_layout).performClick();
        SearchSchoolActivity search = open(SearchSchoolActivity.class, next(selectSchool));
        ((EditText) search.findViewById(R.id.ed_search_school)).setText("浦东");
        TestServer.waitFor(() -> clickRow(search.findViewById(R.id.search_recyclerView), "浦东外国语学校"));
        // The search screen's next intent goes to the still-open info screen as a new intent, not
        // as an activity result.
        info.newIntent(next(search));
        TestServer.settle();

        assertEquals("浦东外国语学校", text(info.get(), R.id.tv_school));
        // Picking 浦东外国语学校 leaves grade 4 shown as 高一, with school 5 and grade 4 saved locally and,
        // a little later, on the server.
        assertEquals("高一", text(info.get(), R.id.tv_grade));
        UserBean user = UserDbManager.getInstance(app).getCurrentUser();
        assertEquals(5, user.getSchoolId());
        assertEquals(4, user.getGrade());
        TestServer.waitFor(() -> post(ApiUrls.URL_USER_INFO).getResult().getSchoolId() == 5);
        assertEquals("浦东外国语学校", post(ApiUrls.URL_USER_INFO).getResult().getSchoolName());
        assertEquals(4, post(ApiUrls.URL_USER_INFO).getResult().getGrade());
    }

    @Test
    public void backFromTheSchoolListLeavesTheCallersSchool() throws Exception {
        TestServer.signIn(app, "13840000003", "secret1");
        MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class));
        String school = text(main, R.id.tv_learn_school);
        main.findViewById(R.id.ll_school_layout).performClick();
        // Back on the school list finishes it with RESULT_CANCELED, and the header keeps the
        // school read before the click.
        Activity screen = answer(main, Activity::onBackPressed);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals(school, text(main, R.id.tv_learn_school));
    }
}
