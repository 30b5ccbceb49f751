/*
 * Bundles the results of one track: its parts, stops, checkpoint runs, warnings, and start and
 * stop points. It is filled only in the constructor, and the getters return the same list objects
 * that were passed in, not copies.
 */
package com.velrito.struct;

import java.util.List;

public class MyTrackStruck {
    private List<TrackPart> trackParts;
    private List<StopInfo> stops;
    private List<RunCheckInfo> mChecks;
    private List<WarningInfo> wars;
    private MyPoint myPointStart;
    private MyPoint myPointStop;

    public MyTrackStruck(List<TrackPart> trackParts, List<StopInfo> stops, List<RunCheckInfo> mChecks, List<WarningInfo> wars, MyPoint myPointStart, MyPoint myPointStop) {
        this.trackParts = trackParts;
        this.stops = stops;
        this.mChecks = mChecks;
        this.wars = wars;
        this.myPointStart = myPointStart;
        this.myPointStop = myPointStop;
    }

    public List<TrackPart> getTrackParts() {
        return trackParts;
    }

    public List<StopInfo> getStops() {
        return stops;
    }

    public List<RunCheckInfo> getmChecks() {
        return mChecks;
    }

    public List<WarningInfo> getWars() {
        return wars;
    }

    public MyPoint getMyPointStart() {
        return myPointStart;
    }

    public MyPoint getMyPointStop() {
        return myPointStop;
    }
}
