/*
 * Runs MainActivity in Robolectric against the demo account. startWithDemo writes settings.ini,
 * clears memory and launches, so each test starts as a real launch from file would. The helpers do
 * three jobs: wait on the main looper with an advancing clock, tap map markers through the map's
 * projection, and drive the settings screen MainActivity starts. The tests cover the first start,
 * markers and the hidden device, refresh toasts, fitting the camera, the settings flag and speed
 * limit, and saving on confirmed exit.
 */
package com.velrito.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.velrito.MyApplication;
import com.velrito.R;
import com.velrito.struct.MyDevice;
import com.velrito.struct.MyDeviceList;
import com.velrito.struct.MyMapPosition;
import com.velrito.struct.UserSettings;
import com.velrito.ui.fragment.MyMapFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The main screen's jobs run from MainActivity against the stand-in server, with the demo account
 * (devices 356938035643809, 356938035643810 with its device password and the blacklisted
 * 356938035643811) in settings.ini.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * These are short names for the three demo IMEIs used throughout the assertions.
     */
    private static final String VAN = "356938035643809", TRUCK = "356938035643810", CAR = "356938035643811";
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    /**
     * Set only by tests that build the screen; it stays null otherwise, which tearDown checks.
     */
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        // The lifecycle is run down only for a built activity not already destroyed, so it is
        // never ended twice.
        if (main != null && !main.get().isDestroyed()) main.pause().stop().destroy();
    }

    /** settings.ini with the demo account, its devices and the camera on them, then the launcher. */
    private MainActivity startWithDemo(LatLng camera, float zoom) {
        UserSettings user = app.getGlobal().getCurSettings();
        user.setLogin("demo");
        user.setPassword("demo-pass");
        for (String imei : new String[]{VAN, TRUCK, CAR}) user.getDeviceList().add(new MyDevice(imei, "", "", 0));
        user.getDeviceList().find(TRUCK).protectDevice = true;
        user.getDeviceList().find(TRUCK).psw = "truck&pass";
        // Each test chooses where the camera starts, which the fit-to-devices test relies on.
        user.setMapPosition(new MyMapPosition(camera, zoom));
        app.getGlobal().setHasSettingsFlag(true);
        // The settings are written to settings.ini, then memory is cleared, so MainActivity loads
        // them from the file.
        app.saveSettings();
        app.clearGlobal();
        // setup runs create, start and resume before the activity is returned.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    private MyDeviceList devices() {
        return app.getGlobal().getCurSettings().getDeviceList();
    }

    private boolean hasMarkers() {
        // Only the two shown devices are checked; CAR is hidden and has no marker to wait for.
        return devices().find(VAN).taildata.markerPoint != null && devices().find(TRUCK).taildata.markerPoint != null;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // There are up to 300 rounds, about 15 s. Each round sleeps 50 ms of real time and
        // advances the looper clock by 50 ms, so delayed posts also run.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    private static MyMapFragment map(MainActivity activity) {
        return (MyMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapFragment);
    }

    /** A tap on the map view where the device's marker should be. */
    private static void tapDevice(MainActivity activity, MyDevice device) {
        // The marker's LatLng is converted to pixels in the map view; markerPoint must already be
        // set.
        Point p = map(activity).getProjection().toScreenLocation(device.taildata.markerPoint.pos);
        // Touches go to the inner map fragment's view, a child of MyMapFragment.
        View view = map(activity).getChildFragmentManager().findFragmentById(R.id.map).getView();
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart form a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest screen of this app the activity started (other intents, e.g. permission requests, skipped). */
    private static Intent startedScreen(MainActivity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        while (started != null && started.getComponent() == null) started = shadowOf(activity).getNextStartedActivity();
        return started;
    }

    /** The settings screen the main screen started, opened as the system would. */
    private static SettingsDialogActivity openStartedSettings(MainActivity activity) {
        Intent started = startedScreen(activity);
        // The test fails here if the started screen is not the settings screen.
        assertEquals(SettingsDialogActivity.class.getName(), started.getComponent().getClassName());
        // The screen is built with the started intent so it receives the same extras.
        return Robolectric.buildActivity(SettingsDialogActivity.class, started).setup().get();
    }

    private static PreferenceFragmentCompat preferences(SettingsDialogActivity settings) {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_fragment);
    }

    /** Scrolls the settings list to the preference with this key and clicks its row. */
    private static void clickPreference(SettingsDialogActivity settings, int key) {
        Preference preference = preferences(settings).findPreference(settings.getString(key));
        // The row is scrolled into view first; an off-screen row has no view holder, and
        // findViewHolderForAdapterPosition would return null.
        preferences(settings).scrollToPreference(preference);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = preferences(settings).getListView();
        // The preference list's adapter maps a preference to its row position.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(preference);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the speed limit into its dialog and presses OK. */
    private static void enterSpeedLimit(SettingsDialogActivity settings, String text) {
        clickPreference(settings, R.string.settings_item_maxspeed);
        // The preference dialog is an AppCompat AlertDialog, unlike the framework dialogs used
        // elsewhere, and its field is android.R.id.edit.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstStartOpensTheSettingsScreen() {
        // No settings.ini is written, so the first start must open settings.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        openStartedSettings(main.get());
    }

    @Test
    public void liveMapShowsTheUsersDevicesAndHidesTheBlacklistedOne() throws Exception {
        MainActivity activity = startWithDemo(new LatLng(55.8, 37.75), 9f);
        // With saved settings, no screen of the app is started.
        assertNull(startedScreen(activity));
        // The test waits for both markers and for CAR to be marked hidden.
        waitFor(() -> hasMarkers() && devices().find(CAR).isHided);

        // A toast names the hidden device.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.black_dev_hided_format, devices().find(CAR).usingName)));
        for (String imei : new String[]{VAN, TRUCK}) {
            // Tapping each shown marker is expected to toast that tracking is on for it.
            tapDevice(activity, devices().find(imei));
            assertEquals(activity.getString(R.string.tracking_on, devices().find(imei).usingName), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void refreshAllEndsWithTheAllUpdatedToast() throws Exception {
        MainActivity activity = startWithDemo(new LatLng(55.8, 37.75), 9f);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // The start toast appears at once; the completion toast comes only after the refresh
        // finishes.
        assertEquals(activity.getString(R.string.refresh_all_devices), ShadowToast.getTextOfLatestToast());
        waitFor(() -> activity.getString(R.string.update_all_devices_completed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void showAllDevicesFitsTheCameraToThem() throws Exception {
        // The camera starts at 0,0 at zoom 15, far from the devices, so the fit has to move it.
        MainActivity activity = startWithDemo(new LatLng(0, 0), 15f);
        waitFor(this::hasMarkers);
        shadowOf(activity).clickMenuItem(R.id.action_show_all_devs);

        // The visible region is read after the menu action.
        LatLngBounds shown = map(activity).getProjection().getVisibleRegion().latLngBounds;
        assertTrue(shown.contains(devices().find(VAN).taildata.markerPoint.pos));
        assertTrue(shown.contains(devices().find(TRUCK).taildata.markerPoint.pos));
    }

    @Test
    public void settingsChangeLandsInUserSettingsAndSettingsIni() {
        MainActivity activity = startWithDemo(new LatLng(55.8, 37.75), 9f);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        SettingsDialogActivity settings = openStartedSettings(activity);
        // Flag 115 starts off; clicking the device-title row turns it on at once.
        assertFalse(app.getGlobal().getCurSettings().getFlag(115));

        clickPreference(settings, R.string.settings_item_devtitle);
        assertTrue(app.getGlobal().getCurSettings().getFlag(115));
        settings.onBackPressed();

        assertTrue(settings.isFinishing());
        // The reload shows that the flag was written to file when the settings screen closed.
        app.clearGlobal();
        assertTrue(app.getGlobal().getCurSettings().getFlag(115));
    }

    @Test
    public void speedLimitThatIsNotANumberIsNotUsed() {
        // This runs without the demo, so settings open as on a first start.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        SettingsDialogActivity settings = openStartedSettings(main.get());
        enterSpeedLimit(settings, "90");
        // The text "90" is stored as 90.
        assertEquals(90, app.getGlobal().getCurSettings().getMaxSpeed());

        enterSpeedLimit(settings, "fast");
        // Text that is not a number leaves the limit at 0, and the summary shows not_used.
        assertEquals(0, app.getGlobal().getCurSettings().getMaxSpeed());
        assertEquals(settings.getString(R.string.not_used),
                preferences(settings).findPreference(settings.getString(R.string.settings_item_maxspeed)).getSummary());
    }

    @Test
    public void exitAfterConfirmSavesTheSettings() {
        MainActivity activity = startWithDemo(new LatLng(55.8, 37.75), 9f);
        File ini = new File(app.getExternalFilesDir(null), "settings.ini");
        // The file is deleted first, so its existence afterwards shows that the confirmed exit
        // wrote it.
        assertTrue(ini.delete());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The close confirmation is found by its fragment tag.
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("MainActivity.CLOSE_DLG");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertTrue(ini.exists());
        assertEquals("demo", app.getGlobal().getCurSettings().getLogin());
        // All three devices remain in the list, including the hidden CAR.
        assertEquals(3, app.getGlobal().getCurSettings().getDeviceList().size());
    }
}
