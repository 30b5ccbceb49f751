/*
 * Builds the text tables of the track report (warnings, one run, stops, check points) on a worker
 * thread and hands them to the activity for display. Each public fill method wraps the worker's
 * track data, handler and width limits in a runnable and passes it to the inherited post. The
 * runnable fills a list of rows, with the header row first, then measures every cell with one
 * inflated TextView to get column widths and row heights. If the thread is not interrupted, a
 * TableUpdateRunnable is posted through the handler, and that runnable calls updateTable on the
 * activity.
 */
package com.velrito.util;

import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrito.AsyncWorker;
import com.velrito.R;
import com.velrito.struct.CheckPointEvent;
import com.velrito.struct.CheckPointInfo;
import com.velrito.struct.MainTrackInfo;
import com.velrito.struct.MyDate;
import com.velrito.struct.MyDevice;
import com.velrito.struct.RunInfo;
import com.velrito.struct.StopInfo;
import com.velrito.struct.UserSettings;
import com.velrito.struct.WarningInfo;
import com.velrito.ui.activity.TrackReportActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The fill methods cast the inherited activity to TrackReportActivity, so this worker must be
 * created for that activity.
 */
public class FillTableWorker extends AsyncWorker {
    /**
     * Runs on the handler's thread and delivers a finished table; the activity is held weakly so a
     * pending post does not keep a closed activity alive.
     */
    private static class TableUpdateRunnable implements Runnable {
        private WeakReference<TrackReportActivity> mAct;
        private int[] mWidths;
        private int[] mHeights;
        private List<List<String>> mData;
        private boolean mRuns;

        public TableUpdateRunnable(TrackReportActivity act, List<List<String>> data, int[] widths, int[] heights, boolean runs) {
            this.mAct = new WeakReference<>(act);
            this.mData = data;
            this.mWidths = widths;
            this.mHeights = heights;
            this.mRuns = runs;
        }

        @Override
        public void run() {
            TrackReportActivity act = this.mAct.get();
            // The reference can be cleared between the post and this run, so the table is then
            // dropped with only a log line.
            if (act  == null) { Log.v("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::run : Activity is null"); return; }

            // Row i of the data matches mHeights[i], and column j of any row matches mWidths[j].
            act.updateTable(this.mData, this.mWidths, this.mHeights, this.mRuns);
        }
    }

    /**
     * Builds the warning table: a header row, then one row per warning with number, start date,
     * duration, message and address.
     */
    private static class WarningWorkRunnable implements Runnable {
        private WeakReference<TrackReportActivity> mAct;
        private MainTrackInfo mInfo;
        private int[] mWidths;
        private int[] mHeights;
        private List<List<String>> mData;
        private Handler mHandler;
        private int mMinWidth;
        private int mMaxWidth;

        public WarningWorkRunnable(TrackReportActivity act, MainTrackInfo info, int minWidth, int maxWidth, Handler handler) {
            this.mAct = new WeakReference<>(act);
            this.mInfo = info;
            this.mHandler = handler;
            this.mMinWidth = minWidth;
            this.mMaxWidth = maxWidth;
        }

