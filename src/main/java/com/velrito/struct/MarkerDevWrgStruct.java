/*
 * Pairs a map marker with a DevWrgInfo record by setting the inherited mk field directly.
 */
package com.velrito.struct;

import com.google.android.gms.maps.model.Marker;

public class MarkerDevWrgStruct extends MarkerStruct
{
    public DevWrgInfo info;

    public MarkerDevWrgStruct(DevWrgInfo wrgInfo, Marker marker)
    {
        info = wrgInfo;
        mk = marker;
    }
}
