/*
 * Part of the stand-in for the Google Maps API (not a Maps API class): keeps the markers,
 * polylines, polygons and tile overlays of one stand-in GoogleMap and its open info window,
 * draws them on the map view (tiles first) and finds the one under a tap. It lives in this
 * package so that the model classes keep their state package-private.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.List;

public final class MapElements {
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final List<Polygon> mPolygons = new ArrayList<>();
    private final List<TileOverlay> mTileOverlays = new ArrayList<>();
    private View mHost;
    private GoogleMap.InfoWindowAdapter mAdapter;
    Marker mInfoMarker;
    private View mInfoView;
    private boolean mInfoFramed;

    /** The map view: redrawn on every change, and the context of a default info window. */
    public void setHost(View host) {
        mHost = host;
    }

    public void setInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter) {
        mAdapter = adapter;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this);
        mMarkers.add(marker);
        changed();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, this);
        mPolylines.add(polyline);
        changed();
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, this);
        mPolygons.add(polygon);
        changed();
        return polygon;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options, this);
        mTileOverlays.add(overlay);
        return overlay;
    }

    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
        mPolygons.clear();
        mTileOverlays.clear();
        hideInfoWindow();
    }

    void changed() {
        if (mHost != null) mHost.postInvalidate();
    }

    void remove(Object element) {
        mMarkers.remove(element);
        mPolylines.remove(element);
        mPolygons.remove(element);
        mTileOverlays.remove(element);
        if (element == mInfoMarker) hideInfoWindow();
        changed();
    }

    /**
     * Builds the window's view: the adapter's whole window, else its contents in a white frame,
     * else the marker's title in a white frame. With none of these no window is shown.
     */
    void showInfoWindow(Marker marker) {
        View view = null;
        boolean framed = true;
        if (mAdapter != null) {
            view = mAdapter.getInfoWindow(marker);
            framed = view == null;
            if (view == null) view = mAdapter.getInfoContents(marker);
        }
        // The default window shows only the title, where the public map also shows the snippet.
        if (view == null && marker.mTitle != null && mHost != null) {
            TextView title = new TextView(mHost.getContext());
            title.setTextColor(Color.BLACK);
            title.setText(marker.mTitle);
            view = title;
        }
        if (view == null) {
            hideInfoWindow();
            return;
        }
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        mInfoMarker = marker;
        mInfoView = view;
        mInfoFramed = framed;
        changed();
    }

    public void hideInfoWindow() {
        mInfoMarker = null;
        mInfoView = null;
        changed();
    }

    public void draw(Canvas canvas, Projection projection) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (Polygon polygon : mPolygons) {
            Path path = path(polygon.mPoints, projection);
            path.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(polygon.mFillColor);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(polygon.mStrokeColor);
            paint.setStrokeWidth(polygon.mStrokeWidth);
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline polyline : mPolylines) {
            paint.setColor(polyline.mColor);
            paint.setStrokeWidth(polyline.mWidth);
            canvas.drawPath(path(polyline.mPoints, projection), paint);
        }
        for (Marker marker : mMarkers) {
            if (!marker.mVisible) continue;
            Point p = projection.toScreenLocation(marker.mPosition);
            Bitmap icon = marker.mIcon.bitmap;
            canvas.save();
            canvas.rotate(marker.mRotation, p.x, p.y);
            canvas.drawBitmap(icon, p.x - marker.mAnchorU * icon.getWidth(), p.y - marker.mAnchorV * icon.getHeight(), null);
            canvas.restore();
        }
        if (mInfoMarker != null) {
            Rect window = infoWindowRect(projection);
            if (mInfoFramed) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.WHITE);
                canvas.drawRect(window, paint);
            }
            int pad = framePadding();
            canvas.save();
            canvas.translate(window.left + pad, window.top + pad);
            mInfoView.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Draws the tile overlays' tiles of this zoom that cover the view: tile (firstX, firstY) has
     * its top left corner at (left, top) and each tile is size pixels wide. x wraps round the
     * world; rows beyond its north and south edges are skipped.
     */
    public void drawTiles(Canvas canvas, int zoom, int firstX, int firstY, float left, float top, float size) {
        int n = 1 << zoom;
        RectF place = new RectF();
        for (TileOverlay overlay : mTileOverlays) {
            for (int j = 0; top + j * size < mHost.getHeight(); j++) {
                if (firstY + j < 0 || firstY + j >= n) continue;
                for (int i = 0; left + i * size < mHost.getWidth(); i++) {
                    Bitmap tile = overlay.tile(Math.floorMod(firstX + i, n), firstY + j, zoom, this::changed);
                    place.set(left + i * size, top + j * size, left + (i + 1) * size, top + (j + 1) * size);
                    if (tile != null) canvas.drawBitmap(tile, null, place, null);
                }
            }
        }
    }

    /** The topmost visible marker whose icon covers the point, or null. */
    public Marker markerAt(float x, float y, Projection projection) {
        for (int i = mMarkers.size() - 1; i >= 0; --i) {
            Marker marker = mMarkers.get(i);
            if (!marker.mVisible) continue;
            Point p = projection.toScreenLocation(marker.mPosition);
            Bitmap icon = marker.mIcon.bitmap;
            float left = p.x - marker.mAnchorU * icon.getWidth();
            float top = p.y - marker.mAnchorV * icon.getHeight();
            if (x >= left && x <= left + icon.getWidth() && y >= top && y <= top + icon.getHeight()) return marker;
        }
        return null;
    }

    /** The marker whose open info window covers the point, or null. */
    public Marker infoWindowAt(float x, float y, Projection projection) {
        if (mInfoMarker == null) return null;
        return infoWindowRect(projection).contains((int) x, (int) y) ? mInfoMarker : null;
    }

    /** The window sits centred above the icon's info window anchor. */
    private Rect infoWindowRect(Projection projection) {
        Marker marker = mInfoMarker;
        Point p = projection.toScreenLocation(marker.mPosition);
        Bitmap icon = marker.mIcon.bitmap;
        int x = p.x + Math.round((marker.mInfoWindowAnchorU - marker.mAnchorU) * icon.getWidth());
        int y = p.y + Math.round((marker.mInfoWindowAnchorV - marker.mAnchorV) * icon.getHeight());
        int pad = framePadding();
        int w = mInfoView.getWidth() + 2 * pad;
        int h = mInfoView.getHeight() + 2 * pad;
        return new Rect(x - w / 2, y - h, x - w / 2 + w, y);
    }

    private int framePadding() {
        return mInfoFramed && mHost != null ? Math.round(8 * mHost.getResources().getDisplayMetrics().density) : 0;
    }

    private static Path path(List<LatLng> points, Projection projection) {
        Path path = new Path();
        for (int i = 0; i < points.size(); ++i) {
            Point p = projection.toScreenLocation(points.get(i));
            if (i == 0) path.moveTo(p.x, p.y);
            else path.lineTo(p.x, p.y);
        }
        return path;
    }
}
