/*
 * Mutable record of a stop: position, address, begin and end times, and string key-value pairs.
 * Times default to -1 and the position to 0,0 when unset.
 */
package com.velrito.struct;

import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class StopInfo {

    /**
     * Each StopInfo owns its own list. The constructors add the given pairs into it rather than
     * keeping the caller's list.
     */
    public List<Pair<String, String>> params = new ArrayList<>();
    public LatLng pos = new LatLng(0, 0);
    public String address = "";
    public long timeBegin = -1;
    public long timeEnd = -1;

    public StopInfo() {
    }

    /**
     * The address is not set here, so it keeps its empty-string default.
     */
    public StopInfo(long timeBegin, long timeEnd, LatLng pos, List<Pair<String, String>> params) {
        this.params.addAll(params);
        this.pos = pos;
        this.timeBegin = timeBegin;
        this.timeEnd = timeEnd;
    }

    public StopInfo(StopInfo stop) {
        this.params.addAll(stop.params);
        this.pos = stop.pos;
        this.timeBegin = stop.timeBegin;
        this.timeEnd = stop.timeEnd;
    }

    /**
     * The copy gets a new params list, but it holds the same Pair objects, so later edits to
     * either list don't reach the other.
     */
    public StopInfo copy() {
        return new StopInfo(this);
    }
}
