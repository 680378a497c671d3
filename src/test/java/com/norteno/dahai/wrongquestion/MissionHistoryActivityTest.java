/*
 * Runs the mission history screen against the test server. It covers the total label and a first
 * page of ten cards with a footer for the rest, and a failed next page with its retry. It also
 * covers the empty view and its way back to the map, the subject-and-grade selection with a star
 * filter, and the access check that a card's tap passes through. Each test signs in a different
 * user and seeds that user's attempts with HistoryData.upload before open builds the screen.
 */
package com.norteno.dahai.wrongquestion;

import static com.norteno.dahai.wrongquestion.HistoryData.awaitCount;
import static com.norteno.dahai.wrongquestion.HistoryData.count;
import static com.norteno.dahai.wrongquestion.HistoryData.idle;
import static com.norteno.dahai.wrongquestion.HistoryData.inPopup;
import static com.norteno.dahai.wrongquestion.HistoryData.list;
import static com.norteno.dahai.wrongquestion.HistoryData.scrollToEndAndAwait;
import static com.norteno.dahai.wrongquestion.HistoryData.size;
import static com.norteno.dahai.wrongquestion.HistoryData.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.norteno.dahai.R;
import com.norteno.dahai.TestServer;
import com.norteno.dahai.activity.MainActivity;
import com.norteno.dahai.activity.VideoActivity;
import com.norteno.dahai.model.LogFilter;
import com.norteno.dahai.tools.AppPreferences;
import com.norteno.dahai.tools.ConstantHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MissionHistoryActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = HistoryData.freshApp();
    }

    private MissionHistoryActivity open() {
        MissionHistoryActivity activity = Robolectric.buildActivity(MissionHistoryActivity.class).setup().get();
        // The screen counts as ready when the count label has text or the empty view is shown; the
        // extra idle lets the list lay out its cards.
        HistoryData.await(() -> !count(activity).isEmpty() || activity.findViewById(R.id.status_layout).isShown());
        idle();
        return activity;
    }

    @Test
    public void historyShowsTotalAndCardsAndPagesWithTheFooter() throws Exception {
        TestServer.signIn(app, "13811000002", "secret1");
        TestServer.start().setMembership("13811000002", 1, 30); // 11 English missions: more than a trial opens
        for (int id = 101; id <= 111; id++) {
            // The day of the month is 10 + id - 100, so id 101 gives day 11 and id 111 gives day
            // 21; every attempt submits B for question 5.
            HistoryData.upload(id, "2024-05-" + (10 + id - 100) + " 10:00:00", 5, "B");
        }
        MissionHistoryActivity activity = open();
        assertEquals("共 11 关", count(activity));
        // Eleven missions but ten rows: the first page holds ten, and the eleventh comes with the
        // next page.
        assertEquals(10, size(activity));
        // The first card is mission 111, which has the latest begin time at day 21; it lists 0
        // wrong answers even though B was submitted for question 5.
        assertEquals(Arrays.asList("2024-05-21", "Unit 2 English around the world·写作", "常用句型", "错题 0 道"),
                texts(list(activity).getChildAt(0)));

        scrollToEndAndAwait(activity, 11);
    }

    @Test
    public void failedNextPageOffersRetry() throws Exception {
        TestServer.signIn(app, "13811000003", "secret1");
        TestServer.start().setMembership("13811000003", 1, 30); // 11 English missions: more than a trial opens
        for (int id = 101; id <= 111; id++) {
            // These attempts carry no answers, as only the paging matters here.
            HistoryData.upload(id, "2024-05-" + (10 + id - 100) + " 10:00:00");
        }
        MissionHistoryActivity activity = open();
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = network.getActiveNetworkInfo();
        // With no active network the next page request fails and the footer shows the retry text.
        shadowOf(network).setActiveNetworkInfo(null);
        RecyclerView list = list(activity);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        HistoryData.await(() -> texts(list).contains("加载失败，点击重试"));
        assertTrue(texts(list).toString(), texts(list).contains("加载失败，点击重试"));

        // The failure also raises the list's error cover, which lies over the footer: a user taps that.
        shadowOf(network).setActiveNetworkInfo(wifi);
        activity.findViewById(R.id.status_view).performClick();
        scrollToEndAndAwait(activity, 11);
        assertFalse(activity.findViewById(R.id.status_view).isShown());
    }

    @Test
    public void noHistoryShowsTheEmptyViewWhoseButtonReturnsToTheMap() {
        TestServer.signIn(app, "13811000004", "secret1");
        MissionHistoryActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.status_layout).getVisibility());
        assertEquals("还没有闯关记录", ((TextView) activity.findViewById(R.id.tv_status)).getText().toString());
        activity.findViewById(R.id.tv_work).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The empty view's button returns to MainActivity with EXTRA_NEED_MOVE_TO_LEARN set and
        // closes this screen.
        assertTrue(intent.getBooleanExtra(MainActivity.EXTRA_NEED_MOVE_TO_LEARN, false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void filtersNarrowTheListAndTheSubjectAndGradeAreKept() throws Exception {
        TestServer.signIn(app, "13811000005", "secret1");
        HistoryData.upload(107, "2024-05-01 10:00:00", 1, "A");   // English, 高一上, 3 stars
        HistoryData.upload(301, "2024-05-02 10:00:00", 21, "D");  // Math, 高一上, 3 stars
        HistoryData.upload(302, "2024-05-03 10:00:00", 22, "A");  // Math, 高一上, 0 stars
        HistoryData.upload(306, "2024-05-04 10:00:00", 24, "A");  // Math, junior term
        MissionHistoryActivity activity = open();
        assertEquals("共 4 关", count(activity));

        // Trace: of the 4 missions, 数学 with 高一上 keeps 301 and 302, giving 2; the 3-star filter
        // then keeps only 301, giving 1; reset drops the stars but keeps the subject and grade, so
        // the count goes back to 2.
        inPopup(activity, R.id.ll_select, "数学", "高一上", "确定");
        assertEquals("数学高一上", ((TextView) activity.findViewById(R.id.tv_select)).getText().toString());
        awaitCount(activity, "共 2 关");
        // The selection is stored under the mission log type; subject 3 is the same value the
        // access check passes as MissionSubjectExtra for mission 301.
        LogFilter saved = AppPreferences.getLogFilter(app, ConstantHelper.MissionLogEnum.LOG_TYPE_MISSION);
        assertEquals(3, saved.getSubject());
        assertEquals(1, saved.getClassId());

        inPopup(activity, R.id.ll_filter, " 3 星", "确定");
        // With a filter set, the label shows the filter instead of the total.
        awaitCount(activity, "筛选结果： 3 星");
        // The label and the list need not update together, so the row count is awaited on its own.
        HistoryData.await(() -> size(activity) == 1);
        assertEquals(1, size(activity));

        inPopup(activity, R.id.ll_filter, "重置", "确定");
        awaitCount(activity, "共 2 关");

        // A second screen built in the same run reads the saved selection back from
        // AppPreferences.
        MissionHistoryActivity again = open();
        assertEquals("数学高一上", ((TextView) again.findViewById(R.id.tv_select)).getText().toString());
        awaitCount(again, "共 2 关");
    }

    @Test
    public void tappingACardOpensTheMissionThroughTheAccessCheck() throws Exception {
        TestServer.signIn(app, "13811000006", "secret1");
        HistoryData.upload(301, "2024-05-02 10:00:00", 21, "D");
        MissionHistoryActivity activity = open();
        list(activity).getChildAt(0).performClick();
        // The card's tap starts VideoActivity only after the access check, hence the wait instead
        // of reading the intent at once.
        HistoryData.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(301, intent.getIntExtra("MissionIdExtra", 0));
        assertEquals(3, intent.getIntExtra("MissionSubjectExtra", 0));
    }

    @Test
    public void expiredMembershipAsksToRenewInsteadOfOpening() throws Exception {
        TestServer.signIn(app, "13811000007", "secret1");
        HistoryData.upload(301, "2024-05-02 10:00:00", 21, "D");
        // The membership is set after the upload and before open, so the attempt is stored but the
        // check at tap time sees an expired membership.
        TestServer.start().setMembership("13811000007", 3, 0);
        MissionHistoryActivity activity = open();
        list(activity).getChildAt(0).performClick();
        HistoryData.await(() -> activity.getSupportFragmentManager().findFragmentByTag("vipOverDialog") != null);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("vipOverDialog"));
        // Nothing is started while the renew dialog is up.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
