/*
 * Stand-in for the fused location provider's LocationSettingsResponse: a small working replacement
 * with only the members this app calls (none: the app only waits for it).
 */
package com.google.android.gms.location;

public final class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
