// Stand-in for the chart library's YAxis: a small working replacement with only the members this
// app calls.
package com.github.mikephil.charting.components;

/**
 * A vertical axis, drawn on the side it belongs to.
 */
public class YAxis extends AxisBase {
    /**
     * The side of the chart whose axis a data set is scaled against.
     */
    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final AxisDependency side;

    public YAxis(AxisDependency side) {
        this.side = side;
    }

    public AxisDependency getAxisDependency() {
        return side;
    }
}
