// Stand-in for the chart library's LineDataSet: a small working replacement with only the members
// this app calls.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * One named line of entries, drawn in its colour against the left or right axis. The stand-in
 * chart draws straight segments only, with no value texts, circles or fill, which is what this
 * app asks for through setDrawValues(false), setDrawCircles(false), setMode(LINEAR) and
 * setDrawFilled(false).
 */
public class LineDataSet implements ILineDataSet {
    /**
     * How points are joined; the app uses straight segments.
     */
    public enum Mode {
        LINEAR
    }

    private final List<Entry> entries;
    private final String label;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
    private int color = Color.BLUE;
    private float lineWidth = 1f;

    public LineDataSet(List<Entry> entries, String label) {
        // A null list throws here; the library's data set takes null as empty and keeps the given
        // list rather than a copy.
        this.entries = new ArrayList<>(entries);
        this.label = label;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        this.axisDependency = dependency;
    }

    @Override
    public YAxis.AxisDependency getAxisDependency() {
        return axisDependency;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public int getColor() {
        return color;
    }

    public void setLineWidth(float width) {
        this.lineWidth = width;
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }

    // The four setters below are accepted as called; the stand-in chart draws plain straight
    // lines whatever they are given.

    public void setDrawValues(boolean enabled) {
    }

    public void setDrawCircles(boolean enabled) {
    }

    public void setMode(Mode mode) {
    }

    public void setDrawFilled(boolean filled) {
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return entries.get(index);
    }

    @Override
    public String getLabel() {
        return label;
    }
}
