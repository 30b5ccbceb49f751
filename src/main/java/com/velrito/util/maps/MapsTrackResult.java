/*
 * Pairs a track's point list with its TrackHelpers summary, both held in final fields that the
 * constructor sets once.
 */
package com.velrito.util.maps;

import com.velrito.struct.MyPoint;
import com.velrito.struct.TrackHelpers;

import java.util.List;

public class MapsTrackResult {
    public final List<MyPoint> points;
    public final TrackHelpers helpers;

    public MapsTrackResult(List<MyPoint> _points, TrackHelpers _helpers){
        points = _points;
        helpers = _helpers;
    }
}
