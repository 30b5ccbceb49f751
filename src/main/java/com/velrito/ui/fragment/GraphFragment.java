/*
 * Shows a GraphInfo as a line chart. The GraphInfo is kept in the argument bundle, and updateGraph
 * turns each line into a data set whose x values are seconds since the earliest line start. It
 * assigns lines to the left or right y axis, colors the axis text to match, and installs
 * MyValueFormatter to turn those seconds back into clock or date labels. Both onCreateView and
 * setGraphInfo call updateGraph, which waits until the chart view and the data both exist.
 */
package com.velrito.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrito.BaseFragment;
import com.velrito.R;
import com.velrito.struct.GraphInfo;
import com.velrito.ui.view.GraphMarkerView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class GraphFragment extends BaseFragment{
    private static final String ARG_GRAPH = "ARG_GRAPH";

    private LineChart chart;
    private final int[] colors = ColorTemplate.PASTEL_COLORS;
    private GraphInfo graphInfo;

    /**
     * Starts with an empty argument bundle so setGraphInfo can always write into getArguments,
     * even for an instance not made by newInstance.
     */
    public GraphFragment() {
        setArguments(new Bundle());
    }

    public static GraphFragment newInstance(GraphInfo graphInfo) {
        GraphFragment fragment = new GraphFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_GRAPH, graphInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Restores the GraphInfo saved by newInstance or by the latest setGraphInfo call.
            graphInfo = getArguments().getParcelable(ARG_GRAPH);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_graph, container, false);
        chart = view.findViewById(R.id.chart);
        chart.getDescription().setEnabled(false);
        chart.setNoDataText(getString(R.string.no_chart_data));

        GraphMarkerView mv = new GraphMarkerView(getContext(), R.layout.graph_marker_layout);
        chart.setMarker(mv);

        updateGraph();
        return view;
    }

    public void setGraphInfo(GraphInfo graphInfo) {
        this.graphInfo = graphInfo;
        // Storing it in the arguments as well means a recreated fragment shows this GraphInfo
        // rather than the first one.
        getArguments().putParcelable(ARG_GRAPH, graphInfo);
        updateGraph();
    }

    /**
     * Rebuilds every data set from graphInfo; it does nothing until graphInfo and the chart are
     * set, and onCreateView runs it once the chart is there.
     */
    private void updateGraph() {
        if (graphInfo == null || chart == null) {
            return;
        }
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        // Earliest first sample time over all lines, in milliseconds; it becomes x = 0.
        long startTime = Long.MAX_VALUE;

        Set<Integer> leftAxisSet = new HashSet<>();
        Set<Integer> rightAxisSet = new HashSet<>();
        Set<Integer> lUnitsSet = new HashSet<>();
        Set<Integer> otherUnitsSet = new HashSet<>();

        for (int i = 0; i < graphInfo.lines.length; i++) {
            // Reads time[0], so every line must have at least one time sample.
            startTime = Math.min(startTime, graphInfo.lines[i].time[0]);

            if ("L".equalsIgnoreCase(graphInfo.lines[i].info.units)) {
                lUnitsSet.add(i);
            } else {
                otherUnitsSet.add(i);
            }
        }

        // Если есть линии с юнитами "L", то все "L" линии на левой оси, остальные на правой.
        // Если "L" линий нет, но линий ровно 2, то первая-left, вторая-right.
        // В остальных случаях все линии на левой оси.
        if (!lUnitsSet.isEmpty()) {
            leftAxisSet.addAll(lUnitsSet);
            rightAxisSet.addAll(otherUnitsSet);
        } else if (otherUnitsSet.size() == 2) {
            // Which of the two lines goes on the left follows the iteration order of this HashSet.
            Iterator<Integer> units = otherUnitsSet.iterator();
            leftAxisSet.add(units.next());
            rightAxisSet.add(units.next());
        } else {
            leftAxisSet.addAll(otherUnitsSet);
        }

        for (int i = 0; i < graphInfo.lines.length; i++) {
            List<Entry> entries = new ArrayList<>();
            GraphInfo.Line line = graphInfo.lines[i];
            for (int j = 0; j < line.values.length; j++) {
                // time must be at least as long as values. Example: a sample 90,500 ms after
                // startTime gets x = 90.5 seconds.
                entries.add(new Entry((line.time[j] - startTime)/1000f, (float) line.values[j]));
            }

            LineDataSet dataSet = new LineDataSet(entries, line.info.name);
            if (leftAxisSet.contains(i)) {
                dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            } else {
                dataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
            }
            // Colors cycle through the palette by line index, and the axis text below reuses them.
            dataSet.setColor(colors[i % colors.length]);
            dataSet.setLineWidth(1f);
            dataSet.setDrawValues(false);
            dataSet.setDrawCircles(false);
            dataSet.setMode(LineDataSet.Mode.LINEAR);
            dataSet.setDrawFilled(false);

            dataSets.add(dataSet);
        }

        LineData lineData = new LineData(dataSets);
        chart.setData(lineData);

        chart.getAxisRight().setEnabled(!rightAxisSet.isEmpty());
        if (leftAxisSet.size() == 1 && rightAxisSet.size() == 1) {
            // The axis sets hold line indices, which match positions in dataSets because both are
            // filled in line order.
            int leftColor = dataSets.get(leftAxisSet.iterator().next()).getColor();
            int rightColor = dataSets.get(rightAxisSet.iterator().next()).getColor();
            chart.getAxisLeft().setTextColor(leftColor);
            chart.getAxisRight().setTextColor(rightColor);
        } else if (leftAxisSet.size() == 1 && rightAxisSet.size() == 0) {
            int leftColor = dataSets.get(leftAxisSet.iterator().next()).getColor();
            chart.getAxisLeft().setTextColor(leftColor);
            chart.getAxisRight().setTextColor(Color.BLACK);
        } else {
            // Reached when an axis has several lines or there are no lines at all. The right text
            // is black, and the left is orange whenever L lines are present, even if there is only
            // one.
            chart.getAxisRight().setTextColor(Color.BLACK);
            if (!lUnitsSet.isEmpty()) {
                int orange = Color.rgb(255, 165, 0); // Определяем цвет Orange (255, 165, 0 - RGB составляющие)
                chart.getAxisLeft().setTextColor(orange);
            } else {
                chart.getAxisLeft().setTextColor(Color.BLACK);
            }
        }

        // The formatter adds startTime back to each x value to get absolute time.
        chart.getXAxis().setValueFormatter(new MyValueFormatter(startTime));
        chart.notifyDataSetChanged();
        chart.invalidate();
    }

    private static class MyValueFormatter extends ValueFormatter {
        /**
         * One day in milliseconds; the int product, 86,400,000, fits.
         */
        private static final long DAY = 1000*60*60*24;
        private SimpleDateFormat sdf_short = new SimpleDateFormat("HH:mm");
        private SimpleDateFormat sdf_full = new SimpleDateFormat("dd MMM");
        private Date td = new Date();
        /**
         * -1 marks that no label has been formatted yet, which forces the full format on the first
         * label.
         */
        private long prev = -1;
        private long base;
        private final int offsetInMillis;

        public MyValueFormatter(long base) {
            this.base = base;
            // The zone offset is taken once, at construction, from the current time.
            this.offsetInMillis = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        }

        @Override
        public String getAxisLabel(float value, AxisBase axis) {
            long base_value = base + (long) (value*1000) ;
            SimpleDateFormat df = sdf_short;
            // Full dd MMM labels appear at x = 0, on the first call, and whenever the local day
            // differs from the previously formatted label. All others show HH:mm, so labels depend
            // on the order in which the chart asks for them.
            if (Math.abs(value) <= 1e-3 || prev == -1 || isDayChange(base_value)) {
                df = sdf_full;
            }

            td.setTime(base_value);
            prev = base_value;
            return df.format(td);
        }

        private boolean isDayChange(long base_value) {
            // Shifting by the offset makes days split at local midnight. Example with offset 0:
            // prev 86,399,000 gives day 0 and 86,401,000 gives day 1, so this returns true.
            return (prev + offsetInMillis) / DAY != (base_value + offsetInMillis) / DAY;
        }
    }
}
