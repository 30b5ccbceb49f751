/*
 * Describes a check point by coordinates, name and address, defaulting to (0,0) and empty strings.
 */
package com.velrito.struct;

import com.google.android.gms.maps.model.LatLng;

public class CheckPointInfo {
    public LatLng coords;
    public String name;
    public String addr;

    public CheckPointInfo() {
        coords = new LatLng(0, 0);
        name = "";
        addr = "";
    }
}
