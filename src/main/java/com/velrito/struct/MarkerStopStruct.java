/*
 * Pairs a map marker with a StopInfo, storing the marker in the inherited mk field.
 */
package com.velrito.struct;

import com.google.android.gms.maps.model.Marker;

public class MarkerStopStruct extends MarkerStruct
{
    public StopInfo info;
    public MarkerStopStruct(StopInfo info, Marker mk)
    {
        this.info = info;
        super.mk = mk;
    }
}
