// Stand-in for the chart library's XAxis: a small working replacement with only the members this
// app calls. The stand-in chart draws it along the bottom.
package com.github.mikephil.charting.components;

/**
 * The library's XAxis defaults to the top of the chart.
 */
public class XAxis extends AxisBase {
}
