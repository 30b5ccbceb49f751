/*
 * Stand-in for the Google Maps API's CameraPosition: a small working replacement with only the
 * members this app calls.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