        @Override
        public void run() {
            int i;
            TrackReportActivity act = this.mAct.get();
            if (act == null) {return;}

            MyDate date = new MyDate();

            // fill data array
            this.mData = new ArrayList<>();
            ArrayList<String> captions = new ArrayList<>();
            captions.add("\u2116"); // number
            captions.add(act.getString(R.string.date));
            captions.add(act.getString(R.string.duration));
            captions.add(act.getString(R.string.message));
            captions.add(act.getString(R.string.address));
            // Starts the column count at the header size (5); each data row can raise it, and it
            // sizes mWidths below.
            int newLength = Math.max(0, captions.size());
            this.mData.add(captions);
            // With no warnings only the header row remains, so the table still has one row.
            for (i = 0; i < this.mInfo.sizeWarningInfo(); i++) {
                ArrayList<String> row = new ArrayList<>();

                WarningInfo warn = this.mInfo.getWarningInfo(i);

                row.add(String.valueOf(i + 1));
                date.setDate(warn.timeBegin);
                row.add(date.getDate());
                // Duration is end minus begin, formatted by MyDate; for example, a begin of 100
                // and an end of 160 passes 60.
                row.add(MyDate.formatTimeCount(warn.timeEnd - warn.timeBegin, act));
                row.add(warn.msg);
                row.add(warn.address);
                newLength = Math.max(newLength, row.size());

                this.mData.add(row);
            }

            // check interrupt
            if (Thread.currentThread().isInterrupted()) {return;}

            // calculate table widths
            this.mWidths = new int[newLength];
            // One height per row, header included.
            this.mHeights = new int[this.mData.size()];
            // Each row height starts at mMinWidth and only grows, so no row is shorter than that
            // value.
            Arrays.fill(this.mHeights, this.mMinWidth);
            // A single view is reused to measure every cell and is never attached to a window.
            TextView view = (TextView) act.getLayoutInflater().inflate(R.layout.table_text_view, null);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            for (int row = 0; row < this.mData.size(); row++) {
                List<String> rowdata = this.mData.get(row);
                for (int colidx = 0; colidx < rowdata.size(); colidx++) {
                    view.setText(rowdata.get(colidx));
                    // A spec of 0 is UNSPECIFIED, so this gives the text's natural one-line width.
                    view.measure(0, 0);

                    // Column width is the widest cell seen so far in that column.
                    this.mWidths[colidx] = Math.max(this.mWidths[colidx], view.getMeasuredWidth());
                    // The width is then capped; for example, natural widths of 120 and 500 with a
                    // maximum of 300 give a column width of 300.
                    this.mWidths[colidx] = Math.min(this.mWidths[colidx], this.mMaxWidth);
                    // Measuring again at the exact column width makes long text wrap, so the
                    // measured height covers every wrapped line.
                    view.measure(View.MeasureSpec.makeMeasureSpec(this.mWidths[colidx], View.MeasureSpec.EXACTLY), 0);

                    // Row height becomes the tallest wrapped cell in the row.
                    this.mHeights[row] = Math.max(this.mHeights[row], view.getMeasuredHeight());
                }
            }

            // check interrupt
            if (Thread.currentThread().isInterrupted()) {return;}

            // pass table to main thread for adding
            this.mHandler.post(new TableUpdateRunnable(this.mAct.get(), this.mData, this.mWidths, this.mHeights, false));
        }
    }

    /**
     * Builds a two-column parameter/value table for the one run selected by mShift.
     */
    private static class RunWorkRunnable implements Runnable {
        private WeakReference<TrackReportActivity> mAct;
        private MainTrackInfo mInfo;
        private int[] mWidths;
        private int[] mHeights;
        private List<List<String>> mData;
        private Handler mHandler;
        private int mMinWidth;
        private int mMaxWidth;
        /**
         * Index passed to getRun to choose the run shown.
         */
        private int mShift;

        public RunWorkRunnable(TrackReportActivity act, MainTrackInfo info, int shift, int minWidth, int maxWidth, Handler handler) {
            this.mAct = new WeakReference<>(act);
            this.mInfo = info;
            this.mHandler = handler;
            this.mMinWidth = minWidth;
            this.mMaxWidth = maxWidth;
            this.mShift = shift;
        }

