// Stand-in for the chart library's ILineDataSet: a small working replacement with only the members
// this app and the stand-in chart use.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {
    int getColor();

    float getLineWidth();

    YAxis.AxisDependency getAxisDependency();

    int getEntryCount();

    Entry getEntryForIndex(int index);

    String getLabel();
}
