// Stand-in for the chart library's MPPointF: a small working replacement with only the members
// this app's marker needs.
package com.github.mikephil.charting.utils;

/**
 * A point in pixels, used as the marker's offset.
 */
public class MPPointF {
    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
