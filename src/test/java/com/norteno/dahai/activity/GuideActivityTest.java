/*
 * Checks that the guide shows three pages with three indicator dots, and that the enabled dot
 * follows the current page. It also checks that both login controls open LoginActivity and finish
 * the guide. The test starts the test server first and needs no signed-in account.
 */
package com.norteno.dahai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.norteno.dahai.R;
import com.norteno.dahai.TestServer;
import com.norteno.dahai.account.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    @Test
    public void threePagesWithDotsAndBothLoginButtonsOpenLogin() {
        TestServer.start();
        // A new guide is built for each control, because the click finishes the one it was made
        // on.
        for (int id : new int[]{R.id.btn_login, R.id.tv_login}) {
            GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
            ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_viewpager);
            ViewGroup dots = (ViewGroup) guide.findViewById(R.id.indicator_layout);
            assertEquals(3, pager.getAdapter().getCount());
            assertEquals(3, dots.getChildCount());
            assertTrue(dots.getChildAt(0).isEnabled());
            // Moving to the last page disables the first dot and enables the third.
            pager.setCurrentItem(2);
            assertFalse(dots.getChildAt(0).isEnabled());
            assertTrue(dots.getChildAt(2).isEnabled());

            guide.findViewById(id).performClick();
            assertEquals(LoginActivity.class.getName(),
                    shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
            assertTrue(guide.isFinishing());
        }
    }
}
