// Stand-in for the chart library's ValueFormatter: a small working replacement with only the
// members this app calls.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

import java.text.DecimalFormat;

/**
 * Turns axis values into label text; subclasses override getAxisLabel.
 */
public abstract class ValueFormatter {
    private final DecimalFormat plain = new DecimalFormat("0.##");

    public String getAxisLabel(float value, AxisBase axis) {
        return plain.format(value);
    }
}