        @Override
        public void run() {
            try {
                TrackReportActivity act = this.mAct.get();
                if (act == null) {
                    return;
                }

                MyDate date = new MyDate();
                List<String> arr;

                // fill data array
                this.mData = new ArrayList<>();
                // Each row below reads fields of this run, so a null or failing lookup ends in the
                // catch below with nothing posted.
                RunInfo run = this.mInfo.getRun(this.mShift);

                arr = new ArrayList<>();
                arr.add(act.getString(R.string.param));
                arr.add(act.getString(R.string.value));
                this.mData.add(arr);
                arr = new ArrayList<>();
                arr.add(act.getString(R.string.begin));
                date.setDate(run.timeBegin);
                arr.add(date.getDate());
                this.mData.add(arr);
                arr = new ArrayList<>();
                arr.add(act.getString(R.string.end));
                date.setDate(run.timeEnd);
                arr.add(date.getDate());
                this.mData.add(arr);
                // After the fixed begin and end rows, each run parameter adds one row in its
                // stored order.
                for (Pair<String, String> param : run.params) {
                    arr = new ArrayList<>();
                    arr.add(param.first);
                    arr.add(param.second);
                    this.mData.add(arr);
                }

                // check interrupt
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }

                // calculate table widths
                this.mWidths = new int[2];
                // Every row here has two cells, matching the two widths.
                this.mHeights = new int[this.mData.size()];
                // Same floor as the other tables: each row height starts at mMinWidth.
                Arrays.fill(this.mHeights, this.mMinWidth);
                TextView view = (TextView) act.getLayoutInflater().inflate(R.layout.table_text_view, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                for (int row = 0; row < this.mData.size(); row++) {
                    List<String> rowdata = this.mData.get(row);
                    for (int colidx = 0; colidx < rowdata.size(); colidx++) {
                        view.setText(rowdata.get(colidx));
                        view.measure(0, 0);
                        this.mWidths[colidx] = Math.max(this.mWidths[colidx], view.getMeasuredWidth());
                        this.mWidths[colidx] = Math.min(this.mWidths[colidx], this.mMaxWidth);
                        view.measure(View.MeasureSpec.makeMeasureSpec(this.mWidths[colidx], View.MeasureSpec.EXACTLY), 0);
                        this.mHeights[row] = Math.max(this.mHeights[row], view.getMeasuredHeight());
                    }
                }

                // check interrupt
                if (Thread.currentThread().isInterrupted()) {return;}

                // pass table to main thread for adding
                this.mHandler.post(new TableUpdateRunnable(this.mAct.get(), this.mData, this.mWidths, this.mHeights, false));
            }
            catch (Exception ex) {
                // Any exception during building or measuring is logged and the table is not
                // delivered.
                Log.e("DROIDFLEETRIWLOGTAG", "FillShiftTable eroor", ex);
            }
        }
    }

    /**
     * Builds the check-point table, looking up each event's name and address in the user settings
     * by the current device's tag and the event index.
     */
    private static class CheckWorkRunnable implements Runnable {
        private WeakReference<TrackReportActivity> mAct;
        private MainTrackInfo mInfo;
        private UserSettings mSettings;
        private int[] mWidths;
        private int[] mHeights;
        private List<List<String>> mData;
        private Handler mHandler;
        private int mMinWidth;
        private int mMaxWidth;

        public CheckWorkRunnable(TrackReportActivity act, MainTrackInfo info, UserSettings settings, int minWidth, int maxWidth, Handler handler) {
            this.mAct = new WeakReference<>(act);
            this.mInfo = info;
            this.mHandler = handler;
            this.mSettings = settings;
            this.mMinWidth = minWidth;
            this.mMaxWidth = maxWidth;
        }

