/*
 * Robolectric tests of the English mission map on the Learn tab, run against the stub server that
 * TestServer starts. Each test signs in and may seed finished attempts through Missions.post. It
 * then builds MainActivity and reads the paging list of the English MapFragment. The static
 * helpers englishMap, list, position and row are also used by the search and feedback tests, so
 * they find views by id and missions by name rather than by fixed index. Every assertion that
 * depends on a reply first waits through TestServer.waitFor or settle, because the adapter fills
 * only after the server's reply is handled.
 */
package com.norteno.dahai.mission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.norteno.dahai.R;
import com.norteno.dahai.TestServer;
import com.norteno.dahai.activity.MainActivity;
import com.norteno.dahai.fragment.MapFragment;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.model.MissionBean;
import com.norteno.dahai.tools.AppPreferences;
import com.norteno.dahai.ui.widget.MissionAdapter;
import com.norteno.dahai.ui.widget.MissionRecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import in.srain.cube.views.ptr.PtrFrameLayout;

@RunWith(RobolectricTestRunner.class)
public class MissionMapTest {
    /**
     * Set again in setUp for every test; it is passed to sign-in, preferences and the network
     * helper.
     */
    private Application app;

    @Before
    public void setUp() {
        // The server must be running before setUp or the test issues any request.
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        // Runs before MainActivity is built in every test, so the activity always reads the
        // incremented first-launch count.
        AppPreferences.incrementFirstLaunchCount(app);
    }

