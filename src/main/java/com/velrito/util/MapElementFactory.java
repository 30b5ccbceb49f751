/*
 * Prepares map marker templates sized for the screen density once, then places markers and red
 * track lines on one GoogleMap. The constructor decodes and scales the resource icons, draws the
 * track arrow, and stores one MarkerOptions per marker kind. Each add method writes its per-call
 * position, and for some kinds the icon, rotation or flat flag, into that shared template before
 * handing it to the map. Because the templates are reused, a value set in one call stays in place
 * until a later call overwrites it.
 */
package com.velrito.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.velrito.R;
import com.velrito.struct.Cluster;
import com.velrito.struct.ClusterInfo;
import com.velrito.struct.MyDevice;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

public class MapElementFactory {

    /**
     * Template for flat, centered direction arrows along a track; its position and rotation are
     * rewritten on every addArrow call.
     */
    private MarkerOptions mArrowMop;
    private static final int TRACK_ARROW_SIZE = 13;
    private static final int TRACK_WIDTH = 3;
    private static final int TRACK_COLOR = Color.RED;
    private static final int TRACK_ICON_SIZE = 35;
    private MarkerOptions mStopMop;
    private MarkerOptions stopMop;
    private MarkerOptions startMop;
    private MarkerOptions mPolygonNodeMop;
    private MarkerOptions mCheckMop;
    private MarkerOptions mWarMop;
    private MarkerOptions mDevMop;
    private MarkerOptions mDevTitleMop;
    private MarkerOptions mMyPosMop;
    private static final float MYPOS_ICON_SIZE = 40;
    /**
     * Template for cluster markers; it carries no icon until addCluster sets one from the item
     * count.
     */
    private MarkerOptions mClusterMop;

    /**
     * Display density from the context, used to turn the size constants into pixels.
     */
    private float mScale;

    private GoogleMap mMap;
    private ClusterIconMaker mClusterIconMaker;