        @Override
        public void run() {
            Log.v("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::run : start");
            TrackReportActivity act = this.mAct.get();
            if (act == null) { Log.v("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::run : Activity is null"); return;}

            MyDate date = new MyDate();
            List<String> arr;
            // The device can be null; then every row keeps the placeholder name and address.
            MyDevice device = mInfo.getCurDevice();

            // fill data array
            this.mData = new ArrayList<>();
            arr = new ArrayList<>();
            arr.add("\u2116"); // number
            arr.add(act.getString(R.string.date));
            arr.add(act.getString(R.string.duration));
            arr.add(act.getString(R.string.name));
            arr.add(act.getString(R.string.address));
            this.mData.add(arr);
            for (int i = 0; i < this.mInfo.checksDataSize(); i++) {
                arr = new ArrayList<>();
                // Placeholders stay when there is no device, no tag, or no settings entry for this
                // index.
                String address = "???";
                String name = "???";
                CheckPointEvent ev = this.mInfo.getCheckData(i);
                if (device != null && device.checkPointTag != null) {
                    // Lookup key is the device's check-point tag plus the event's index.
                    CheckPointInfo info = this.mSettings.getCheck(device.checkPointTag, ev.index);
                    if (info != null) {
                        name = info.name;
                        address = info.addr;
                    }
                }
                arr.add(String.valueOf(i + 1)); // index
                date.setDate(ev.timeBegin);
                arr.add(date.getDate()); // time
                arr.add(MyDate.formatTimeCount(ev.timeEnd - ev.timeBegin, act)); // duration

                arr.add(name);
                arr.add(address);

                this.mData.add(arr);
            }

            // check interrupt
            if (Thread.currentThread().isInterrupted()) {
                Log.v("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::run : thread is Interrupted 1");
                return;
            }

            // calculate table widths
            this.mWidths = new int[this.mData.get(0).size()];
            // The header row is always added, so get(0) above is safe and gives five columns.
            this.mHeights = new int[this.mData.size()];
            Arrays.fill(this.mHeights, this.mMinWidth);
            TextView view = (TextView)act.getLayoutInflater().inflate(R.layout.table_text_view, null);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            for (int row = 0; row < this.mData.size(); row++) {
                List<String> rowdata = this.mData.get(row);
                for (int colidx = 0; colidx < rowdata.size(); colidx++) {
                    view.setText(rowdata.get(colidx));
                    view.measure(0, 0);
                    this.mWidths[colidx] = Math.max(this.mWidths[colidx], view.getMeasuredWidth());
                    this.mWidths[colidx] = Math.min(this.mWidths[colidx], this.mMaxWidth);
                    view.measure(View.MeasureSpec.makeMeasureSpec(this.mWidths[colidx], View.MeasureSpec.EXACTLY), 0);
                    this.mHeights[row] = Math.max(mHeights[row], view.getMeasuredHeight());
                }
            }

            // check interrupt
            if (Thread.currentThread().isInterrupted()) {
                Log.v("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::run : thread is Interrupted 2");
                return;
            }

            // pass table to main thread for adding
            Log.v("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::run : post runnable");
            // The activity is read again here, so it may be null by now and TableUpdateRunnable
            // then drops the table.
            this.mHandler.post(new TableUpdateRunnable(this.mAct.get(), this.mData, this.mWidths, this.mHeights, false));
        }
    }

    /**
     * Builds the stop table: four fixed columns, then one column per stop parameter.
     */
    private static class StopWorkRunnable implements Runnable {
        private WeakReference<TrackReportActivity> mAct;
        private MainTrackInfo mInfo;
        private int[] mWidths;
        private int[] mHeights;
        private List<List<String>> mData;
        private Handler mHandler;
        private int mMinWidth;
        private int mMaxWidth;

        public StopWorkRunnable(TrackReportActivity act, MainTrackInfo info, int minWidth, int maxWidth, Handler handler) {
            this.mAct = new WeakReference<>(act);
            this.mInfo = info;
            this.mHandler = handler;
            this.mMinWidth = minWidth;
            this.mMaxWidth = maxWidth;
        }

