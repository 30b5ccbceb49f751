/*
 * Stand-in for the Google Maps API's Marker: a small working replacement with only the members
 * this app calls. Made by GoogleMap.addMarker; equal only to itself.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private final MapElements mOwner;
    LatLng mPosition;
    BitmapDescriptor mIcon;
    final float mAnchorU;
    final float mAnchorV;
    final float mInfoWindowAnchorU;
    final float mInfoWindowAnchorV;
    float mRotation;
    final String mTitle;
    boolean mVisible = true;

    Marker(MarkerOptions options, MapElements owner) {
        mOwner = owner;
        mPosition = options.position;
        // A marker without an icon gets the red default pin.
        mIcon = options.icon != null ? options.icon : BitmapDescriptorFactory.defaultMarker(0f);
        mAnchorU = options.anchorU;
        mAnchorV = options.anchorV;
        mInfoWindowAnchorU = options.infoWindowAnchorU;
        mInfoWindowAnchorV = options.infoWindowAnchorV;
        mRotation = options.rotation;
        mTitle = options.title;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
        mOwner.changed();
    }

    public void setRotation(float rotation) {
        mRotation = rotation;
        mOwner.changed();
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
        mOwner.changed();
    }

    /** The stand-in map has no tilt or bearing, so flat markers are drawn like the others. */
    public void setFlat(boolean flat) {
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
        if (!visible) hideInfoWindow();
        mOwner.changed();
    }

    /** Asks the map's InfoWindowAdapter for the window's view each time. */
    public void showInfoWindow() {
        mOwner.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        if (isInfoWindowShown()) mOwner.hideInfoWindow();
    }

    public boolean isInfoWindowShown() {
        return mOwner.mInfoMarker == this;
    }

    public void remove() {
        mOwner.remove(this);
    }
}
