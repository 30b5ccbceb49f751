/*
 * Stand-in for the Google Maps API's Polygon: a small working replacement with only the members
 * this app calls. Made by GoogleMap.addPolygon.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final MapElements mOwner;
    List<LatLng> mPoints;
    final int mFillColor;
    final int mStrokeColor;
    final float mStrokeWidth;

    Polygon(PolygonOptions options, MapElements owner) {
        mOwner = owner;
        mPoints = new ArrayList<>(options.points);
        mFillColor = options.fillColor;
        mStrokeColor = options.strokeColor;
        mStrokeWidth = options.strokeWidth;
    }

    public void setPoints(List<LatLng> points) {
        mPoints = new ArrayList<>(points);
        mOwner.changed();
    }

    public void remove() {
        mOwner.remove(this);
    }
}