    public MapElementFactory(Context context, GoogleMap map) {
        mMap = map;
        mScale = context.getResources().getDisplayMetrics().density;
        mClusterIconMaker = new ClusterIconMaker(context);

        // Rounds to the nearest pixel: at density 2.0, 35 * 2.0 + 0.5 = 70.5 truncates to 70, and
        // at 1.5, 52.5 + 0.5 gives 53.
        int newSize = (int) (TRACK_ICON_SIZE * mScale + 0.5f);
        Bitmap stop = BitmapUtils.decodeSampledBitmapFromResource(context.getResources(), R.drawable.stop, newSize, newSize);
        // Scaled again to exactly newSize square, whatever size the decode returned, so these
        // resource icons all come out the same size.
        Bitmap rstop = Bitmap.createScaledBitmap(stop, newSize, newSize, true);
        BitmapDescriptor icoStop = BitmapDescriptorFactory.fromBitmap(rstop);

        stop = BitmapUtils.decodeSampledBitmapFromResource(context.getResources(), R.drawable.point_a, newSize, newSize);
        rstop = Bitmap.createScaledBitmap(stop, newSize, newSize, true);
        BitmapDescriptor icoStart = BitmapDescriptorFactory.fromBitmap(rstop);

        stop = BitmapUtils.decodeSampledBitmapFromResource(context.getResources(), R.drawable.point_b, newSize, newSize);
        rstop = Bitmap.createScaledBitmap(stop, newSize, newSize, true);
        BitmapDescriptor icoStopEnd = BitmapDescriptorFactory.fromBitmap(rstop);

        stop = BitmapUtils.decodeSampledBitmapFromResource(context.getResources(), R.drawable.warning, newSize, newSize);
        rstop = Bitmap.createScaledBitmap(stop, newSize, newSize, true);
        BitmapDescriptor icoWar = BitmapDescriptorFactory.fromBitmap(rstop);

        // The arrow is drawn into its own ARGB bitmap, transparent outside the triangle; at
        // density 2.0 it is 13 * 2.0 + 0.5 = 26.5, so 26 pixels.
        int arrowSize = (int)(TRACK_ARROW_SIZE * mScale + 0.5f);
        Bitmap arrowBitmap = Bitmap.createBitmap(arrowSize, arrowSize, Bitmap.Config.ARGB_8888);
        // newSize is reused here for the smaller polygon node icon, 15 units, before being set
        // again for the my-position icon further down.
        newSize = (int)(15 * mScale + 0.5f);
        stop = BitmapUtils.decodeSampledBitmapFromResource(context.getResources(), R.drawable.ic_polygon_node, newSize, newSize);
        rstop = Bitmap.createScaledBitmap(stop, newSize, newSize, true);
        BitmapDescriptor icoPolygonNode = BitmapDescriptorFactory.fromBitmap(rstop);


        Canvas arrowCanvas = new Canvas(arrowBitmap);
        Paint arrowPaint = new Paint();
        arrowPaint.setAntiAlias(true);
        arrowPaint.setColor(TRACK_COLOR);
        arrowPaint.setStyle(Paint.Style.FILL);
        Path path = new Path();
        // Triangle with its base on the bottom edge and its apex at top centre, so at rotation 0
        // the arrow points up the icon; for size 26 the points are (0,26), (13,0) and (26,26).
        path.moveTo(0, arrowSize);
        path.lineTo(arrowSize/2, 0);
        path.lineTo(arrowSize, arrowSize);
        path.lineTo(0, arrowSize);
        path.close();
        arrowCanvas.drawPath(path, arrowPaint);
        BitmapDescriptor icoArrow = BitmapDescriptorFactory.fromBitmap(arrowBitmap);

        mArrowMop = new MarkerOptions();
        // The centered anchor makes rotation turn the arrow about the track point itself, and flat
        // keeps it lying on the map so the angle is measured against the map rather than the
        // screen.
        mArrowMop.anchor(0.5f, 0.5f);
        mArrowMop.icon(icoArrow);
        mArrowMop.infoWindowAnchor(0.5f, 0.5f);
        mArrowMop.flat(true);

        mStopMop = new MarkerOptions();
        mStopMop.icon(icoStop);

        startMop = new MarkerOptions();
        startMop.icon(icoStart);

        stopMop = new MarkerOptions();
        stopMop.icon(icoStopEnd);

        mPolygonNodeMop = new MarkerOptions();
        mPolygonNodeMop.anchor(0.5f, 0.5f);
        mPolygonNodeMop.icon(icoPolygonNode);

        mCheckMop = new MarkerOptions();
        // Checkpoints use the stock green map pin instead of a resource bitmap.
        mCheckMop.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));

        mWarMop = new MarkerOptions();
        mWarMop.icon(icoWar);

        mDevMop = new MarkerOptions();
        // Device markers are centered on their point; their icon, rotation and flat flag are
        // supplied per call in addDeviceMarker.
        mDevMop.infoWindowAnchor(0.5f, 0.5f);
        mDevMop.anchor(0.5f, 0.5f);

        mDevTitleMop = new MarkerOptions();
        // Anchored at the middle of the icon's left edge, so a title image starts at the point and
        // extends to its right.
        mDevTitleMop.anchor(0f, 0.5f);

        newSize = (int)(MYPOS_ICON_SIZE * mScale + 0.5f);
        mMyPosMop = new MarkerOptions();
        mMyPosMop.title(context.getString(R.string.you_are_here));
        Bitmap myLocationIco = BitmapUtils.decodeSampledBitmapFromResource(context.getResources(), R.drawable.my_location_icon, newSize, newSize);
        Bitmap rmyLocationIco = Bitmap.createScaledBitmap(myLocationIco, newSize, newSize, true);
        BitmapDescriptor icoMyPos = BitmapDescriptorFactory.fromBitmap(rmyLocationIco);
        mMyPosMop.icon(icoMyPos);

        mClusterMop = new MarkerOptions();
    }

    /**
     * The angle is applied as clockwise degrees; pos and angle replace those left by the previous
     * arrow.
     */
    public Marker addArrow(LatLng pos, int angle) {
        mArrowMop.position(pos);
        mArrowMop.rotation(angle);
        return mMap.addMarker(mArrowMop);
    }

    public Marker addStop(LatLng pos) {
        mStopMop.position(pos);
        return mMap.addMarker(mStopMop);
    }

    public Marker addStartIcon(LatLng pos) {
        startMop.position(pos);
        return mMap.addMarker(startMop);
    }

    public Marker addStopIcon(LatLng pos) {
        stopMop.position(pos);
        return mMap.addMarker(stopMop);
    }

    public Marker addWar(LatLng pos) {
        mWarMop.position(pos);
        return mMap.addMarker(mWarMop);
    }

    public Marker addCheck(LatLng pos) {
        mCheckMop.position(pos);
        return mMap.addMarker(mCheckMop);
    }

    public Marker addMyPos(LatLng pos) {
        mMyPosMop.position(pos);
        return mMap.addMarker(mMyPosMop);
    }

    /**
     * isShore decides whether the marker lies flat on the map; all four properties are set on
     * every call, so nothing from the previous device carries over.
     */
    public Marker addDeviceMarker(LatLng pos, BitmapDescriptor ico, int angle, boolean isShore) {
        mDevMop.position(pos);
        mDevMop.icon(ico);
        mDevMop.rotation(angle);
        mDevMop.flat(isShore);
        return mMap.addMarker(mDevMop);
    }

    public Marker addDeviceTitle(LatLng pos, BitmapDescriptor ico) {
        mDevTitleMop.position(pos);
        mDevTitleMop.icon(ico);
        return mMap.addMarker(mDevTitleMop);
    }

    /**
     * The icon is built from the count on every call; for a marker that already exists,
     * updateCluster skips that unless the count changes bucket.
     */
    public Marker addCluster(LatLng pos, int size) {
        mClusterMop.position(pos);
        mClusterMop.icon(mClusterIconMaker.getIcon(size));
        return mMap.addMarker(mClusterMop);
    }

    /**
     * Moves the existing marker to the new cluster position every time, but replaces its icon only
     * when ClusterIconMaker puts the old and new item counts in different buckets. oldItem.items
     * supplies the old count and is not updated here.
     */
    public void updateCluster(ClusterInfo oldItem, Cluster<MyDevice> newItem) {
        oldItem.mk.setPosition(newItem.getPosition());
        if(mClusterIconMaker.getBucket(oldItem.items.size()) != mClusterIconMaker.getBucket(newItem.size())) {
            oldItem.mk.setIcon(mClusterIconMaker.getIcon(newItem.size()));
        }
    }

    public Polyline addLine(List<LatLng> points) {
        // Unlike the markers, each line gets fresh options, so nothing carries over between calls.
        PolylineOptions tOptions = new PolylineOptions();
        tOptions.color(TRACK_COLOR);
        // The width is not truncated: at density 2.0 it is 3 * 2.0 + 0.5 = 6.5 pixels.
        tOptions.width(TRACK_WIDTH * mScale + 0.5f);
        tOptions.addAll(points);
        return mMap.addPolyline(tOptions);
    }

    public Marker addPolygonNode(LatLng pos) {
        mPolygonNodeMop.position(pos);
        return mMap.addMarker(mPolygonNodeMop);
    }

}
