/*
 * Robolectric tests of SearchActivity and the screens it opens. A keyword is typed and submitted
 * with the keyboard's search action, and the matching classes appear as rows in layout_class while
 * the matching missions appear in a paging list. Tapping a class opens
 * SearchMissionByClassActivity with the class ids, and tapping a mission there opens
 * VideoActivity. The second test covers the empty view and the persistent keyword history kept by
 * SearchHistory: at most ten entries, newest first, with no duplicates.
 */
package com.norteno.dahai.mission;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norteno.dahai.R;
import com.norteno.dahai.TestServer;
import com.norteno.dahai.activity.SearchActivity;
import com.norteno.dahai.activity.SearchMissionByClassActivity;
import com.norteno.dahai.activity.VideoActivity;
import com.norteno.dahai.model.SchoolBean;
import com.norteno.dahai.tools.AppPreferences;
import com.norteno.dahai.tools.SearchHistory;
import com.norteno.dahai.ui.widget.MissionAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private Application app;

    @Before
    public void setUp() {
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        // Every test starts with the same saved school, id 3254, which is also the school id used
        // in the other mission tests.
        AppPreferences.saveSchoolBean(app, new SchoolBean(3254, "大海一中", 4, 1, 0));
    }

    private static void search(SearchActivity screen, String keyword) {
        EditText field = (EditText) screen.findViewById(R.id.ed_search_mission);
        field.setText(keyword);
        // The IME_ACTION_SEARCH editor action submits the search the way the keyboard does, and
        // settle waits for the results.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestServer.settle();
    }

    private static String name(View card) {
        return ((TextView) card.findViewById(R.id.btn_mission_name)).getText().toString();
    }

    @Test
    public void searchShowsClassesAndMissionsAndOpensThem() {
        TestServer.signIn(app, "13800008401", "secret1");
        SearchActivity screen = Robolectric.buildActivity(SearchActivity.class).setup().get();
        search(screen, "词汇");

        LinearLayout classes = (LinearLayout) screen.findViewById(R.id.layout_class);
        // Only one class matches the keyword here.
        assertEquals(1, classes.getChildCount());
        assertEquals("核心词汇", ((TextView) classes.getChildAt(0).findViewById(R.id.tv_mission_class)).getText().toString());
        RecyclerView results = (RecyclerView) screen.findViewById(R.id.recycler_search).findViewById(R.id.paging_recycler_view);
        // The card checked is at row 1, not row 0.
        View card = MissionMapTest.row(results, 1);
        assertEquals("情绪类词汇", name(card));
        assertEquals(MissionAdapter.ENGLISH_ICONS[0],
                shadowOf(((ImageView) card.findViewById(R.id.iv_fore)).getDrawable()).getCreatedFromResId());

        classes.getChildAt(0).performClick();
        Intent byClass = shadowOf(screen).getNextStartedActivity();
        assertEquals(SearchMissionByClassActivity.class.getName(), byClass.getComponent().getClassName());
        // The class row passes its category id (111) and parent id (11) on to the next screen.
        assertEquals(111, byClass.getIntExtra("CatIdExtra", 0));
        assertEquals(11, byClass.getIntExtra("ParentIdExtra", 0));
        SearchMissionByClassActivity classScreen = Robolectric.buildActivity(SearchMissionByClassActivity.class, byClass).setup().get();
        TestServer.settle();
        RecyclerView missions = (RecyclerView) classScreen.findViewById(R.id.paging_recycler_view);
        // One matching mission plus one more row: getItemCount counts a row beyond the data, as
        // the footer is counted on the map.
        assertEquals(1 + 1, missions.getAdapter().getItemCount());
        assertEquals("情绪类词汇", name(MissionMapTest.row(missions, 0)));

        MissionMapTest.row(missions, 0).performClick();
        // Settle lets the work started by the click finish before the started intent is read.
        TestServer.settle();
        Intent video = shadowOf(classScreen).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(103, video.getIntExtra("MissionIdExtra", 0));
    }

    @Test
    public void recentKeywordsAreKeptAndNothingFoundShowsTheEmptyView() {
        TestServer.signIn(app, "13800008402", "secret1");
        SearchActivity screen = Robolectric.buildActivity(SearchActivity.class).setup().get();
        search(screen, "语法");
        // The second keyword matches nothing, so the status view shows the empty-result text.
        search(screen, "没有这个关卡");
        assertEquals("抱歉，暂时还没找到你想要找的课程，换个词试试吧～",
                ((TextView) screen.findViewById(R.id.status_text_view)).getText().toString());

        // A new SearchActivity shows the history the first one saved, so keywords outlive the
        // screen.
        SearchActivity again = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ListView history = (ListView) again.findViewById(R.id.list_history);
        assertEquals(View.VISIBLE, history.getVisibility());
        // Position 0 is the newest keyword.
        View newest = history.getAdapter().getView(0, null, history);
        assertEquals("没有这个关卡", ((TextView) newest.findViewById(R.id.tv_history)).getText().toString());
        // Position 1 is the older keyword. Tapping it fills the field, runs the search and hides
        // the history.
        history.performItemClick(null, 1, 0);
        TestServer.settle();
        assertEquals("语法", ((EditText) again.findViewById(R.id.ed_search_mission)).getText().toString());
        assertEquals(View.GONE, history.getVisibility());

        SearchHistory keywords = SearchHistory.getInstance(app);
        // Worked example of the rules. After 词1…词11 the list keeps only the ten newest, 词11 down
        // to 词2, and 词1 and the two earlier keywords drop out. Adding 词5 again moves it to the
        // front instead of repeating it.
        for (int i = 1; i <= 11; i++) {
            keywords.addHistory("词" + i);
        }
        keywords.addHistory("词5");
        assertEquals(Arrays.asList("词5", "词11", "词10", "词9", "词8", "词7", "词6", "词4", "词3", "词2"), keywords.getHistory());
        keywords.clearHistory();
        assertEquals(0, keywords.getHistory().size());
    }
}
