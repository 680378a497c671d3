/*
 * Runs the wrong-question book against the test server. It checks the count of wrong answers, a
 * paged list whose cards mark the submitted and the correct option, and a tap on the mission label
 * that opens that mission. It also checks filters that offer only subject and time, and a detail
 * screen with the analysis and missions that pass through the access check. Cards show today's
 * date, so the expected dates are formatted at run time.
 */
package com.norteno.dahai.wrongquestion;

import static com.norteno.dahai.wrongquestion.HistoryData.awaitCount;
import static com.norteno.dahai.wrongquestion.HistoryData.inPopup;
import static com.norteno.dahai.wrongquestion.HistoryData.list;
import static com.norteno.dahai.wrongquestion.HistoryData.scrollToEndAndAwait;
import static com.norteno.dahai.wrongquestion.HistoryData.size;
import static com.norteno.dahai.wrongquestion.HistoryData.texts;
import static com.norteno.dahai.wrongquestion.HistoryData.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norteno.dahai.R;
import com.norteno.dahai.TestServer;
import com.norteno.dahai.activity.VideoActivity;
import com.norteno.dahai.tools.AppPreferences;
import com.norteno.dahai.tools.ConstantHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WrongQuestionActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = HistoryData.freshApp();
    }

    private WrongQuestionActivity open() {
        WrongQuestionActivity activity = Robolectric.buildActivity(WrongQuestionActivity.class).setup().get();
        // The screen counts as ready when at least one row is bound or the empty view is shown.
        HistoryData.await(() -> size(activity) > 0 || activity.findViewById(R.id.status_layout).isShown());
        return activity;
    }

    private static Intent awaitStarted(android.app.Activity activity) {
        HistoryData.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void wrongBookListsTheLastWrongAnswersPagedAndOpensTheirMission() throws Exception {
        TestServer.signIn(app, "13812000001", "secret1");
        // Eleven uploads carry twelve answers, mission 101 giving two; the label below counts all
        // twelve, and ten of them fill the first page.
        HistoryData.upload(101, "2024-05-01 10:00:00", 1, "B", 5, "A");
        HistoryData.upload(102, "2024-05-01 10:00:00", 3, "B");
        HistoryData.upload(104, "2024-05-01 10:00:00", 4, "B");
        HistoryData.upload(105, "2024-05-01 10:00:00", 2, "A");
        HistoryData.upload(201, "2024-05-01 10:00:00", 11, "A");
        HistoryData.upload(202, "2024-05-01 10:00:00", 12, "B");
        HistoryData.upload(204, "2024-05-01 10:00:00", 13, "B");
        HistoryData.upload(302, "2024-05-01 10:00:00", 22, "A");
        HistoryData.upload(304, "2024-05-01 10:00:00", 23, "B");
        HistoryData.upload(306, "2024-05-01 10:00:00", 24, "B");
        // Mission 301 goes last and has the later begin time, and its question 21 becomes the
        // first card.
        HistoryData.upload(301, "2024-05-02 10:00:00", 21, "A");
        WrongQuestionActivity activity = open();
        awaitCount(activity, "共 12 题");
        assertEquals(10, size(activity));
        View card = list(activity).getChildAt(0);
        assertEquals(Arrays.asList("【数学】集合 {1, 2, 3} 的子集个数是", "A", "3", "B", "6", "C", "7", "D", "8", "正确答案：", "D ",
                new SimpleDateFormat("yyyy-MM-dd").format(new Date()), "子集的个数"), texts(card));
        // The submitted A is drawn in the error color and the correct D in the normal content
        // color.
        assertEquals(app.getColor(R.color.colorErrorIndicator), ((TextView) withText(card, "A")).getCurrentTextColor());
        assertEquals(app.getColor(R.color.colorContentText), ((TextView) withText(card, "D")).getCurrentTextColor());

        card.findViewById(R.id.tv_mission).performClick();
        Intent intent = awaitStarted(activity);
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(301, intent.getIntExtra("MissionIdExtra", 0));
        assertEquals(1, intent.getIntExtra("EXTRA_DOING", 0));

        scrollToEndAndAwait(activity, 12);
    }

    @Test
    public void wrongBookFiltersBySubjectAndTimeOnly() throws Exception {
        TestServer.signIn(app, "13812000002", "secret1");
        HistoryData.upload(101, "2024-05-01 10:00:00", 1, "B");
        HistoryData.upload(301, "2024-05-02 10:00:00", 21, "A");
        WrongQuestionActivity activity = open();
        awaitCount(activity, "共 2 题");

        inPopup(activity, R.id.ll_select, "数学");
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertFalse(texts(popup.getContentView()).contains("年级"));
        // inPopup ran only the subject tap, so 确定 is pressed here, after the popup's sections have
        // been checked.
        withText(popup.getContentView(), "确定").performClick();
        awaitCount(activity, "共 1 题");
        assertEquals("数学", ((TextView) activity.findViewById(R.id.tv_select)).getText().toString());
        assertEquals(3, AppPreferences.getLogFilter(app, ConstantHelper.MissionLogEnum.LOG_TYPE_WRONG).getSubject());

        inPopup(activity, R.id.ll_filter, "半年以前");
        popup = shadowOf(app).getLatestPopupWindow();
        List<String> sections = texts(popup.getContentView());
        assertFalse(sections.contains("获得星星") || sections.contains("考察频率"));
        withText(popup.getContentView(), "确定").performClick();
        // The time filter leaves no rows, yet the empty view stays hidden: an empty filtered
        // result is not shown as an empty book.
        awaitCount(activity, "筛选结果：半年以前");
        HistoryData.await(() -> size(activity) == 0);
        assertEquals(0, size(activity));
        assertFalse(activity.findViewById(R.id.status_layout).isShown());
    }

    @Test
    public void detailShowsTheAnalysisDateAndMissionsThatOpenThroughTheAccessCheck() throws Exception {
        TestServer.signIn(app, "13812000003", "secret1");
        HistoryData.upload(301, "2024-05-02 10:00:00", 21, "A");
        WrongQuestionActivity activity = open();
        list(activity).getChildAt(0).performClick();
        // The row opens the detail with no wait, so that start happens directly on the click.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WrongQuestionDetialActivity.class.getName(), intent.getComponent().getClassName());

        WrongQuestionDetialActivity detail = Robolectric.buildActivity(WrongQuestionDetialActivity.class, intent).setup().get();
        List<String> shown = texts(detail.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("解析", "含 n 个元素的集合有 2n 个子集，23 = 8。",
                "子集的个数", "集合综合", new SimpleDateFormat("yyyy-MM-dd").format(new Date()))));
        withText(detail.findViewById(R.id.mission_layout), "集合综合").performClick();
        Intent video = awaitStarted(detail);
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        // The detail's 集合综合 entry opens mission 303, which was never uploaded here, through the
        // same access check as the history cards.
        assertEquals(303, video.getIntExtra("MissionIdExtra", 0));
        assertEquals(3, video.getIntExtra("MissionSubjectExtra", 0));

        WrongQuestionDetialActivity empty = Robolectric.buildActivity(WrongQuestionDetialActivity.class).setup().get();
        // Built without an intent extra, the detail screen finishes at once.
        assertTrue(empty.isFinishing());
    }
}
