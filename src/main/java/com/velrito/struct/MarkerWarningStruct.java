/*
 * Pairs a map marker with a WarningInfo by setting the inherited mk field directly.
 */
package com.velrito.struct;

import com.google.android.gms.maps.model.Marker;

public class MarkerWarningStruct extends MarkerStruct
{
    public WarningInfo info;

    public MarkerWarningStruct(WarningInfo wi, Marker marker)
    {
        info = wi;
        mk = marker;
    }
}
