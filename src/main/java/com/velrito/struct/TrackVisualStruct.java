/*
 * Holds every map object drawn for one track: stop, checkpoint, warning and arrow markers, the
 * polylines of its parts, and three single markers. remove() takes each one off the map and resets
 * the holder so it can be filled again.
 */
package com.velrito.struct;

import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

public class TrackVisualStruct {
    public List<MarkerStopStruct> stops = new ArrayList<>();
    public List<MarkerCheckStruct> checks = new ArrayList<>();
    public List<MarkerWarningStruct> warnings = new ArrayList<>();
    public List<MarkerPointStruct> arrows = new ArrayList<>();
    public List<Polyline> trackParts = new ArrayList<>();
    public MarkerPointStruct bufMarker = null;
    public MarkerPointStruct startMarker = null;
    public MarkerPointStruct stopMarker = null;



    /**
     * Objects are removed before each list is cleared, because clearing first would drop the only
     * references to them. Single markers are nulled after removal, so a second call finds only
     * empty lists and nulls and does nothing.
     */
    public void remove() {
        for(MarkerStopStruct markerStopStruct:stops){
            markerStopStruct.mk.remove();
        }
        stops.clear();
        for(MarkerCheckStruct markerCheckStruct:checks){
            markerCheckStruct.remove();
        }
        checks.clear();
        for(MarkerWarningStruct markerWarningStruct:warnings){
            markerWarningStruct.remove();
        }
        warnings.clear();
        for(MarkerPointStruct markerPointStruct:arrows){
            markerPointStruct.remove();
        }
        arrows.clear();
        for(Polyline polyline:trackParts){
            polyline.remove();
        }
        trackParts.clear();
        if (bufMarker != null) {
            bufMarker.remove();
            bufMarker = null;
        }
        if (startMarker != null) {
            startMarker.remove();
            startMarker = null;
        }
        if (stopMarker != null) {
            stopMarker.remove();
            stopMarker = null;
        }
    }
}
