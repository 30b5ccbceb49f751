/*
 * Holds a map camera position: a LatLng centre and a zoom level.
 */
package com.velrito.struct;

import com.google.android.gms.maps.model.LatLng;

public class MyMapPosition {
    public final LatLng pos;
    public final float zoom;

    public MyMapPosition(LatLng p, float z) {
        pos = p;
        zoom = z;
    }
}
