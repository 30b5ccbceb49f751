/*
 * Runs the main screen against the demo account and drives its drawer list, search, my-position
 * button and state panel. start writes settings.ini, reloads it, launches MainActivity and waits
 * until the map is ready. By then the two shown devices have markers and the third is hidden. The
 * tests then act through views, menus and shadowed system services and read the results from the
 * shared device list and the map fragment.
 */
package com.velrito.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.LatLng;
import com.velrito.MyApplication;
import com.velrito.R;
import com.velrito.adapters.DevCurStateAdapter;
import com.velrito.struct.MyDate;
import com.velrito.struct.MyDevice;
import com.velrito.struct.MyDeviceList;
import com.velrito.struct.SensorStruct;
import com.velrito.struct.UserSettings;
import com.velrito.ui.fragment.MyMapFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Main screen jobs against the stand-in server with the demo account's three devices (J6 drawer,
 * J7 search, J9 my position, J10 state panel). 356938035643810 is protected (its password is
 * set); 356938035643811 is blacklisted, so the app hides it and moves it to the end of its list.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenDrawerTest {
    /**
     * Tests refer to the devices by index, so this order matters.
     */
    private static final String[] IMEIS = {"356938035643809", "356938035643810", "356938035643811"};
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private MainActivity activity;
    /**
     * This is the list the app loaded from file, filled in start.
     */
    private MyDeviceList devices;

    @After
    public void tearDown() {
        // A built activity is always taken down, since no test here finishes it itself.
        if (main != null) main.pause().stop().destroy();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // There are up to 300 rounds, about 15 s, each sleeping 50 ms and then idling the main
        // looper without advancing its clock.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Writes settings.ini with the demo account and its devices, starts the main screen and waits for the markers. */
    private void start() throws InterruptedException {
        UserSettings user = app.getGlobal().getCurSettings();
        user.setLogin("demo");
        user.setPassword("demo-pass");
        for (String imei : IMEIS) user.getDeviceList().add(new MyDevice(imei, "", "", 0));
        user.getDeviceList().find(IMEIS[1]).protectDevice = true;
        user.getDeviceList().find(IMEIS[1]).psw = "truck&pass";
        app.getGlobal().setHasSettingsFlag(true);
        app.saveSettings();
        // Memory is cleared so the main screen loads the written file.
        app.clearGlobal();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
        // The list is read after launch so it is the list the app loaded.
        devices = app.getGlobal().getCurSettings().getDeviceList();
        // The test waits until the map fragment reports a map, both shown devices have markers and
        // the blacklisted one is hidden.
        waitFor(() -> devices.find(IMEIS[2]).isHided && devices.find(IMEIS[0]).taildata.markerPoint != null
                && devices.find(IMEIS[1]).taildata.markerPoint != null && map().hasMap());
    }

    private MyMapFragment map() {
        return (MyMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapFragment);
    }

    private String rowText(ListView list, int row) {
        // A fresh row view is built from the adapter instead of reading a laid-out child.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.DrawerListItemText)).getText().toString();
    }

    @Test
    public void drawerSelectsFollowsAndSorts() throws Exception {
        start();
        ListView list = activity.findViewById(R.id.deviceListView);
        // Only two rows are listed because the hidden device is left out.
        assertEquals(2, list.getAdapter().getCount());
        // by name the hidden "Car E001KX" comes first in the app's list, before both shown rows
        activity.findViewById(R.id.AlfaSortButton).performClick();
        assertEquals("Truck K777OO", rowText(list, 0));
        assertEquals("Van A123BC", rowText(list, 1));
        // A gone NoDataText on the first row shows that its data has arrived.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.NoDataText).getVisibility());

        // a long click makes the truck current without following it
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(IMEIS[1], devices.getCurrentDevice().imei);
        // Flag 113, which following sets, stays off.
        assertFalse(app.getGlobal().getCurSettings().getFlag(113));

        // Position 1 is the van; a normal click selects it and turns on following.
        list.performItemClick(null, 1, 1);
        MyDevice van = devices.getCurrentDevice();
        assertEquals(IMEIS[0], van.imei);
        assertTrue(app.getGlobal().getCurSettings().getFlag(113));
        // the camera follows the van (it moves a few hundred metres at most meanwhile)
        assertEquals(van.taildata.markerPoint.pos.latitude, map().getCameraPosition().pos.latitude, 0.01);
        assertEquals(van.taildata.markerPoint.pos.longitude, map().getCameraPosition().pos.longitude, 0.01);

        // seen from the camera, the van is nearest
        activity.findViewById(R.id.DistSortButton).performClick();
        assertEquals("Van A123BC", rowText(list, 0));
        assertEquals("Truck K777OO", rowText(list, 1));
    }

    @Test
    public void searchByNumberSelectsDeviceAndUnknownNumberNone() throws Exception {
        start();
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();
        // Searching by plate number with submit set to true selects that device.
        search.setQuery(devices.find(IMEIS[1]).number, true);
        assertEquals(IMEIS[1], devices.getCurrentDevice().imei);

        search.setQuery("X999XX", true);
        // An unknown number shows dev_not_found_format with the query.
        assertEquals(activity.getString(R.string.dev_not_found_format, "X999XX"), ShadowToast.getTextOfLatestToast());
        // The current device is unchanged by the failed search.
        assertEquals(IMEIS[1], devices.getCurrentDevice().imei);
    }

    @Test
    public void myPositionStartsAfterGrantAtPromptAndButtonCentresOnIt() throws Exception {
        start();
        activity.findViewById(R.id.MyLocationButton).performClick();
        // Before any position is known, the button only toasts undef_cur_loc and asks for the
        // permission checked next.
        assertEquals(activity.getString(R.string.undef_cur_loc), ShadowToast.getTextOfLatestToast());

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // The permission is granted in the shadow first, so the app's own check passes when the
        // result arrives.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric does not answer permission requests, so the result is delivered by hand.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.8);
        here.setLongitude(37.6);
        // A GPS fix is fed through the shadowed LocationManager.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(map().hasMyPosition());

        activity.findViewById(R.id.MyLocationButton).performClick();
        // The second press centres the camera on the fix at zoom 15.
        assertEquals(new LatLng(55.8, 37.6), map().getCameraPosition().pos);
        assertEquals(15f, map().getCameraPosition().zoom, 0f);
    }

    @Test
    public void myPositionStartsWhenLocationIsTurnedOnAtThePrompt() throws Exception {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The permission is granted but GPS is off at start, so the app asks to turn location on
        // through an intent sender.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        // The prompt's request code lets the test answer that same prompt.
        int prompt = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // OK is sent after GPS was switched on, as if the user had accepted.
        activity.onActivityResult(prompt, Activity.RESULT_OK, null);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.8);
        here.setLongitude(37.6);
        shadowOf(manager).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(map().hasMyPosition());
    }

    @Test
    public void statePanelShowsCurrentDeviceAndFirstSensorsAge() throws Exception {
        start();
        shadowOf(activity).clickMenuItem(R.id.action_panel);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.TrackPanel).getVisibility());
        ViewPager pager = activity.findViewById(R.id.ViewPagerId);
        ListView state = null;
        // The state list is whichever pager child is a ListView.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof ListView) state = (ListView) pager.getChildAt(i);
        }
        // This copy is effectively final so the lambda can use it.
        ListView rows = state;
        // six fixed rows, then 809's two sensors (fuel level first)
        waitFor(() -> rows.getAdapter().getCount() == 6 + 2);
        // Row 0 shows the current device's name and row 1 its IMEI.
        assertEquals(devices.getCurrentDevice().usingName, stateValue(state, 0));
        assertEquals(IMEIS[0], stateValue(state, 1));
        // the fuel reading is made ten minutes old
        List<SensorStruct> shown = ((DevCurStateAdapter) state.getAdapter()).getData();
        // The first sensor is replaced by a copy with the same name, value and type but a time
        // 600000 ms in the past.
        shown.set(0, new SensorStruct(shown.get(0).name, shown.get(0).value, shown.get(0).type, System.currentTimeMillis() - 600_000));
        // Row 6 is the first sensor row after the six fixed ones.
        shadowOf(state).performItemClick(6);
        // The click toasts the sensor's age, formatted here from 600000 ms.
        assertEquals(activity.getString(R.string.sensor_time_format, MyDate.formatTimeCountShort(600_000, activity)),
                ShadowToast.getTextOfLatestToast());
    }

    private static String stateValue(ListView state, int row) {
        // Reads value_text from a freshly built row view.
        return ((TextView) state.getAdapter().getView(row, null, state).findViewById(R.id.value_text)).getText().toString();
    }
}
