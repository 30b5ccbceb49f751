/*
 * Stand-in for the Google Maps API's TileOverlay: a small working replacement with only the
 * members this app calls. Made by GoogleMap.addTileOverlay. The stand-in map keeps the overlay
 * but fetches and draws no tiles (no network), so there is no tile cache to clear.
 */
package com.google.android.gms.maps.model;

public final class TileOverlay {
    private final MapElements mOwner;
    final TileProvider mTileProvider;

    TileOverlay(TileOverlayOptions options, MapElements owner) {
        mOwner = owner;
        mTileProvider = options.tileProvider;
    }

    public void clearTileCache() {
    }

    public void remove() {
        mOwner.remove(this);
    }
}
