/*
 * Stand-in for the fused location provider's LocationCallback: a small working replacement with
 * only the members this app calls.
 */
package com.google.android.gms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
