/*
 * Base holder for one map marker. remove takes the marker off the map and clears mk, so any later
 * call does nothing.
 */
package com.velrito.struct;

import com.google.android.gms.maps.model.Marker;

public class MarkerStruct
{
    public Marker mk;
    public MarkerStruct() {}
    public MarkerStruct(Marker mk)
    {
        this.mk = mk;
    }
    public void remove()
    {
        if (mk != null)
        {
            mk.remove();
            mk = null;
        }
    }
}
