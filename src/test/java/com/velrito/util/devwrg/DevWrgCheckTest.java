/*
 * Runs the device warning check end to end under Robolectric, once from the main menu and once
 * from the boot broadcast, and runs the scheduled job by hand through run() each time. Each test
 * first fills the application's current settings through settings() and only then starts the
 * activity or receiver. Afterwards it reads the warnings the job found from that same settings
 * object. The menu test checks the saved settings file and the remove item; the boot test checks
 * the notification, the camera the notification's tap leads to, and that clearing the warnings
 * removes their map markers.
 */
package com.velrito.util.devwrg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.velrito.DevWrgReceiver;
import com.velrito.MyApplication;
import com.velrito.R;
import com.velrito.struct.DevWrgInfo;
import com.velrito.struct.MyDevice;
import com.velrito.struct.MyMapPosition;
import com.velrito.struct.UserSettings;
import com.velrito.ui.activity.MainActivity;
import com.velrito.ui.fragment.MyMapFragment;
import com.velrito.util.XMLHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.List;

/**
 * The device warning check (user request and periodic monitor) against the stand-in server, whose
 * data file has speed warnings (type 3) on 356938035643809 in the last day and none on
 * 356938035643810.
 */
@RunWith(RobolectricTestRunner.class)
public class DevWrgCheckTest {
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    /**
     * Jobs the app schedules are read back from this scheduler by id (131 for the menu request,
     * 130 for the periodic check) and handed to run().
     */
    private final JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

    // demo's settings (the truck with its device password) with the monitor on (period 1 h, never
    // checked, so the window is one day)
    private UserSettings settings() {
        app.getGlobal().setHasSettingsFlag(true);
        // The tests later read the job's warnings from the object returned here.
        UserSettings s = app.getGlobal().getCurSettings();
        s.setLogin("demo");
        s.setPassword("demo-pass");
        s.getDeviceList().add(new MyDevice("356938035643809", "", "", 0));
        s.getDeviceList().add(new MyDevice("356938035643810", "truck&pass", "", 0));
        s.getDeviceList().find("356938035643810").protectDevice = true;
        s.setFlag(116, true);
        s.setWrgCheckPeriod(3600000L);
        // Only bit 3 is set in the filter mask, matching type 3, the only type the menu test
        // accepts.
        s.setWrgCheckFilters(1 << 3);
        return s;
    }

    // runs the scheduled job as the system would and waits for it to finish
    private void run(JobInfo job) throws InterruptedException {
        DevWrgCheckJobService service = Robolectric.setupService(DevWrgCheckJobService.class);
        // The parameters carry only the job's id and extras; every other argument is null, zero or
        // false.
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null));
        // Polls every 100 ms, up to 600 times (about 60 s), for the job to be marked finished,
        // then idles the main looper so anything posted back to it runs before the final check.
        for (int i = 0; i < 600 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // If the job is still unfinished after the 600 polls, the test fails here.
        assertTrue(shadowOf(service).getIsJobFinished());
    }

    @Test
    public void menuRequestRunsOneCheckThatShowsAndSavesWarnings() throws Exception {
        UserSettings s = settings();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_req_devwrg);

        // The menu item starts no service directly; the work arrives only as pending job 131,
        // which would be null, and make run() fail, if it had not been scheduled.
        assertNull(shadowOf(app).getNextStartedService());
        run(jobs.getPendingJob(131));

        List<DevWrgInfo> found = s.getDevWarnings().copyActual();
        assertFalse(found.isEmpty());
        for (DevWrgInfo w : found) {
            assertEquals("356938035643809", w.imei);
            assertEquals(3, w.type);
        }
        // Once warnings exist, the menu's remove item is shown.
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_rem_devwrg).isVisible());
        File file = new File(app.getExternalFilesDir(null), "settings.ini");
        // The warnings are also written to settings.ini under the external files directory, and
        // reloading that file through XMLHelper must give the same count.
        UserSettings saved = XMLHelper.loadSettings(new FileInputStream(file)).getCurSettings();
        assertEquals(found.size(), saved.getDevWarnings().copyActual().size());
    }

    @Test
    public void periodicJobFromBootPostsNotification() throws Exception {
        UserSettings s = settings();
        s.setMapPosition(new MyMapPosition(new LatLng(0, 0), 15f));
        new DevWrgReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        JobInfo job = jobs.getPendingJob(130);
        // The boot broadcast alone schedules periodic job 130, repeating every 3,600,000 ms as set
        // by setWrgCheckPeriod.
        assertEquals(3600000L, job.getIntervalMillis());

        run(job);

        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        // The saved intent behind the notification is checked for its target and NOTIFY_CMD extra
        // and then used as is to start the activity below.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(12800, tap.getIntExtra("NOTIFY_CMD", 0));

        // the tap opens the main screen with the camera on the warnings, away from the saved place
        List<DevWrgInfo> found = s.getDevWarnings().copyActual();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, tap).setup();
        MyMapFragment map = (MyMapFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        // One second of fake time on the main looper lets the map apply the camera move before its
        // visible region is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        LatLngBounds shown = map.getProjection().getVisibleRegion().latLngBounds;
        for (DevWrgInfo w : found) assertTrue(shown.contains(w.pos));

        // clearing them leaves no warning marker on the map
        shadowOf(main.get()).clickMenuItem(R.id.action_rem_devwrg);
        // The markers are read by reflection through the fields mMap, mElements and mMarkers, and
        // matched to warnings by position, since no other link between a marker and a DevWrgInfo
        // is used here.
        Object elements = ReflectionHelpers.getField(ReflectionHelpers.getField(map, "mMap"), "mElements");
        for (Marker m : ReflectionHelpers.<List<Marker>>getField(elements, "mMarkers")) {
            for (DevWrgInfo w : found) assertNotEquals(w.pos, m.getPosition());
        }
        // Ends the activity's lifecycle so it does not outlive the test.
        main.pause().stop().destroy();
    }
}
