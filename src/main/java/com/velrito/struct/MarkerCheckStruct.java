/*
 * A map marker for a run's checkpoint, carrying the RunCheckInfo and a visit counter that starts
 * at zero.
 */
package com.velrito.struct;

import com.google.android.gms.maps.model.Marker;

public class MarkerCheckStruct extends MarkerStruct
{
    public RunCheckInfo info;
    public int visitCount;
    public MarkerCheckStruct(Marker mk, RunCheckInfo info)
    {
        this.info = info;
        super.mk = mk;
        visitCount = 0;
    }
}
