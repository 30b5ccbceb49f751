/*
 * Mutable record of one warning: position, address, message, type code, and begin and end times.
 * The type and times default to -1 and the position to 0,0.
 */
package com.velrito.struct;

import com.google.android.gms.maps.model.LatLng;

public class WarningInfo {
    public String address = "";
    public LatLng pos = new LatLng(0, 0);
    public String msg = "";
    public int type = -1;
    public long timeBegin = -1;
    public long timeEnd = -1;

    public WarningInfo() {
    }

    /**
     * The id argument is stored in type. The address keeps its empty default.
     */
    public WarningInfo(int id, long timeBegin, long timeEnd, LatLng pos, String msg) {
        this.pos = pos;
        this.msg = msg;
        this.type = id;
        this.timeBegin = timeBegin;
        this.timeEnd = timeEnd;
    }

    public WarningInfo(WarningInfo warn) {
        this.pos = warn.pos;
        this.msg = warn.msg;
        this.type = warn.type;
        this.timeBegin = warn.timeBegin;
        this.timeEnd = warn.timeEnd;
    }

    /**
     * Returns a new object through the copy constructor, sharing the same pos and msg references.
     */
    public WarningInfo copy() {
        return new WarningInfo(this);
    }
}
