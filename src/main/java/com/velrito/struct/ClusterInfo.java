/*
 * Pairs a map marker with the list of device strings that the marker stands for.
 */
package com.velrito.struct;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

// Cluster of devices marker
public class ClusterInfo extends MarkerStruct {
    /** Devices list. */
    public List<String> items;

    public ClusterInfo() {
        items = new ArrayList<String>();
    }

    /**
     * Keeps dl itself rather than a copy, so the caller's list and this cluster see each other's
     * changes.
     */
    public ClusterInfo(Marker mk, List<String> dl) {
        this.mk = mk;
        this.items = dl;
    }

    public int size() {
        return items.size();
    }
}
