package com.velrito.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

/**
 * Makes the cluster marker: a filled circle with the number of devices in it. Counts below the
 * first bucket are shown exactly, larger ones as the bucket with a plus ("10+", "20+", ...), so
 * the icon depends on the bucket only.
 */
public class ClusterIconMaker {

    private static final int[] BUCKETS = {10, 20, 50, 100, 200, 500, 1000};
    private static final int ICON_SIZE = 40; // dp
    private static final int CIRCLE_COLOR = 0xff1e88e5;
    private static final int STROKE_COLOR = Color.WHITE;
    private static final int TEXT_COLOR = Color.WHITE;

    private final float mScale;

    public ClusterIconMaker(Context context) {
        mScale = context.getResources().getDisplayMetrics().density;
    }

    /**
     * The count itself below 10, else the largest bucket not above the count.
     */
    public int getBucket(int size) {
        // Counts below 10, including 0 and negatives, come back unchanged.
        if (size < BUCKETS[0]) {
            return size;
        }
        // For example, 35 gives 20 and 199 gives 100. Anything from 1000 up falls through to the
        // last bucket.
        for (int i = 0; i < BUCKETS.length - 1; i++) {
            if (size < BUCKETS[i + 1]) {
                return BUCKETS[i];
            }
        }
        return BUCKETS[BUCKETS.length - 1];
    }

    public BitmapDescriptor getIcon(int size) {
        int bucket = getBucket(size);
        String text = bucket < BUCKETS[0] ? String.valueOf(bucket) : bucket + "+";

        // This rounds to whole pixels: 40 dp at density 1.5 is 60 px.
        int px = (int) (ICON_SIZE * mScale + 0.5f);
        float stroke = 2 * mScale;
        Bitmap bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float center = px / 2f;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(STROKE_COLOR);
        // The white disc at full radius shows only as a ring of 2 dp width around the blue disc
        // drawn over it.
        canvas.drawCircle(center, center, center, paint);
        paint.setColor(CIRCLE_COLOR);
        canvas.drawCircle(center, center, center - stroke, paint);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(TEXT_COLOR);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        textPaint.setTextSize(px / 3f);
        // ascent is negative, so this baseline centres the span from ascent to descent on the
        // circle's centre.
        float y = center - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, center, y, textPaint);

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }
}
