/*
 * Stand-in for the fused location provider's LocationResult: a small working replacement with only
 * the members this app calls. It carries one position from android.location.LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;

public final class LocationResult {
    private final Location mLocation;

    LocationResult(Location location) {
        mLocation = location;
    }

    public Location getLastLocation() {
        return mLocation;
    }
}
