/*
 * Stand-in for the Google Maps API's BitmapDescriptor: a small working replacement that holds the
 * marker icon's Bitmap. Made by BitmapDescriptorFactory.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
