// Stand-in for the chart library's Description: a small working replacement with only the members
// this app calls. The app only switches it off, so it carries no text of its own.
package com.github.mikephil.charting.components;

/**
 * This chart never draws it, unlike the library's, which shows its text.
 */
public class Description extends ComponentBase {
}
