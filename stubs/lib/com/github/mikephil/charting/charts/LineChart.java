// Stand-in for the chart library's LineChart: a small working replacement with only the members
// this app calls. It draws the axes with a few labels, the data sets as lines, a legend of their
// names, and the marker at the entry nearest a touch.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Only the constructor with attributes exists, and there is no dragging, zooming, grid lines or
 * description text, unlike the library's LineChart, which also has (Context) and three-argument
 * constructors and by default draws grid lines and its description and allows drag and pinch zoom.
 */
public class LineChart extends View {
    /**
     * Labels drawn on each axis, evenly spread from its minimum to its maximum.
     */
    private static final int LABEL_COUNT = 5;

    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisPaint = new Paint();
    private final RectF content = new RectF();
    private final float density;

    private LineData data;
    private String noDataText = "No chart data available.";
    private MarkerView marker;
    /**
     * Data set and entry index of the touched entry, or -1 when nothing is touched.
     */
    private int highlightSet = -1;
    private int highlightEntry = -1;

    // Data bounds: x over all sets, y per axis (index 0 left, 1 right).
    private float xMin;
    private float xMax;
    private final float[] yMin = new float[2];
    private final float[] yMax = new float[2];

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
                getResources().getDisplayMetrics()));
        linePaint.setStyle(Paint.Style.STROKE);
        axisPaint.setColor(Color.GRAY);
        axisPaint.setStrokeWidth(density);
    }

    public Description getDescription() {
        return description;
    }

    public void setNoDataText(String text) {
        this.noDataText = text;
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setData(LineData data) {
        this.data = data;
        highlightSet = -1;
        highlightEntry = -1;
        notifyDataSetChanged();
    }

    /**
     * Recomputes the bounds of the data; call after the data changed, then invalidate().
     */
    public void notifyDataSetChanged() {
        xMin = Float.MAX_VALUE;
        xMax = -Float.MAX_VALUE;
        for (int a = 0; a < 2; a++) {
            yMin[a] = Float.MAX_VALUE;
            yMax[a] = -Float.MAX_VALUE;
        }
        if (data == null) {
            return;
        }
        for (ILineDataSet set : data.getDataSets()) {
            int a = axisIndex(set);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin[a] = Math.min(yMin[a], e.getY());
                yMax[a] = Math.max(yMax[a], e.getY());
            }
        }
        // A flat range is widened so every value still maps inside the chart.
        if (xMin == xMax) {
            xMin -= 1;
            xMax += 1;
        }
        for (int a = 0; a < 2; a++) {
            if (yMin[a] == yMax[a]) {
                yMin[a] -= 1;
                yMax[a] += 1;
            }
        }
    }

    private boolean hasEntries() {
        if (data == null) {
            return false;
        }
        for (ILineDataSet set : data.getDataSets()) {
            if (set.getEntryCount() > 0) {
                return true;
            }
        }
        return false;
    }

    private static int axisIndex(ILineDataSet set) {
        return set.getAxisDependency() == YAxis.AxisDependency.RIGHT ? 1 : 0;
    }

    private float toPixelX(float x) {
        return content.left + (x - xMin) / (xMax - xMin) * content.width();
    }

    private float toPixelY(float y, int axis) {
        return content.bottom - (y - yMin[axis]) / (yMax[axis] - yMin[axis]) * content.height();
    }

    /**
     * Label texts for the axis, from the lowest to the highest value.
     */
    private String[] labels(AxisBase axis, float min, float max) {
        // Labels come at a fixed count of five, evenly spread between the exact data bounds,
        // unlike the library, which defaults to six labels and rounds the step to a tidy value.
        String[] result = new String[LABEL_COUNT];
        for (int i = 0; i < LABEL_COUNT; i++) {
            float value = min + (max - min) * i / (LABEL_COUNT - 1);
            result[i] = axis.getValueFormatter().getAxisLabel(value, axis);
        }
        return result;
    }

    private float widest(String[] texts) {
        float w = 0;
        for (String t : texts) {
            w = Math.max(w, textPaint.measureText(t));
        }
        return w;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textSize = textPaint.getTextSize();
        if (!hasEntries()) {
            textPaint.setColor(Color.GRAY);
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }
        List<ILineDataSet> sets = data.getDataSets();
        float pad = 6 * density;

        // The content area leaves room for y labels on the enabled sides and for the x labels and
        // the legend below.
        String[] leftLabels = axisLeft.isEnabled() ? labels(axisLeft, yMin[0], yMax[0]) : new String[0];
        String[] rightLabels = axisRight.isEnabled() ? labels(axisRight, yMin[1], yMax[1]) : new String[0];
        float legendHeight = sets.isEmpty() ? 0 : textSize * 2;
        float xLabelHeight = xAxis.isEnabled() ? textSize * 1.6f : 0;
        content.set(pad + widest(leftLabels) + pad, pad + textSize / 2,
                getWidth() - pad - (rightLabels.length > 0 ? widest(rightLabels) + pad : 0),
                getHeight() - pad - legendHeight - xLabelHeight);
        if (content.width() <= 0 || content.height() <= 0) {
            return;
        }

        if (xAxis.isEnabled()) {
            canvas.drawLine(content.left, content.bottom, content.right, content.bottom, axisPaint);
            String[] xLabels = labels(xAxis, xMin, xMax);
            textPaint.setColor(xAxis.getTextColor());
            textPaint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < LABEL_COUNT; i++) {
                float half = textPaint.measureText(xLabels[i]) / 2;
                float x = content.left + content.width() * i / (LABEL_COUNT - 1);
                x = Math.max(half, Math.min(getWidth() - half, x));
                canvas.drawText(xLabels[i], x, content.bottom + textSize * 1.3f, textPaint);
            }
        }
        if (leftLabels.length > 0) {
            canvas.drawLine(content.left, content.top, content.left, content.bottom, axisPaint);
            textPaint.setColor(axisLeft.getTextColor());
            textPaint.setTextAlign(Paint.Align.RIGHT);
            drawYLabels(canvas, leftLabels, content.left - pad);
        }
        if (rightLabels.length > 0) {
            canvas.drawLine(content.right, content.top, content.right, content.bottom, axisPaint);
            textPaint.setColor(axisRight.getTextColor());
            textPaint.setTextAlign(Paint.Align.LEFT);
            drawYLabels(canvas, rightLabels, content.right + pad);
        }

        int saveId = canvas.save();
        canvas.clipRect(content);
        Path path = new Path();
        for (ILineDataSet set : sets) {
            if (set.getEntryCount() == 0) {
                continue;
            }
            int axis = axisIndex(set);
            path.reset();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float px = toPixelX(e.getX());
                float py = toPixelY(e.getY(), axis);
                if (i == 0) {
                    path.moveTo(px, py);
                } else {
                    path.lineTo(px, py);
                }
            }
            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(path, linePaint);
        }
        canvas.restoreToCount(saveId);

        // Legend: a colour square and the name of each data set, in a row under the x labels.
        float lx = content.left;
        float ly = getHeight() - pad - textSize * 0.5f;
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(Color.BLACK);
        linePaint.setStyle(Paint.Style.FILL);
        for (ILineDataSet set : sets) {
            String label = set.getLabel() == null ? "" : set.getLabel();
            linePaint.setColor(set.getColor());
            canvas.drawRect(lx, ly - textSize * 0.8f, lx + textSize * 0.8f, ly, linePaint);
            canvas.drawText(label, lx + textSize * 1.2f, ly, textPaint);
            lx += textSize * 2.2f + textPaint.measureText(label);
        }
        linePaint.setStyle(Paint.Style.STROKE);

        if (marker != null && highlightSet >= 0 && highlightSet < sets.size()
                && highlightEntry < sets.get(highlightSet).getEntryCount()) {
            ILineDataSet set = sets.get(highlightSet);
            Entry e = set.getEntryForIndex(highlightEntry);
            marker.draw(canvas, toPixelX(e.getX()), toPixelY(e.getY(), axisIndex(set)));
        }
    }

    private void drawYLabels(Canvas canvas, String[] texts, float x) {
        float textSize = textPaint.getTextSize();
        for (int i = 0; i < texts.length; i++) {
            float y = content.bottom - content.height() * i / (texts.length - 1);
            canvas.drawText(texts[i], x, y + textSize / 3, textPaint);
        }
    }

    /**
     * A touch picks the entry nearest to it on screen and shows the marker there.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (marker == null || !hasEntries() || content.isEmpty()
                || (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE)) {
            return super.onTouchEvent(event);
        }
        List<ILineDataSet> sets = data.getDataSets();
        float best = Float.MAX_VALUE;
        // The nearest entry is picked by straight-line pixel distance over all sets, and no
        // selection listener is called, unlike the library, whose highlighter matches on the x
        // value first and reports the pick to an OnChartValueSelectedListener.
        for (int s = 0; s < sets.size(); s++) {
            ILineDataSet set = sets.get(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float dx = toPixelX(e.getX()) - event.getX();
                float dy = toPixelY(e.getY(), axisIndex(set)) - event.getY();
                float dist = dx * dx + dy * dy;
                if (dist < best) {
                    best = dist;
                    highlightSet = s;
                    highlightEntry = i;
                }
            }
        }
        Entry e = sets.get(highlightSet).getEntryForIndex(highlightEntry);
        // The marker gets an empty Highlight, unlike the library, whose Highlight carries the
        // entry's x, y and data set index.
        marker.refreshContent(e, new Highlight());
        invalidate();
        return true;
    }
}
