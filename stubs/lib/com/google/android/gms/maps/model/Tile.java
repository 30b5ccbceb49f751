/*
 * Stand-in for the Google Maps API's Tile: a small working replacement with only the members this
 * app calls (an encoded image and its size).
 */
package com.google.android.gms.maps.model;

public final class Tile {
    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
