/*
 * Stand-in for the Google Maps API's GoogleMap: a small working replacement with only the members
 * this app calls (no Play services, no base map of its own, no network). It keeps the markers,
 * polylines, polygons and tile overlays, and the camera (target and zoom); draws on a plain light
 * background the tile overlays' tiles (at the camera's zoom rounded, asked of their TileProvider),
 * then the polygons, lines and markers; pans on a drag and calls the app's map, marker and info
 * window listeners on a tap. Camera moves take effect at once; their callbacks and the camera
 * idle listener are posted on the main looper.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapElements;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final int ANIMATION_MS = 300;
    private static final float MAX_ZOOM = 21f;
    private static final int BACKGROUND = 0xfff2efe9;
    private static final int BACKGROUND_NONE = 0xfffafafa;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        /** Returning false lets the map open the marker's info window and centre on it. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface InfoWindowAdapter {
        /** The whole window, or null to ask getInfoContents. */
        View getInfoWindow(Marker marker);

        /** The window's contents in a plain frame, or null for the default window. */
        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapElements mElements = new MapElements();
    private final UiSettings mUiSettings = new UiSettings();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private LatLng mTarget = new LatLng(0, 0);
    private float mZoom = 2f;
    private int mMapType = MAP_TYPE_NORMAL;
    private View mView;
    private float mDensity = 1f;
    private OnMapClickListener mMapClickListener;
    private OnMarkerClickListener mMarkerClickListener;
    private OnInfoWindowClickListener mInfoWindowClickListener;
    private OnCameraIdleListener mCameraIdleListener;
    private Runnable mAnimationEnd;
    private CancelableCallback mAnimationCallback;
    private boolean mDragged;

    GoogleMap() {
    }

    /** Made by SupportMapFragment for each of its views. */
    View newView(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
        // Only drags and single taps: no pinch, double-tap zoom or fling, all of which the public
        // map handles.
        final GestureDetector gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                drag(distanceX, distanceY);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                tap(e.getX(), e.getY());
                return true;
            }
        });
        mView = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                canvas.drawColor(mMapType == MAP_TYPE_NONE ? BACKGROUND_NONE : BACKGROUND);
                Projection projection = getProjection();
                drawTiles(canvas, projection);
                mElements.draw(canvas, projection);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                gestures.onTouchEvent(event);
                int action = event.getActionMasked();
                if (mDragged && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
                    mDragged = false;
                    cameraIdle();
                }
                return true;
            }
        };
        mElements.setHost(mView);
        return mView;
    }

    public final UiSettings getUiSettings() {
        return mUiSettings;
    }

    /**
     * Only MAP_TYPE_NONE has any effect: it changes the plain background, since no base map is
     * drawn for any type.
     */
    public final void setMapType(int type) {
        mMapType = type;
        redraw();
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mCameraIdleListener = listener;
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mElements.setInfoWindowAdapter(adapter);
    }

    public final Marker addMarker(MarkerOptions options) {
        return mElements.addMarker(options);
    }

    public final Polyline addPolyline(PolylineOptions options) {
        return mElements.addPolyline(options);
    }

    public final Polygon addPolygon(PolygonOptions options) {
        return mElements.addPolygon(options);
    }

    public final TileOverlay addTileOverlay(TileOverlayOptions options) {
        return mElements.addTileOverlay(options);
    }

    /** Removes every marker, polyline, polygon and tile overlay. */
    public final void clear() {
        mElements.clear();
    }

    public final CameraPosition getCameraPosition() {
        return new CameraPosition(mTarget, mZoom);
    }

    /** A projection of the current camera on the view's current size. */
    public final Projection getProjection() {
        int width = mView != null ? mView.getWidth() : 0;
        int height = mView != null ? mView.getHeight() : 0;
        return new Projection(mTarget, mZoom, mDensity, width, height);
    }

    public final void moveCamera(CameraUpdate update) {
        stopAnimation();
        apply(update);
        mHandler.post(this::cameraIdle);
    }

    public final void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, ANIMATION_MS, callback);
    }

    /** The camera moves at once; the callback's onFinish comes after the duration. */
    public final void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        stopAnimation();
        apply(update);
        mAnimationCallback = callback;
        mAnimationEnd = new Runnable() {
            @Override
            public void run() {
                mAnimationEnd = null;
                mAnimationCallback = null;
                if (callback != null) callback.onFinish();
                cameraIdle();
            }
        };
        mHandler.postDelayed(mAnimationEnd, durationMs);
    }

    /** A running animation's callback gets onCancel. */
    public final void stopAnimation() {
        if (mAnimationEnd == null) return;
        mHandler.removeCallbacks(mAnimationEnd);
        CancelableCallback callback = mAnimationCallback;
        mAnimationEnd = null;
        mAnimationCallback = null;
        if (callback != null) callback.onCancel();
    }

    private void apply(CameraUpdate update) {
        if (update.bounds != null) {
            fit(update.bounds, update.padding);
        } else {
            mTarget = update.target;
            mZoom = Math.max(0f, Math.min(MAX_ZOOM, update.zoom));
        }
        redraw();
    }

    /** Centres the bounds and takes the largest zoom at which they fit inside the padding. */
    private void fit(LatLngBounds bounds, int padding) {
        double west = Projection.worldX(bounds.southwest.longitude);
        double east = Projection.worldX(bounds.northeast.longitude);
        if (east < west) east += 1.0;
        double north = Projection.worldY(bounds.northeast.latitude);
        double south = Projection.worldY(bounds.southwest.latitude);
        Projection projection = getProjection();
        double worldAtZoom0 = 256.0 * mDensity;
        // Before layout the view size is 0 and only 1 pixel is fitted, where the public map throws
        // IllegalStateException.
        double zoomX = Math.log(Math.max(1, projection.width - 2 * padding) / ((east - west) * worldAtZoom0)) / Math.log(2);
        double zoomY = Math.log(Math.max(1, projection.height - 2 * padding) / ((south - north) * worldAtZoom0)) / Math.log(2);
        mZoom = (float) Math.max(0.0, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));
        mTarget = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
    }

    private void drag(float dx, float dy) {
        if (!mDragged) {
            stopAnimation();
            mDragged = true;
        }
        Projection projection = getProjection();
        mTarget = projection.fromScreenLocation(projection.width / 2f + dx, projection.height / 2f + dy);
        redraw();
    }

    private void tap(float x, float y) {
        Projection projection = getProjection();
        Marker window = mElements.infoWindowAt(x, y, projection);
        if (window != null) {
            if (mInfoWindowClickListener != null) mInfoWindowClickListener.onInfoWindowClick(window);
            return;
        }
        Marker marker = mElements.markerAt(x, y, projection);
        if (marker != null) {
            if (mMarkerClickListener == null || !mMarkerClickListener.onMarkerClick(marker)) {
                marker.showInfoWindow();
                animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), mZoom), null);
            }
            return;
        }
        mElements.hideInfoWindow();
        if (mMapClickListener != null) mMapClickListener.onMapClick(projection.fromScreenLocation(x, y));
    }

    private void cameraIdle() {
        if (mCameraIdleListener != null) mCameraIdleListener.onCameraIdle();
    }

    /** Finds the tile (x from the west, y from the north) in the view's top left corner at the tile zoom; MapElements draws from there. */
    private void drawTiles(Canvas canvas, Projection projection) {
        int zoom = Math.round(mZoom);
        double size = projection.mScale / (1 << zoom);
        double left = projection.width / 2.0 - projection.mCenterX * projection.mScale;
        double top = projection.height / 2.0 - projection.mCenterY * projection.mScale;
        int firstX = (int) Math.floor(-left / size);
        int firstY = (int) Math.floor(-top / size);
        mElements.drawTiles(canvas, zoom, firstX, firstY, (float) (left + firstX * size), (float) (top + firstY * size),
                (float) size);
    }

    private void redraw() {
        if (mView != null) mView.invalidate();
    }
}
