/*
 * Checks DateUtils.formatDuration on a length past one hour.
 */
package com.norteno.dahai.tools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ToolsTest {

    /** The served videos are short, so no screen reaches the hours of the player's time format. */
    @Test
    public void playerTimeShowsHoursPastAnHour() {
        // 3723000 ms is 3723 s, that is 1 h, 2 min and 3 s, each part padded to two digits.
        assertEquals("01:02:03", DateUtils.formatDuration(3723000));
    }
}
