/*
 * Stand-in for the Google Maps API's PolygonOptions: a small working replacement with only the
 * members this app calls.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
    final List<LatLng> points = new ArrayList<>();
    int fillColor = 0;
    int strokeColor = 0xff000000;
    float strokeWidth = 10.0f;

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng p : points) this.points.add(p);
        return this;
    }

    public PolygonOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    /** Width in screen pixels. */
    public PolygonOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }
}
