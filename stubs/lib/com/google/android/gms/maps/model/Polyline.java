/*
 * Stand-in for the Google Maps API's Polyline: a small working replacement with only the members
 * this app calls. Made by GoogleMap.addPolyline.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final MapElements mOwner;
    List<LatLng> mPoints;
    int mColor;
    final float mWidth;

    Polyline(PolylineOptions options, MapElements owner) {
        mOwner = owner;
        mPoints = new ArrayList<>(options.points);
        mColor = options.color;
        mWidth = options.width;
    }

    public void setPoints(List<LatLng> points) {
        mPoints = new ArrayList<>(points);
        mOwner.changed();
    }

    public void setColor(int color) {
        mColor = color;
        mOwner.changed();
    }

    public void remove() {
        mOwner.remove(this);
    }
}
