/*
 * Stand-in for the Google Maps API's BitmapDescriptorFactory: a small working replacement with
 * only the members this app calls.
 */
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

public final class BitmapDescriptorFactory {
    public static final float HUE_GREEN = 120.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }

    /** A plain pin in the given hue: a disc with a point at the bottom centre. */
    public static BitmapDescriptor defaultMarker(float hue) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        int w = Math.round(22 * density);
        int h = Math.round(34 * density);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.HSVToColor(new float[]{hue, 1f, 0.9f}));
        canvas.drawCircle(w / 2f, w / 2f, w / 2f, paint);
        Path point = new Path();
        point.moveTo(w * 0.15f, w * 0.8f);
        point.lineTo(w / 2f, h);
        point.lineTo(w * 0.85f, w * 0.8f);
        point.close();
        canvas.drawPath(point, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(w / 2f, w / 2f, w / 6f, paint);
        return new BitmapDescriptor(bitmap);
    }
}
