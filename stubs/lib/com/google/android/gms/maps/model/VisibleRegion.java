/*
 * Stand-in for the Google Maps API's VisibleRegion: a small working replacement with only the
 * members this app calls.
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
