/*
 * Checks that a cold start of MainActivity hides a device that the server reports as blacklisted
 * and leaves the other device shown.
 */
package com.velrito.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velrito.MyApplication;
import com.velrito.struct.MyDevice;
import com.velrito.struct.MyDeviceList;
import com.velrito.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The device status read again at a cold start (UpdateDevStatThread): on the stand-in server
 * 356938035643811 is blacklisted (blackDate past) and 356938035643809 is not.
 */
@RunWith(RobolectricTestRunner.class)
public class BlacklistAtStartTest {
    @Test
    public void blacklistedDeviceIsHiddenAfterColdStart() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        app.getGlobal().setHasSettingsFlag(true);
        app.getGlobal().getCurSettings().setLogin("demo");
        app.getGlobal().getCurSettings().setPassword("demo-pass");
        MyDeviceList devices = app.getGlobal().getCurSettings().getDeviceList();
        devices.add(new MyDevice("356938035643809", "", "", 0));
        devices.add(new MyDevice("356938035643811", "", "", 0));

        // Only setup runs here; the status is read in the background. The loop polls up to 100
        // times at 100 ms, about 10 s, idling the main looper each time, and stops early once the
        // device ending 811 is hidden.
        Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 100 && !devices.find("356938035643811").isHided; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(devices.find("356938035643811").isHided);
        // The other device stays visible, so hiding is decided per device.
        assertFalse(devices.find("356938035643809").isHided);
    }
}
