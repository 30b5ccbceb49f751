/*
 * Stand-in for the Google Maps API's MarkerOptions: a small working replacement with only the
 * members this app calls. GoogleMap.addMarker copies the values, so one options object can be
 * reused for many markers.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;
    float anchorU = 0.5f;
    float anchorV = 1.0f;
    float infoWindowAnchorU = 0.5f;
    float infoWindowAnchorV = 0.0f;
    float rotation;
    String title;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /** The icon's point (fractions of its width and height) that sits on the position. */
    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    /** The icon's point (fractions of its width and height) under the info window. */
    public MarkerOptions infoWindowAnchor(float u, float v) {
        infoWindowAnchorU = u;
        infoWindowAnchorV = v;
        return this;
    }

    /** Degrees clockwise about the anchor. */
    public MarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    /** The stand-in map has no tilt or bearing, so flat markers are drawn like the others. */
    public MarkerOptions flat(boolean flat) {
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }
}
