/*
 * Stand-in for the fused location provider's FusedLocationProviderClient: a small working
 * replacement with only the members this app calls. It hands the request on to
 * android.location.LocationManager's GPS provider, so a Robolectric run can feed positions
 * through ShadowLocationManager.simulateLocation, and gives each position to the callback as a
 * LocationResult.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager mManager;
    private final Map<LocationCallback, LocationListener> mListeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Asking again with the same callback replaces its earlier request. */
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(location));
            }
        };
        mListeners.put(callback, listener);
        // Only the interval is passed on, to the GPS provider; the real client also weighs the
        // request's priority.
        mManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f, listener, looper);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = mListeners.remove(callback);
        if (listener != null) mManager.removeUpdates(listener);
    }
}
