/*
 * One run of track points tagged PART_NORMAL or PART_FAKE. The constructor does not check the tag.
 */
package com.velrito.struct;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class TrackPart {
    public static final int PART_NORMAL = 0;
    public static final int PART_FAKE = 1;
    public List<LatLng> points;
    public int type;

    public TrackPart(List<LatLng> points, int type) {
        this.points = points;
        this.type = type;
    }
}
