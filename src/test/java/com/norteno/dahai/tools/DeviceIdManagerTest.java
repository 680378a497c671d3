/*
 * Checks that DeviceIdManager gives a non-null id that stays the same across calls even when
 * neither of its two id files can be used. It breaks both files by creating directories at their
 * paths before the first call. The plain Application in @Config keeps the app's own Application
 * class out of the test.
 */
package com.norteno.dahai.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeviceIdManagerTest {

    @Test
    public void freshInstallGetsOneStableDeviceIdEvenWhenItsFilesCantBeWritten() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // A folder in place of each id file: neither can be written or read, as on storage the app may not write.
        for (String name : new String[]{"androidDeviceIdFile", "dcimDeviceIdFile"}) {
            // The field names are used as they stand, so renaming either field in DeviceIdManager
            // fails here with NoSuchFieldException.
            Field field = DeviceIdManager.class.getDeclaredField(name);
            field.setAccessible(true);
            new File((String) field.get(null)).mkdirs();
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String id = DeviceIdManager.getInstance().getDeviceId(activity);
        assertNotNull(id);
        assertEquals(id, DeviceIdManager.getInstance().getDeviceId(activity));
    }
}
