/*
 * Stand-in for the Google Maps API's UiSettings: a small working replacement with only the members
 * this app calls. The stand-in map draws no toolbar, zoom controls or compass, so these settings
 * change nothing.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }
}
