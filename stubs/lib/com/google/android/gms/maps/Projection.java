/*
 * Stand-in for the Google Maps API's Projection: a small working replacement with only the members
 * this app calls. Web Mercator on the map view: at zoom z the world is 256 * 2^z dp wide, the
 * camera target is at the view's centre, north is up.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    final double mCenterX;
    final double mCenterY;
    final double mScale;
    final int width;
    final int height;

    Projection(LatLng target, float zoom, float density, int width, int height) {
        mCenterX = worldX(target.longitude);
        mCenterY = worldY(target.latitude);
        mScale = 256.0 * density * Math.pow(2.0, zoom);
        this.width = width;
        this.height = height;
    }

    /** Points east or west of the target are placed on the nearest copy of the world. */
    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - mCenterX;
        dx -= Math.round(dx);
        double dy = worldY(location.latitude) - mCenterY;
        return new Point((int) Math.round(width / 2.0 + dx * mScale), (int) Math.round(height / 2.0 + dy * mScale));
    }

    LatLng fromScreenLocation(float x, float y) {
        double wx = mCenterX + (x - width / 2.0) / mScale;
        double wy = Math.max(0.0, Math.min(1.0, mCenterY + (y - height / 2.0) / mScale));
        return new LatLng(latitude(wy), longitude(wx));
    }

    /** When the view is wider than the world, the bounds take every longitude. */
    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromScreenLocation(0, height);
        LatLng northeast = fromScreenLocation(width, 0);
        if (width >= mScale) {
            southwest = new LatLng(southwest.latitude, -180.0);
            northeast = new LatLng(northeast.latitude, 180.0);
        }
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    /** West edge 0, east edge 1. */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** North edge (about 85.05 degrees) 0, south edge 1. */
    static double worldY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return Math.max(0.0, Math.min(1.0, 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)));
    }

    static double longitude(double worldX) {
        return worldX * 360.0 - 180.0;
    }

    static double latitude(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
    }
}
