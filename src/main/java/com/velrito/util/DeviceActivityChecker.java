/*
 * Sorts a device into an activity state by how old its tail's marker point is, measured against
 * the system clock.
 */
package com.velrito.util;

import com.velrito.struct.MyDevice;
import com.velrito.struct.MyPoint;

public class DeviceActivityChecker {

    public static final int DEVICE_STATE_UNKNOWN = -1;
    public static final int DEVICE_STATE_ACTIVE = 1;
    public static final int DEVICE_STATE_OLD = 2;
    public static final int DEVICE_STATE_VERYOLD = 3;
    public static final int DEVICE_STATE_NODATA = 4;

    private static final int DEVICE_OLD_DELAY = (10 * 60 * 1000);
    private static final int DEVICE_WARNING_DELAY = DEVICE_OLD_DELAY / 2;

    /**
     * Null device gives UNKNOWN and a missing marker point gives NODATA; otherwise the age is
     * compared with a strict greater-than: over 600000 ms is VERYOLD, over 300000 ms is OLD, else
     * ACTIVE. A point 420000 ms old is OLD, while one exactly 300000 ms old, or dated in the
     * future (negative age), is ACTIVE.
     */
    public static int checkDevice(MyDevice  d) {
        int retval = DEVICE_STATE_UNKNOWN;
        if (d != null) {
            MyPoint p = d.taildata.markerPoint;
            if (p != null) {
                long d_date = p.date;
                long cur_date = System.currentTimeMillis();
                long diff = cur_date - d_date;
                if(diff > DEVICE_OLD_DELAY) {
                    retval = DEVICE_STATE_VERYOLD;
                }
                else if(diff > DEVICE_WARNING_DELAY) {
                    retval = DEVICE_STATE_OLD;
                }
                else {
                    retval = DEVICE_STATE_ACTIVE;
                }
            }
            else {
                retval = DEVICE_STATE_NODATA;
            }
        }
        return retval;
    }
}
