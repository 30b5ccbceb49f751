// Stand-in for the chart library's ColorTemplate: a small working replacement with only the
// members this app calls. The colours are this stand-in's own choice.
package com.github.mikephil.charting.utils;

public class ColorTemplate {
    /**
     * Soft colours that stay apart from each other on a white background.
     */
    public static final int[] PASTEL_COLORS = {
            0xFF5B8DBE, 0xFFE08A4A, 0xFF6DB36D, 0xFFC75F7A, 0xFF9A7BC2
    };
}
