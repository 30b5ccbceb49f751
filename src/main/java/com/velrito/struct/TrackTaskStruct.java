/*
 * Holds a LatLngBounds together with a string s in public mutable fields.
 */
package com.velrito.struct;

import com.google.android.gms.maps.model.LatLngBounds;

public class TrackTaskStruct {
    public LatLngBounds bnd;
    public String s;

    public TrackTaskStruct(LatLngBounds bnd, String s) {
        this.bnd = bnd;
        this.s = s;
    }
}
