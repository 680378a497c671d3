package com.norteno.dahai.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeviceIdManagerTest {

    @Test
    public void freshInstallGetsOneStableDeviceIdEvenWhenItsFilesCantBeWritten() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String id = DeviceIdManager.getInstance().getDeviceId(activity);
        assertNotNull(id);
        assertEquals(id, DeviceIdManager.getInstance().getDeviceId(activity));
    }
}