    /** The English page of the Learn tab (default school: term 高一上). */
    static View englishMap(MainActivity main) {
        // Every fragment of the activity is scanned, and the "type" argument 0 selects the English
        // page. The instanceof check comes first, so only MapFragments need arguments; a
        // MapFragment without them would make getArguments return null and the loop throw.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MapFragment && fragment.getArguments().getInt("type") == 0) {
                // Returns the map container rather than the RecyclerView itself; list() looks one
                // level deeper, inside it.
                return fragment.getView().findViewById(R.id.recycleview_map);
            }
        }
        // Failing here fails the test rather than handing null to the callers.
        throw new AssertionError("no English map");
    }

    /**
     * Works on any container holding the paging list, so the search screen's results list is read
     * the same way.
     */
    static RecyclerView list(View map) {
        return (RecyclerView) map.findViewById(R.id.paging_recycler_view);
    }

    /**
     * Scans only the data items (getDataSize leaves out the footer) and returns the first one
     * whose name matches, or -1 when none does. Passing that -1 on to row then fails the test.
     */
    static int position(MissionAdapter adapter, String name) {
        for (int i = 0; i < adapter.getDataSize(); i++) {
            if (name.equals(adapter.getItem(i).getName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scrolling first makes the row get bound, and settle lets the layout run. A position that is
     * still not laid out gives a null holder, and the call then throws.
     */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        TestServer.settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String footerText(MissionAdapter adapter) {
        // Depends on the footer layout: its second child is the status text.
        return ((TextView) ((ViewGroup) adapter.getFooterView()).getChildAt(1)).getText().toString();
    }

    /**
     * Answers come in pairs of question id and answer letter. For example ("1","A","5","B") gives
     * {"question_id":1,"submit_answer":["A"]},{"question_id":5,"submit_answer":["B"]}. An odd
     * count throws ArrayIndexOutOfBoundsException.
     */
    private static void upload(int missionId, String unique, String... answers) throws Exception {
        StringBuilder log = new StringBuilder();
        for (int i = 0; i < answers.length; i += 2) {
            // A comma is written only before entries after the first, so the result is a valid
            // JSON array body.
            log.append(log.length() == 0 ? "" : ",").append("{\"question_id\":").append(answers[i])
                    .append(",\"submit_answer\":[\"").append(answers[i + 1]).append("\"]}");
        }
        // The details request goes first, then the log, which is marked done_status 1.
        Missions.post(ApiUrls.URL_MISSION_DETAILS, "mission_id", missionId);
        Missions.post(ApiUrls.URL_MISSION_UPLOAD_LOG, "log", "{\"mission_id\":" + missionId + ",\"mission_unique\":\"" + unique
                + "\",\"done_status\":1,\"videoLog\":{\"question_log\":[" + log + "]}}");
    }

    @Test
    public void mapShowsCardsPagesOnAndReloadsOnPull() throws Exception {
        TestServer.signIn(app, "13800008001", "secret1");
        // The attempt is seeded before the activity exists, so the first page already shows
        // mission 101 as finished.
        upload(101, "m1", "1", "A", "5", "B");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View map = englishMap(main);
        RecyclerView list = list(map);
        MissionAdapter adapter = (MissionAdapter) list.getAdapter();
        TestServer.waitFor(() -> adapter.getDataSize() > 0);

        // first page: ten missions under their class headers
        assertEquals("Unit 1 Friendship", adapter.getItem(0).getClassOneName());
        // The list is flat, with header rows between the cards: uiType 1 marks a class-one header
        // and 2 a class-two header. Ten missions plus six headers give the data size of 16.
        assertEquals(1, adapter.getItem(0).getUiType());
        assertEquals("核心词汇", adapter.getItem(1).getClassTwoName());
        assertEquals(2, adapter.getItem(1).getUiType());
        assertEquals(16, adapter.getDataSize());
        // The finished card has 3 stars and shows the rate and location icons, but not the work
        // icon.
        View done = row(list, position(adapter, "close 与 closely"));
        assertEquals(3f, ((RatingBar) done.findViewById(R.id.ratingBar)).getRating(), 0f);
        assertEquals(View.VISIBLE, done.findViewById(R.id.iv_rate).getVisibility());
        assertEquals(View.GONE, done.findViewById(R.id.iv_work).getVisibility());
        assertEquals(View.VISIBLE, done.findViewById(R.id.iv_mission_location).getVisibility());
        assertEquals(MissionAdapter.ENGLISH_ICONS[0],
                shadowOf(((ImageView) done.findViewById(R.id.iv_fore)).getDrawable()).getCreatedFromResId());
        // The card without an attempt shows the opposite: no stars, the work icon and no location
        // icon.
        View open = row(list, position(adapter, "名词与形容词"));
        assertEquals(0f, ((RatingBar) open.findViewById(R.id.ratingBar)).getRating(), 0f);
        assertEquals(View.GONE, open.findViewById(R.id.iv_rate).getVisibility());
        assertEquals(View.VISIBLE, open.findViewById(R.id.iv_work).getVisibility());
        assertEquals(View.GONE, open.findViewById(R.id.iv_mission_location).getVisibility());

        // reaching the footer loads the page after max_id, announced as rows inserted before the footer
        final int[] inserted = new int[2];
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted[0] = positionStart;
                inserted[1] = itemCount;
            }
        });
        // getItemCount counts the footer and getDataSize does not, so this scrolls to the footer,
        // which starts the next-page load.
        row(list, adapter.getItemCount() - 1);
        TestServer.waitFor(() -> adapter.getDataSize() == 18);
        // The two new rows go in at 16, right after the first page's 16 data rows and ahead of the
        // footer, which brings the size to 18.
        assertEquals(16, inserted[0]);
        assertEquals(2, inserted[1]);
        assertEquals("常用句型", ((TextView) row(list, 16).findViewById(R.id.btn_mission_name)).getText().toString());
        assertEquals("范文赏析", ((TextView) row(list, 17).findViewById(R.id.btn_mission_name)).getText().toString());
        assertEquals("没有更多了", footerText(adapter));

        // pull to refresh reloads the first page with the server's news
        upload(102, "m2", "3", "A");
        ((MissionRecyclerView) map).onRefreshBegin((PtrFrameLayout) map.findViewById(R.id.recycler_view_ptr_view));
        // Waits on both conditions: the size returns to 16, so the reload replaces the pages
        // rather than adding to them, and the second mission now shows doing 1.
        TestServer.waitFor(() -> adapter.getDataSize() == 16 && adapter.getItem(position(adapter, "名词与形容词")).getDoing() == 1);
        MissionBean second = adapter.getItem(position(adapter, "名词与形容词"));
        // The last flag moves to the newest attempt: 1 on mission 102 and 0 on mission 101.
        assertEquals(1, second.getLast());
        assertEquals(0, adapter.getItem(position(adapter, "close 与 closely")).getLast());
    }

    @Test
    public void failedPagesShowRetry() throws Exception {
        TestServer.signIn(app, "13800008002", "secret1");
        // With no network before the activity is built, the first load fails and the status view
        // shows the loading error.
        Missions.network(app, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View map = englishMap(main);
        MissionAdapter adapter = (MissionAdapter) list(map).getAdapter();
        TextView status = (TextView) map.findViewById(R.id.status_text_view);
        assertEquals(app.getString(R.string.data_loading_error), status.getText().toString());

        Missions.network(app, ConnectivityManager.TYPE_WIFI);
        // Once Wi-Fi is back, tapping the status view retries the first page and hides the view
        // after it loads.
        map.findViewById(R.id.status_view).performClick();
        TestServer.waitFor(() -> adapter.getDataSize() == 16);
        assertEquals(View.GONE, map.findViewById(R.id.status_view).getVisibility());

        // Going offline before the scroll makes the next-page load fail, so the footer turns into
        // a retry button. Tapping it once Wi-Fi is back loads the remaining two rows.
        Missions.network(app, null);
        row(list(map), adapter.getItemCount() - 1);
        assertEquals("加载失败，点击重试", footerText(adapter));
        Missions.network(app, ConnectivityManager.TYPE_WIFI);
        adapter.getFooterView().performClick();
        TestServer.waitFor(() -> adapter.getDataSize() == 18);
        assertTrue(footerText(adapter).contains("没有更多"));
    }
}