        @Override
        public void run() {
            TrackReportActivity act = mAct.get();
            if (act == null) {return;}
            MyDate date = new MyDate();
            List<String> arr;

            // prepare data arrays
            this.mData = new ArrayList<>();
            arr = new ArrayList<>();
            arr.add("\u2116"); // #
            arr.add(act.getString(R.string.date));
            arr.add(act.getString(R.string.duration));
            arr.add(act.getString(R.string.address));
            // Column count starts at the four fixed headers and grows with the widest data row.
            int newLength = Math.max(0, arr.size());
            // Extra header names come from the first stop's parameter names only, so the other
            // stops are expected to list the same parameters in the same order.
            if (this.mInfo.sizeStopInfo() > 0) {
                for (Pair<String, String> pr: this.mInfo.getStopInfo(0).params) {
                    arr.add(pr.first);
                }
            }
            this.mData.add(arr);
            for (int i = 0; i < this.mInfo.sizeStopInfo(); i++) {
                arr = new ArrayList<>();
                StopInfo stop = this.mInfo.getStopInfo(i);
                arr.add(String.valueOf(i + 1)); // index
                date.setDate(stop.timeBegin);
                arr.add(date.getDate()); // date
                arr.add(MyDate.formatTimeCount(stop.timeEnd - stop.timeBegin, act)); // duration
                arr.add(stop.address);
                // Only the parameter values go into data rows; their names are already in the
                // header.
                for (Pair<String, String> pr: stop.params) {
                    arr.add(pr.second);
                }
                // For example, 4 fixed cells plus 3 parameters give 7 columns.
                newLength = Math.max(newLength, arr.size());

                this.mData.add(arr);
            }

            // check thread interrupt
            if (Thread.currentThread().isInterrupted()) {return;}

            // calculate table widths
            this.mWidths = new int[newLength];
            // Heights cover the header plus one row per stop.
            this.mHeights = new int[this.mData.size()];
            Arrays.fill(this.mHeights, this.mMinWidth);
            TextView view = (TextView) act.getLayoutInflater().inflate(R.layout.table_text_view, null);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            for (int row = 0; row < this.mData.size(); row++) {
                List<String> rowdata = this.mData.get(row);
                for (int colidx = 0; colidx < rowdata.size(); colidx++) {
                    view.setText(rowdata.get(colidx));
                    view.measure(0, 0);

                    this.mWidths[colidx] = Math.max(this.mWidths[colidx], view.getMeasuredWidth());
                    this.mWidths[colidx] = Math.min(this.mWidths[colidx], this.mMaxWidth);
                    view.measure(View.MeasureSpec.makeMeasureSpec(this.mWidths[colidx], View.MeasureSpec.EXACTLY), 0);
                    this.mHeights[row] = Math.max(mHeights[row], view.getMeasuredHeight());
                }
            }

            // check thread interrupt
            if (Thread.currentThread().isInterrupted()) {return;}

            // pass table to main thread for adding
            this.mHandler.post(new TableUpdateRunnable(this.mAct.get(), this.mData, this.mWidths, this.mHeights, false));
        }
    }

    /**
     * Each fill method posts an independent runnable; its minWidth sets the smallest row height
     * and its maxWidth caps every column width.
     */
    public void fillWarTable(int minWidth, int maxWidth) {
        post(new WarningWorkRunnable((TrackReportActivity)this.mAct, this.mTrackInfo, minWidth, maxWidth, this.mHandler));
    }

    /**
     * shift selects which run getRun returns for the table.
     */
    public void fillRunTable(int shift, int minWidth, int maxWidth) {
        post(new RunWorkRunnable((TrackReportActivity)this.mAct, this.mTrackInfo, shift, minWidth, maxWidth, this.mHandler));
    }

    /**
     * Stops use the same flow as warnings, with parameter columns added.
     */
    public void fillStopTable(int minWidth, int maxWidth) {
        post(new StopWorkRunnable((TrackReportActivity)this.mAct, this.mTrackInfo, minWidth, maxWidth, this.mHandler));
    }

    /**
     * Also passes the worker's settings, needed for the check-point name lookup.
     */
    public void fillCheckTable(int minWidth, int maxWidth) {
        post(new CheckWorkRunnable((TrackReportActivity)this.mAct, this.mTrackInfo, this.mSettings, minWidth, maxWidth, this.mHandler));
    }
}
