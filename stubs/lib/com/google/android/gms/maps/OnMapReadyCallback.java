/*
 * Stand-in for the Google Maps API's OnMapReadyCallback: a small working replacement with only the
 * members this app calls.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
