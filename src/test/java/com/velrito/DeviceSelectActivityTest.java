/*
 * Both tests start DeviceSelectActivity, take the GetDeviceService intent it started and run the
 * service by hand, because Robolectric only records started services. The first waits for the
 * download, taps every listed device, leaves the screen, and checks the result and the saved list
 * after the app's state is reloaded. The second starts the service again while its worker waits,
 * and checks that this second start neither stops the service nor hides the progress.
 */
package com.velrito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.velrito.struct.MyDeviceList;
import com.velrito.struct.MyGlobal;
import com.velrito.ui.activity.DeviceSelectActivity;
import com.velrito.util.GetDeviceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Device selection against the stand-in server: the demo account has three devices, one of them
 * blacklisted; the user taps all three and gets the two others. The fresh account has none yet,
 * so the download waits 10 s between its tries.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSelectActivityTest {

    @Test
    public void chosenDevicesBecomeTheUsersList() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        MyGlobal global = app.getGlobal();
        global.getCurSettings().setLogin("demo");
        global.getCurSettings().setPassword("demo-pass");

        DeviceSelectActivity activity = Robolectric.buildActivity(DeviceSelectActivity.class).setup().get();
        Robolectric.buildService(GetDeviceService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        View progress = activity.findViewById(R.id.dev_sel_progress);
        // The progress view hides once the download has ended.
        UsersActivityTest.waitFor(() -> progress.getVisibility() == View.GONE);

        ListView list = activity.findViewById(R.id.dev_sel_list);
        assertEquals(3, list.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            list.performItemClick(null, i, i);
        }
        // Leaving the screen is what returns the result and applies the choice.
        activity.onBackPressed();

        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("KEY_DEVICE_CHANGES", false));
        assertEquals(2, global.getCurSettings().getDeviceList().size());
        // Reloading proves the two devices were saved, not only held in memory.
        app.clearGlobal();
        MyDeviceList saved = app.getGlobal().getCurSettings().getDeviceList();
        assertEquals(2, saved.size());
        assertNotNull(saved.find("356938035643809"));
        assertNotNull(saved.find("356938035643810"));
        // The third tapped device is not kept.
        assertNull(saved.find("356938035643811"));
    }

    @Test
    public void newStartWhileTheDownloadWaitsKeepsItRunning() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        app.getGlobal().getCurSettings().setLogin("fresh");
        app.getGlobal().getCurSettings().setPassword("fresh-pass");
        DeviceSelectActivity activity = Robolectric.buildActivity(DeviceSelectActivity.class).setup().get();
        ServiceController<GetDeviceService> service = Robolectric.buildService(GetDeviceService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // the first answer, without devices, has come: the worker waits before its next try
        Thread.sleep(2000);
        // Start id 2, while the worker still waits.
        service.startCommand(0, 2);
        // About one second of main-looper idling, so anything the second start posts has run
        // before the checks.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(View.VISIBLE, activity.findViewById(R.id.dev_sel_progress).getVisibility());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // The test ends the service itself, since it never stopped.
        service.destroy();
    }
}
