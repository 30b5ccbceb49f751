/*
 * Stand-in for the Google Maps API's TileProvider: a small working replacement with only the
 * members this app calls. The stand-in map asks it for each tile it draws, off the main thread.
 */
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile getTile(int x, int y, int zoom);
}
