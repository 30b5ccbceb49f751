/*
 * Stand-in for the Google Maps API's TileProvider: a small working replacement with only the
 * members this app calls. The stand-in map draws no tiles, so it never asks a provider.
 */
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile getTile(int x, int y, int zoom);
}
