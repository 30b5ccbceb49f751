package com.velrito.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.velrito.MyApplication;
import com.velrito.R;
import com.velrito.util.GraphWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The track report (J14) and sensor graphs (J15) for a week's track of device 356938035643809 from
 * the stand-in server: its fastest leg is 102 km/h, its first stop and first check point visit
 * are the night at the depot (the stop begins at the first standing point, 30 s after it arrives),
 * and its fuel level (L) falls from 60 while its power (V) goes 13.9 to 13.5.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackReportTest {
    /**
     * The application Robolectric creates for the test; openReport builds its track into this
     * application's global state.
     */
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    /**
     * Draws a week's track on the main screen, then opens the report with the very intent the main
     * screen started; setup() takes the report through create, start and resume.
     */
    private ActivityController<TrackReportActivity> openReport(boolean rest) throws InterruptedException {
        MainActivity main = TrackTest.weekTrack(app, rest);
        shadowOf(main).clickMenuItem(R.id.action_report_track);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(TrackReportActivity.class, intent).setup();
    }

    /** Opens a page from the report's drawer and returns the texts of the table once it is filled. */
    private List<String> page(TrackReportActivity r, int position, String expected) throws InterruptedException {
        // The click only starts the page; the table fills later, so the rows are read again on
        // every poll.
        shadowOf((ListView) r.findViewById(R.id.ReportList)).performItemClick(position);
        List<String> texts = new ArrayList<>();
        TrackTest.waitFor(() -> {
            // Cleared on each poll so that rows from a half-filled table are not kept.
            texts.clear();
            ViewGroup table = r.findViewById(R.id.myTableView1);
            for (int i = 0; i < table.getChildCount(); i++) texts.add(((TextView) table.getChildAt(i)).getText().toString());
            // Done once the expected cell is present; waitFor fails the test if it never appears
            // in about 30 s.
            return texts.contains(expected);
        });
        return texts;
    }

    @Test
    public void reportShowsShiftsStopsWarningsAndCheckPoints() throws Exception {
        ActivityController<TrackReportActivity> controller = openReport(false);
        TrackReportActivity r = controller.get();
        // the last shift listed (the summary of the days' shifts) with the maximum speed the app
        // computed
        ListView shifts = r.findViewById(R.id.tr_shifts_list);
        // The last row is the summary of the days' shifts; page 0 shows its figures only once a
        // shift is chosen.
        shadowOf(shifts).performItemClick(shifts.getAdapter().getCount() - 1);
        List<String> shift = page(r, 0, "102");
        assertTrue(shift.contains(r.getString(R.string.max_speed)));
        assertTrue(shift.contains("Passable distance, km"));
        // recreated with the shift still open, as on a rotation: the drawer still names the runs page
        r = controller.recreate().get();
        ListView pages = r.findViewById(R.id.ReportList);
        TextView runsPage = pages.getAdapter().getView(0, null, pages).findViewById(R.id.textField);
        assertEquals(r.getString(R.string.select_shift), runsPage.getText().toString());

        List<String> stops = page(r, 1, "21:19:30");
        assertEquals(1, Collections.frequency(stops, r.getString(R.string.duration)));
        List<String> warnings = page(r, 2, "Speed 102 km/h over the limit of 90 km/h");
        assertTrue(warnings.contains("0:09:30"));
        List<String> checks = page(r, 3, "Depot");
        // The cell before a check point's name holds its visit time: 21:20:00, 30 s after the
        // first stop's 21:19:30.
        assertEquals("21:20:00", checks.get(checks.indexOf("Depot") - 1));
    }

    @Test
    public void graphShowsChosenSensorsAlsoWhenFinishedWhilePaused() throws Exception {
        ActivityController<TrackReportActivity> controller = openReport(true);
        TrackReportActivity r = controller.get();
        // Drawer row 4 is the graph page, where the graph menu item acts.
        shadowOf((ListView) r.findViewById(R.id.ReportList)).performItemClick(4);
        shadowOf(r).clickMenuItem(R.id.action_make_graph);
        // Lets the posted sensor dialog show before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog select = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first two sensors are chosen, so exactly two data sets are expected.
        shadowOf(select.getListView()).performItemClick(0);
        shadowOf(select.getListView()).performItemClick(1);
        select.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View spinner = r.findViewById(R.id.progress_spinner);
        while (spinner.getVisibility() != View.VISIBLE) shadowOf(Looper.getMainLooper()).runOneTask();

        // the answer comes while the screen is paused: it is picked up on resume
        controller.pause();
        GraphWorker worker = app.getGraphWorker();
        // Polls for up to 300 × 100 ms, about 30 s; the loop never fails by itself, the chart
        // assertions after resume do.
        for (int i = 0; i < 300 && worker.getWorkerStatus() != GraphWorker.WorkerStatus.WORKER_STATUS_DONE; i++) {
            Thread.sleep(100);
        }
        controller.resume();

        LineChart chart = r.findViewById(R.id.chart);
        // The chart keeps its data in a private field, which is read by reflection.
        List<ILineDataSet> sets = ((LineData) ReflectionHelpers.getField(chart, "data")).getDataSets();
        assertEquals(2, sets.size());
        for (ILineDataSet set : sets) {
            LineDataSet line = (LineDataSet) set;
            assertTrue(line.getEntryCount() > 100);
            if (line.getLabel().equals("Fuel level")) {
                assertEquals(YAxis.AxisDependency.LEFT, line.getAxisDependency());
                // Fuel starts at 60 L on the left axis; any other set must be Power on the right
                // axis.
                assertEquals(60f, line.getEntryForIndex(0).getY(), 0.01f);
            } else {
                assertEquals("Power", line.getLabel());
                assertEquals(YAxis.AxisDependency.RIGHT, line.getAxisDependency());
            }
        }
        // The spinner is gone once the result has been applied on resume.
        assertEquals(View.GONE, spinner.getVisibility());
    }
}
