// Stand-in for the chart library's Highlight: a small working replacement with only the members
// this app's marker needs.
package com.github.mikephil.charting.highlight;

/**
 * The entry picked by a touch; the marker reads nothing from it.
 */
public class Highlight {
}
