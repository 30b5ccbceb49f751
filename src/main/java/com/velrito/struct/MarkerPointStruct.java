/*
 * Pairs a map marker with a MyPoint, which is stored in mp.
 */
package com.velrito.struct;

import com.google.android.gms.maps.model.Marker;

public class MarkerPointStruct extends MarkerStruct
{
    public MyPoint mp;

    public MarkerPointStruct(MyPoint mp, Marker mk)
    {
        this.mp = mp;
        super.mk = mk;
    }
}
