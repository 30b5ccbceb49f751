/*
 * Drives whole track scenarios on the main screen under Robolectric, with shared static helpers
 * that TrackReportTest also calls. start writes settings for one device and its three check points
 * and opens MainActivity, askTrack and pickDate fill the period dialog, and runTrack builds the
 * TrackService that the screen asked for and waits until its status clears. Callers must keep that
 * order (start, ask, run, then wait for drawing), because each step reads what the one before it
 * queued. The tests read results through reflection on private fields of the map fragment and the
 * activity, so renaming those fields breaks these tests at run time rather than at compile time.
 */
package com.velrito.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.android.gms.maps.model.LatLng;
import com.velrito.MyApplication;
import com.velrito.R;
import com.velrito.struct.CheckPointInfo;
import com.velrito.struct.MainTrackInfo;
import com.velrito.struct.MyDevice;
import com.velrito.struct.MyPoint;
import com.velrito.struct.TrackVisualStruct;
import com.velrito.struct.UserSettings;
import com.velrito.ui.fragment.MyMapFragment;
import com.velrito.util.TrackAddressTask;
import com.velrito.util.TrackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Tracks on the main screen against the stand-in server (J11 track for a period and for today,
 * J13 its addresses, J12 working with it, J18 ruler). Device 356938035643809 of the data file
 * drives to the depot the day before and stays there overnight, speeds at 102 km/h on one leg and
 * visits the three check points of tag 12.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackTest {
    /**
     * The device identifier that every scenario registers and asks tracks for.
     */
    static final String IMEI = "356938035643809";
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    /** Writes settings.ini with the account and device 809 (check points of tag 12, only the first named) and starts the main screen. */
    static MainActivity start(MyApplication app, boolean rest) {
        // The settings are edited on the application's current global object. rest chooses the
        // second login and password and sets flag 121 to true; otherwise the first pair is used
        // and the flag is cleared.
        UserSettings s = app.getGlobal().getCurSettings();
        s.setLogin(rest ? "rest" : "demo");
        s.setPassword(rest ? "rest-pass" : "demo-pass");
        s.setFlag(121, rest);
        // Every screen started here has the ruler extra function turned on, and the ruler test
        // clicks the polygon menu items straight after start.
        s.addExtraFunction("EXTRA_FUNC_RULER");
        MyDevice d = new MyDevice(IMEI, "", "A123BC", 0);
        d.account_id = "acc-809";
        // This tag must match the key "12" under which the check point list is stored below.
        d.checkPointTag = "12";
        s.getDeviceList().add(d);
        List<CheckPointInfo> checks = new ArrayList<>();
        // Each pair is a latitude and a longitude. Only the first point gets a name, so the list
        // shows the other two as the check point label plus their 1-based position.
        for (double[] c : new double[][]{{55.75, 37.61}, {55.75, 37.93}, {55.60, 38.20}}) {
            CheckPointInfo info = new CheckPointInfo();
            info.coords = new LatLng(c[0], c[1]);
            checks.add(info);
        }
        checks.get(0).name = "Depot";
        s.setCheckPoints("12", checks);
        // saveSettings runs before clearGlobal, so the edits above are already on file when the
        // global state is cleared.
        app.saveSettings();
        app.clearGlobal();
        // setup runs create, start and resume and makes the activity visible, so its options menu
        // exists for clickMenuItem.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Polls up to 300 times with a 100 ms sleep, about 30 s in all. After each sleep it idles the
     * main looper so that results posted from worker threads reach the UI. A condition that is
     * already true returns without sleeping, and the final assert fails the test if the condition
     * is still false.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static Dialog latest() {
        // Dialogs shown by posted work only appear once the queued tasks have run. The call
        // returns null if no dialog has been shown.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a dialog's positive button; the press reaches its listener through the main looper. */
    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the date daysBack days ago for the period's begin (index 0) or end (1) in the date dialog. */
    private static void pickDate(Dialog period, int index, int daysBack) {
        // Any index other than 0 opens the end date button.
        period.findViewById(index == 0 ? R.id.data1changebutton : R.id.data2changebutton).performClick();
        DatePickerDialog picker = (DatePickerDialog) latest();
        // Today's time of day moved back daysBack days; for example 7 gives the same date one week
        // ago, and only its year, month and day reach the picker.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysBack);
        // Calendar.MONTH is zero-based, which is what updateDate expects, so no adjustment is
        // needed.
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        ok(picker);
    }

    /** Menu "Get track", begin date moved back in the period dialog, OK; returns the dialog. */
    static AlertDialog askTrack(MainActivity a, int beginDaysBack) {
        shadowOf(a).clickMenuItem(R.id.action_add_track);
        // The period dialog is kept in a local variable because the date picker opened by pickDate
        // becomes the latest dialog.
        AlertDialog period = (AlertDialog) latest();
        pickDate(period, 0, beginDaysBack);
        return period;
    }

    /** Runs the track service the main screen started, as the system would, until the screen has its answer. */
    static void runTrack(MyApplication app) throws InterruptedException {
        // Robolectric records startService calls without running them, so the intent is taken from
        // the queue and the service is built by hand with flags 0 and startId 1.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(TrackService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(TrackService.class, intent).create().startCommand(0, 1);
        // A cleared status entry for TrackService.ID is taken as the sign that the screen has its
        // answer.
        waitFor(() -> app.getServiceStatus(TrackService.ID) == null);
    }

    /** A week's track (the whole data file so far) drawn on the map. */
    static MainActivity weekTrack(MyApplication app, boolean rest) throws InterruptedException {
        MainActivity a = start(app, rest);
        // The begin date is seven days back and the end date keeps the dialog's default.
        ok(askTrack(a, 7));
        runTrack(app);
        // Drawing is checked separately from the service status, so callers always get a map with
        // at least one track part.
        waitFor(() -> !visual(a).trackParts.isEmpty());
        return a;
    }

    static TrackVisualStruct visual(MainActivity a) {
        // Reads the private mTrVisStr field of the map fragment.
        return ReflectionHelpers.getField(map(a), "mTrVisStr");
    }

    static MyMapFragment map(MainActivity a) {
        return (MyMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.mapFragment);
    }

    /**
     * Reads a ListView held in the activity's private field that has the given name.
     */
    static ListView list(MainActivity a, String field) {
        return ReflectionHelpers.getField(a, field);
    }

    @Test
    public void periodTrackIsDrawnWithStopsWarningsCheckPointsAndAddresses() throws Exception {
        MainActivity a = weekTrack(app, false);
        MainTrackInfo t = app.getGlobal().trackInfo;
        TrackVisualStruct drawn = visual(a);

        // The stop count must be above one and must be the same in the track info, the drawn
        // markers and the stop list rows.
        assertTrue(t.sizeStopInfo() > 1);
        assertEquals(t.sizeStopInfo(), drawn.stops.size());
        ListView stops = list(a, "mStopListView");
        assertEquals(t.sizeStopInfo(), stops.getAdapter().getCount());
        // the route starts over a day back: a run for each day, after the whole track's row
        assertTrue(list(a, "mRunListView").getAdapter().getCount() > 2);
        assertEquals(1, drawn.warnings.size());
        assertEquals(1, list(a, "mWarningListView").getAdapter().getCount());
        assertEquals(3, drawn.checks.size());
        ListView checks = list(a, "mChecksListView");
        // The first check point keeps its name; the unnamed ones show the check_point string, a
        // space and their 1-based position.
        String[] names = {"Depot", a.getString(R.string.check_point) + " 2", a.getString(R.string.check_point) + " 3"};
        for (int i = 0; i < 3; i++) {
            TextView row = checks.getAdapter().getView(i, null, checks).findViewById(R.id.check_item_text);
            assertEquals(names[i], row.getText().toString());
        }
        // The report item is visible once a track is present; emptyPeriodAnswersNoPoints checks
        // that it is hidden when there is none.
        assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.action_report_track).isVisible());

        // the service then looks up the addresses: the first stop is at the depot, the warning on
        // the leg towards Southport
        Intent intent = shadowOf(app).getNextStartedService();
        // After the track, the screen queues a second service, TrackAddressTask, which also runs
        // only when it is built by hand here.
        assertEquals(TrackAddressTask.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(TrackAddressTask.class, intent).create().startCommand(0, 1);
        // A non-empty address on the last stop is used as the sign that the lookup has finished.
        waitFor(() -> !t.getStopInfo(t.sizeStopInfo() - 1).address.isEmpty());
        assertEquals("Southport, Harbour st., 7", t.getWarningInfo(0).address);
        // A null convertView makes the adapter build a fresh row from its current data.
        TextView shown = stops.getAdapter().getView(0, null, stops).findViewById(R.id.stop_item_address);
        assertEquals("Centralton, Main st., 1", shown.getText().toString());
    }

    @Test
    public void tapPicksNearestPointAndTrackIsRemoved() throws Exception {
        MainActivity a = weekTrack(app, true);
        MainTrackInfo t = app.getGlobal().trackInfo;
        MyPoint fast = null;
        // Keeps the last point faster than 90, not the first.
        for (int i = 0; i < t.sizePoint(); i++) {
            if (t.getPoint(i).speed > 90) fast = t.getPoint(i);
        }
        // The tap lands 0.0005 degrees of latitude north of that point, about 55 m away. The wait
        // then checks by identity (==) that this exact point was selected.
        map(a).onMapClick(new LatLng(fast.pos.latitude + 0.0005, fast.pos.longitude));
        // An effectively final copy, so that the lambda can capture it.
        MyPoint target = fast;
        waitFor(() -> visual(a).bufMarker != null && visual(a).bufMarker.mp == target);

        shadowOf(list(a, "mStopListView")).performItemClick(1);
        assertTrue(visual(a).stops.get(1).mk.isInfoWindowShown());

        // Removing the track must empty the track info, the drawn parts and markers, and the stop
        // list all at once.
        shadowOf(a).clickMenuItem(R.id.action_remove_track);
        assertTrue(t.isEmpty());
        assertTrue(visual(a).trackParts.isEmpty());
        assertTrue(visual(a).stops.isEmpty());
        assertEquals(0, list(a, "mStopListView").getAdapter().getCount());
        // the whole track's row no longer shows the removed track's mileage
        ListView runs = list(a, "mRunListView");
        TextView mileage = runs.getAdapter().getView(0, null, runs).findViewById(R.id.run_miliage_text);
        // The expected text is built with String.format in the default locale, so -1.0 becomes
        // "-1.00" where the decimal separator is a point.
        assertEquals(a.getString(R.string.mileage) + ": " + String.format("%.2f", -1.0), mileage.getText().toString());
    }

    @Test
    public void newStartWhilePointsComeEndsWithTheWholeTrackOnly() throws Exception {
        MainActivity a = start(app, false);
        ok(askTrack(a, 7));
        Intent intent = shadowOf(app).getNextStartedService();
        // The controller is kept so that a second start can be delivered to the same service
        // instance.
        ServiceController<TrackService> service = Robolectric.buildService(TrackService.class, intent).create().startCommand(0, 1);
        MainTrackInfo t = app.getGlobal().trackInfo;
        waitFor(() -> !t.isEmpty());
        // Remembers whichever dialog is latest now; the later assertSame proves that no new
        // dialog, such as an error, appeared.
        Dialog shown = latest();

        // a second start, as the system delivers it, while the first worker takes points
        service.startCommand(0, 2);
        waitFor(() -> app.getServiceStatus(TrackService.ID) == null);
        // the one answer is the new worker's, with the helpers of the whole track; no error is shown
        assertSame(shown, latest());
        assertTrue(t.sizeStopInfo() > 1);
        assertEquals(t.sizeStopInfo(), visual(a).stops.size());
    }

    @Test
    public void trackWithoutACurrentDeviceStopsTheService() throws Exception {
        // Only begin and end times of 1 and 2 ms are given, and no device is set in the
        // application's settings; the service must stop itself.
        Intent intent = new Intent(app, TrackService.class)
                .putExtra(TrackService.KEY_BEGIN_TIME, 1L).putExtra(TrackService.KEY_END_TIME, 2L);
        TrackService service = Robolectric.buildService(TrackService.class, intent).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void dayTrackFromDrawerIsCancelledWithBack() throws Exception {
        MainActivity a = start(app, false);
        // ContextMenuBuilder collects the items that onCreateContextMenu adds for the device list
        // view.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        a.onCreateContextMenu(menu, a.findViewById(R.id.deviceListView), null);
        MenuItem dayTrack = null;
        // The item is found by its title; if no item matches, dayTrack stays null.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(a.getString(R.string.day_track))) dayTrack = menu.getItem(i);
        }
        a.onContextItemSelected(dayTrack);

        Intent intent = shadowOf(app).getNextStartedService();
        // The expected begin time is today's local midnight, and the end time must be less than
        // 60000 ms before now.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        assertEquals(midnight.getTimeInMillis(), intent.getLongExtra(TrackService.KEY_BEGIN_TIME, 0));
        assertTrue(System.currentTimeMillis() - intent.getLongExtra(TrackService.KEY_END_TIME, 0) < 60000);
        shadowOf(Looper.getMainLooper()).idle();
        ServiceController<TrackService> service = Robolectric.buildService(TrackService.class, intent).create().startCommand(0, 1);

        // Back asks for confirmation. After OK, the stop is only recorded by Robolectric, so
        // destroy below ends the service, which lets the abort toast appear.
        a.onBackPressed();
        ok((AlertDialog) latest());
        assertEquals(TrackService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        waitFor(() -> a.getString(R.string.get_track_aborted).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.action_add_track).isVisible());
    }

    @Test
    public void emptyPeriodAnswersNoPoints() throws Exception {
        MainActivity a = start(app, true);
        // Begin and end both fall on the date 365 days back.
        AlertDialog period = askTrack(a, 365);
        pickDate(period, 1, 365);
        period.findViewById(R.id.time1changebutton).performClick();
        TimePickerDialog time = (TimePickerDialog) latest();
        time.updateTime(12, 0);
        ok(time);
        ok(period);
        // peek leaves the intent queued, so runTrack can still take it.
        Intent intent = shadowOf(app).peekNextStartedService();
        // The begin time is set to 12:00 and the end time is the default end of that day,
        // 23:59:59. The length is therefore 11 h 59 min 59 s = 43 199 000 ms = 12 × 3600000 −
        // 1000.
        assertEquals(12 * 3600000L - 1000, intent.getLongExtra(TrackService.KEY_END_TIME, 0)
                - intent.getLongExtra(TrackService.KEY_BEGIN_TIME, 0));

        runTrack(app);
        AlertDialog error = (AlertDialog) latest();
        assertEquals(a.getString(R.string.get_track_error), shadowOf(error).getTitle().toString());
        // The error dialog's message ends with the server's reason for an empty period.
        assertTrue(shadowOf(error).getMessage().toString().endsWith("Track has no points error"));
        assertTrue(app.getGlobal().trackInfo.isEmpty());
        assertFalse(shadowOf(a).getOptionsMenu().findItem(R.id.action_report_track).isVisible());
    }

    @Test
    public void rulerGivesAreaOfThreePointsAndClears() throws Exception {
        MainActivity a = start(app, false);
        // Ruler mode, then three taps that form a right triangle with one corner at 55 N, 37 E.
        shadowOf(a).clickMenuItem(R.id.action_polygon);
        for (LatLng p : new LatLng[]{new LatLng(55.0, 37.0), new LatLng(55.0, 37.1), new LatLng(55.1, 37.0)}) {
            map(a).onMapClick(p);
        }
        shadowOf(a).clickMenuItem(R.id.action_polygon_calc);
        AlertDialog info = (AlertDialog) latest();
        // a right triangle of 0.1 degree legs at 55 N: 11.12 km by 6.38 km
        assertEquals(a.getString(R.string.square) + ": 35.46 sq km (3545.95 ha)", shadowOf(info).getMessage().toString());

        shadowOf(a).clickMenuItem(R.id.action_polygon_clear);
        // After clearing, the list of nodes is empty and the polygon field is null.
        List<?> nodes = ReflectionHelpers.getField(map(a), "mPolygonNodes");
        assertTrue(nodes.isEmpty());
        assertNull(ReflectionHelpers.getField(map(a), "mPolygon"));
    }
}
