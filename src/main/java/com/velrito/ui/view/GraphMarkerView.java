package com.velrito.ui.view;

import android.content.Context;
import android.widget.TextView;

import com.velrito.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.Locale;

/**
 * Box shown above the selected chart point with the point's value. Only the value is shown: x is
 * seconds from a start time the chart keeps to itself, so it would not be a wall-clock time here.
 */
public class GraphMarkerView extends MarkerView {

    private final TextView mText;

    public GraphMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        mText = (TextView) findViewById(R.id.graph_marker_text);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // Locale.US keeps a dot as the decimal mark on every device; two decimals, so 3.14159
        // shows as 3.14.
        mText.setText(String.format(Locale.US, "%.2f", e.getY()));
        // This runs after setText so that the measure and layout done by the base class include
        // the new text.
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // This centres the box on the point horizontally and puts its bottom edge on the point, so
        // the box sits above it.
        return new MPPointF(-(getWidth() / 2f), -getHeight());
    }
}
