/*
 * Tests the screen where a newly registered user picks a school through a staged region picker and
 * then a grade, against the local server. Each test signs in a new account, builds the activity
 * through a controller kept for recreation, and settles the looper. The helpers find the picker
 * dialogs by fragment tag and read the picker's tabs from its child fragments in the order they
 * were added. They pick rows by the text each adapter row renders, waiting for rows that arrive
 * over HTTP.
 */
package com.norteno.dahai.account;

import static com.norteno.dahai.account.Accounts.freshApp;
import static com.norteno.dahai.account.Accounts.next;
import static com.norteno.dahai.account.Accounts.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norteno.dahai.R;
import com.norteno.dahai.TestServer;
import com.norteno.dahai.account.choiceschool.ChoiceSchoolAndGradeActivity;
import com.norteno.dahai.activity.MainActivity;
import com.norteno.dahai.database.UserDbManager;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.model.db.UserBean;
import com.norteno.dahai.tools.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ChoiceSchoolAndGradeTest {
    private Application app;
    private ActivityController<ChoiceSchoolAndGradeActivity> controller;
    private ChoiceSchoolAndGradeActivity activity;

    @Before
    public void setUp() {
        // Only resets the server and the local store; signing in is left to start, so each test
        // picks its own number.
        app = freshApp();
    }

    private void start(String mobile) {
        // Signs in before the activity is built, so the screen starts with a stored user.
        TestServer.signIn(app, mobile, "secret1");
        controller = Robolectric.buildActivity(ChoiceSchoolAndGradeActivity.class,
                new Intent(app, ChoiceSchoolAndGradeActivity.class)).setup();
        activity = controller.get();
        TestServer.settle();
    }

    private DialogFragment dialog(String tag) {
        TestServer.settle();
        // Returns null when no fragment carries the tag; the settle first lets a dialog that was
        // just shown be committed to the fragment manager.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The list of the school picker's tab (0 province, 1 city, 2 county, 3 school), once it holds rows. */
    private ListView tab(DialogFragment picker, int position) {
        // Relies on the child fragments being listed in tab order; asking for a tab that has not
        // been added yet throws IndexOutOfBoundsException.
        Fragment page = picker.getChildFragmentManager().getFragments().get(position);
        final ListView list = (ListView) page.getView();
        // If no rows arrive within 10 s, the empty list is still returned, and indexOf then fails
        // with its AssertionError.
        TestServer.waitFor(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    private static void pick(ListView list, String name) {
        int i = indexOf(list, name);
        // The row position also serves as the item id, and no row view is passed.
        list.performItemClick(null, i, i);
        TestServer.settle();
    }

    private static int indexOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(nameAt(list, i))) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static String nameAt(ListView list, int i) {
        // A fresh row is built with no convertView, so rows scrolled off screen can still be read.
        View row = list.getAdapter().getView(i, null, list);
        TextView name = (TextView) row.findViewById(R.id.tv_name);
        // Rows without tv_name, such as headers, read as null and never match a name.
        return name == null ? null : name.getText().toString();
    }

    private ListView gradeList() {
        activity.findViewById(R.id.tv_choice_grade).performClick();
        // After the click, the grade dialog is found by its tag.
        final ListView list = (ListView) dialog("grade").getView().findViewById(R.id.grade_listview);
        TestServer.waitFor(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    private void chooseSchool(String... path) {
        activity.findViewById(R.id.tv_choice_school).performClick();
        DialogFragment picker = dialog("school");
        // Level i is picked in tab i, so a shorter path stops at that level; the region test
        // passes only province and city.
        for (int level = 0; level < path.length; level++) {
            pick(tab(picker, level), path[level]);
        }
    }

    @Test
    public void choosingSchoolAndGradeSavesThemAndOpensMain() {
        start("13830000001");
        chooseSchool("北京市", "北京市", "海淀区", "北京市第一中学");
        assertEquals("北京市第一中学", ((TextView) activity.findViewById(R.id.tv_choice_school)).getText().toString());
        pick(gradeList(), "高一");
        assertEquals("高一", ((TextView) activity.findViewById(R.id.tv_choice_grade)).getText().toString());
        assertTrue(activity.findViewById(R.id.btn_bottom).isEnabled());
        activity.findViewById(R.id.btn_bottom).performClick();
        assertEquals(MainActivity.class.getName(), next(activity).getComponent().getClassName());

        UserBean user = UserDbManager.getInstance(app).getCurrentUser();
        // Locally, these two picks give school id 1 and grade 4, and the saved school bean holds
        // the school's name.
        assertEquals(1, user.getSchoolId());
        assertEquals(4, user.getGrade());
        assertEquals("北京市第一中学", AppPreferences.getSchoolBean(app).getName());
        // The server's copy changes asynchronously, so user info is polled until both fields
        // match; each nested post runs its own wait inside this one.
        TestServer.waitFor(() -> {
            UserBean onServer = post(ApiUrls.URL_USER_INFO).getResult();
            return onServer.getSchoolId() == 1 && onServer.getGrade() == 4;
        });
        UserBean onServer = post(ApiUrls.URL_USER_INFO).getResult();
        assertEquals("北京市第一中学", onServer.getSchoolName());
        assertEquals("高一", onServer.getGradeName());
    }

    @Test
    public void skipGoesOnToMain() {
        start("13830000002");
        activity.findViewById(R.id.tv_right_title).performClick();
        assertEquals(MainActivity.class.getName(), next(activity).getComponent().getClassName());
    }

    @Test
    public void changingAnEarlierRegionEmptiesTheNextTabAtOnce() {
        start("13830000003");
        chooseSchool("北京市", "北京市");
        DialogFragment picker = dialog("school");
        // the three tabs share the tab bar's width equally
        ViewGroup tabBar = (ViewGroup) picker.getView().findViewById(R.id.choice_tablayout_layout);
        // The tab bar's first child is taken to be the strip that holds the tab views.
        ViewGroup tabs = (ViewGroup) tabBar.getChildAt(0);
        for (int i = 0; i < 3; i++) {
            // Each tab must be within one pixel of a third of the bar: a 900-pixel bar allows
            // widths from 299 to 301.
            assertEquals(tabBar.getWidth() / 3.0, tabs.getChildAt(i).getWidth(), 1);
        }
        ListView provinces = tab(picker, 0);
        ListView cities = tab(picker, 1);
        int shanghai = indexOf(provinces, "上海市");
        // Clicking a different province must clear the city tab before the new cities arrive.
        provinces.performItemClick(null, shanghai, shanghai);
        // a layout of the city tab before the cities of the new province arrive, here one that changes its height
        cities.layout(cities.getLeft(), cities.getTop(), cities.getRight(), cities.getBottom() - 1);
        // Succeeds only once the first city row belongs to the new province; a leftover row from
        // the old one would keep it waiting.
        TestServer.waitFor(() -> cities.getAdapter().getCount() > 0 && "上海市".equals(nameAt(cities, 0)));
        assertEquals("上海市", nameAt(cities, 0));
    }

    @Test
    public void theSchoolPickerGoesOnAfterARotation() {
        start("13830000006");
        activity.findViewById(R.id.tv_choice_school).performClick();
        dialog("school");
        // recreate destroys the old instance, so the field must point to the new one, and the
        // dialog is looked up again by its tag.
        activity = controller.recreate().get();
        DialogFragment picker = dialog("school");
        for (String name : new String[] {"北京市", "北京市", "海淀区", "北京市第一中学"}) {
            // Each pick adds the next tab, so picking in the last child fragment every time
            // follows the picker as it grows.
            pick(tab(picker, picker.getChildFragmentManager().getFragments().size() - 1), name);
        }
        assertEquals("北京市第一中学", ((TextView) activity.findViewById(R.id.tv_choice_school)).getText().toString());
    }

    @Test
    public void theGradeListScrollsPastItsHeaders() {
        start("13830000004");
        chooseSchool("北京市", "北京市", "海淀区", "北京市第一中学");
        ListView grades = gradeList();
        // Eight adapter entries, counting the headers together with the grade rows.
        assertEquals(8, grades.getAdapter().getCount());
        for (int i = 0; i < 8; i++) {
            // Eight scrolls of 60 pixels each, with 20 ms of looper time after each so the list
            // can process it.
            grades.scrollListBy(60);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // pick works by adapter position, so the row can be chosen after scrolling whether or not
        // it is on screen.
        pick(grades, "高三");
        assertEquals("高三", ((TextView) activity.findViewById(R.id.tv_choice_grade)).getText().toString());
    }
}
