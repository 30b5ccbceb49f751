/*
 * Hosts a Google map and keeps its overlays in step with data that callers push in. getMapAsync
 * supplies the map once, and setUpMap then registers the listeners, resets every cached overlay
 * list, applies the map type, restores the saved camera and reports ACTION_SETUP_MAP through
 * sendMessage. The update methods for device markers, track parts, arrows, clusters, device
 * warnings and the polygon reuse existing markers by list index: they move them, create any extra
 * ones through MapElementFactory, and trim the surplus with setSizeForListMarker or
 * setSizeForListLine. User actions go back to the host as messages: map taps, camera idle, device
 * taps, and a stop-tracking message when a one-finger drag is seen in the touch wrapper. mapMode
 * decides which updates run, and InfoWindowState records which info window is open so it can be
 * reopened after a redraw.
 */
package com.velrito.ui.fragment;

import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.velrito.BaseFragment;
import com.velrito.R;
import com.velrito.struct.Cluster;
import com.velrito.struct.ClusterInfo;
import com.velrito.struct.DevWrgInfo;
import com.velrito.struct.DeviceVisualStruct;
import com.velrito.struct.InfoWindowState;
import com.velrito.struct.MarkerCheckStruct;
import com.velrito.struct.MarkerDevWrgStruct;
import com.velrito.struct.MarkerPointStruct;
import com.velrito.struct.MarkerStopStruct;
import com.velrito.struct.MarkerStruct;
import com.velrito.struct.MarkerWarningStruct;
import com.velrito.struct.MyDevice;
import com.velrito.struct.MyDeviceList;
import com.velrito.struct.MyMapPosition;
import com.velrito.struct.MyPoint;
import com.velrito.struct.MyTrackStruck;
import com.velrito.struct.RunCheckInfo;
import com.velrito.struct.StopInfo;
import com.velrito.struct.TrackPart;
import com.velrito.struct.TrackVisualStruct;
import com.velrito.struct.UserSettings;
import com.velrito.struct.WarningInfo;
import com.velrito.ui.view.MyTouchableWrapper;
import com.velrito.util.DevIconFactory;
import com.velrito.util.DevTitleMaker;
import com.velrito.util.InfoWindowMaker;
import com.velrito.util.MapElementFactory;
import com.velrito.util.MyTileProvider;
import com.velrito.util.maps.MapMode;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements the map click, marker click, info-window click and info-window adapter callbacks,
 * which setUpMap registers on the map, and the wrapper touch callback, which onCreateView
 * registers on the layout's touch wrapper.
 */
public class MyMapFragment extends BaseFragment implements GoogleMap.OnMapClickListener, MyTouchableWrapper.WrapperTouchListener
        , GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.InfoWindowAdapter {
    private static final String LOG_TAG = "MyMapFragment";

    /**
     * Bundle key for the tapped LatLng sent with ACTION_CLICK_MAP.
     */
    public static final String ARG_POINT = "ARG_POINT";
    public static final String ARG_CAM_POS = "ARG_CAM_POS";
    /**
     * Bundle key for the device key sent with ACTION_CLICK_DEVICE, the same string that keys
     * mVisDevs.
     */
    public static final String ARG_IMEI = "ARG_IMEI";

    /**
     * Sent once setUpMap has finished, so the host knows the map is ready and can push all data
     * again.
     */
    public static final int ACTION_SETUP_MAP = 1003;

    /**
     * Action codes passed to sendMessage; each one is sent with a Bundle, which is empty except
     * for clicks.
     */
    public static final int ACTION_CLICK_MAP = 1000;
    public static final int ACTION_CAM_CHANGE = 1001;
    public static final int ACTION_STOP_TRACKING = 1002;
    public static final int ACTION_CLICK_DEVICE = 1004;

    private GoogleMap mMap;
    /**
     * Completion callback for the zoomed cameraMove; on either finish or cancel it releases
     * mAnimateFlag so the next camera request can proceed.
     */
    private GoogleMap.CancelableCallback mCanc;
    /**
     * True while a zoomed animation started by cameraMove(LatLng, float) is running; the other
     * cameraMove overloads return false without moving while it is set.
     */
    private AtomicBoolean mAnimateFlag;
    /**
     * Wall-clock time in ms of the last throttled animation; the no-zoom and bounds overloads
     * refuse to start a new one within 500 ms of it.
     */
    private long mAnimateTime;

    /**
     * Tile overlay present only while the settings map type is 4; refreshMapType removes it before
     * applying any type.
     */
    private TileOverlay mOpenStreetMap;

    private LatLngBounds mReqCamMoveBnd;//требуемый охват камеры

    /**
     * Marker type codes for centerMarker, whose switch handles types 2 to 5; any other value
     * leaves the marker null, so the call does nothing.
     */
    public static final int MARKER_TYPE_DEVICE = 1;
    public static final int MARKER_TYPE_TRACK_STOP = 2;
    public static final int MARKER_TYPE_TRACK_CHECK = 3;
    public static final int MARKER_TYPE_TRACK_WRG = 4;
    public static final int MARKER_TYPE_DEV_WRG = 5;



    private MapElementFactory mMapElFact;


    /**
     * Device overlays (icon, title, tail) keyed by the device key that was passed to
     * updateDeviceMarker.
     */
    private Map<String, DeviceVisualStruct> mVisDevs;//visual structures for devices
    private Marker mMyPosMarker;
    /**
     * Track overlays: polyline parts, stop, check and warning markers, direction arrows, start and
     * stop markers, and the single buffered point marker.
     */
    private TrackVisualStruct mTrVisStr;
    /**
     * Cluster markers reused by position in updateClusters; the position is also what mWinState
     * stores for an open cluster window.
     */
    private ArrayList<ClusterInfo> mClasters;
    /**
     * Device warning markers, kept in the same order as the last list passed to updateDevWarnings,
     * so centerMarker can address them by index.
     */
    private List<MarkerDevWrgStruct> mDevWarnings;
    private Polygon mPolygon;
    /**
     * One draggable-style node marker per polygon vertex, matched to the vertex list by index.
     */
    private List<MarkerStruct> mPolygonNodes = new ArrayList<>();

    /**
     * Finger state for onWrapperTouch: 0 released, 1 one finger down, higher values count extra
     * pointers, and -1 means re-anchor at the next event.
     */
    private int mPress;
    /**
     * Screen position where the current press started, used to measure drag distance.
     */
    private float mFirstX, mFirstY;

    private InfoWindowMaker mInfoMaker;
    /**
     * Describes the info window that was last shown; its needWork flag asks updateDeviceMarker to
     * reopen a device window after a redraw.
     */
    private InfoWindowState mWinState;

    private DevIconFactory mDevFactory;

    /**
     * Current display mode; POLYGON_MODE and DISABLE_DEVICES_ON_TRACK_MODE make several update
     * methods return early.
     */
    private MapMode mapMode = MapMode.NORMAL_MODE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAnimateFlag = new AtomicBoolean(false);
        // Shared by every zoomed animation so that both ways an animation can end release the busy
        // flag.
        mCanc = new GoogleMap.CancelableCallback() {
            @Override
            public void onCancel() {
                mAnimateFlag.set(false);
            }

            @Override
            public void onFinish() {
                mAnimateFlag.set(false);
            }
        };
        mVisDevs = new HashMap<>();
        mTrVisStr = new TrackVisualStruct();
        mClasters = new ArrayList<>();
        mDevWarnings = new ArrayList<>();
        mInfoMaker = new InfoWindowMaker(getActivity());
        mWinState = new InfoWindowState();
        mDevFactory = new DevIconFactory(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain a MyTouchableWrapper with id touch_wrapper and a child
        // SupportMapFragment with id map.
        View view = inflater.inflate(R.layout.maplayout, container, false);
        MyTouchableWrapper wr = ((MyTouchableWrapper) view.findViewById(R.id.touch_wrapper));
        // Registering here lets onWrapperTouch see raw touch events before the map consumes them.
        wr.setListener(this);
        setUpMapIfNeeded();

        Log.d("DROIDFLEETRIWLOGTAG", "HasMap: " + hasMap());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks for the map again in case the first request found no child fragment; once mMap is
        // set the call does nothing.
        setUpMapIfNeeded();
    }

    @Override
    public void onPause() {
        // Clears the icon cache when leaving the screen; setUpMap clears it again when a map is
        // attached.
        mDevFactory.clear();
        super.onPause();
    }
    /**
     * Requests the map only while mMap is null; the async callback assigns the field and runs
     * setUpMap once for that map.
     */
    private void setUpMapIfNeeded()
    {

        Log.d("DROIDFLEETRIWLOGTAG", "mMap " + hasMap());


        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {

            // Try to obtain the map from the SupportMapFragment.
            SupportMapFragment supportMapFragment = (SupportMapFragment) this.getChildFragmentManager().findFragmentById(R.id.map);
            // If the child map fragment is not found yet, nothing is requested and the next
            // onResume tries again.
            if(supportMapFragment != null)
            {
                supportMapFragment.getMapAsync(mMap -> {
                    // A second request queued before the first answer finds the map already set.
                    if (this.mMap != null) return;
                    this.mMap = mMap;
                    // Check if we were successful in obtaining the map.
                    if (mMap != null) {
                        Log.d("DROIDFLEETRIWLOGTAG", "mMap " + hasMap());
                        setUpMap();
                    }
                });
            }
        }
    }

    /**
     * Runs on a new map and after redrawMap has cleared the old one; the order matters because the
     * factory must be bound to mMap before any marker is created, and the caches must be emptied
     * so later updates build fresh markers instead of touching removed ones.
     */
    private void setUpMap() {
        UserSettings set = getSettings();
        MyMapPosition pos;

        mMap.setOnMapClickListener(this);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnInfoWindowClickListener(this);
        mMap.setInfoWindowAdapter(this);
        // Each time the camera settles, the host is told with an empty bundle and can read the
        // position through getCameraPosition.
        mMap.setOnCameraIdleListener(() -> sendMessage(ACTION_CAM_CHANGE, new Bundle()));

        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);



        // The factory is bound to this map instance, so it is rebuilt every time setUpMap runs.
        mMapElFact = new MapElementFactory(getActivity(), mMap);


        // Every cached overlay reference is dropped here, so the update methods create new markers
        // rather than moving ones that belong to a cleared map.
        mDevFactory.clear();
        mVisDevs.clear();
        mClasters.clear();
        mTrVisStr.remove();
        mMyPosMarker = null;
        removePolygon();
        mDevWarnings.clear();


        // Arms the one-shot restore of a device info window that updateDeviceMarker performs after
        // the redraw.
        mWinState.needWork = true;


        // Applied before the camera move so the first frame already uses the chosen tiles.
        refreshMapType();

        if (set != null) {
            pos = set.getMapPosition();

            CameraPosition cam_pos = mMap.getCameraPosition();
            // Exact float and LatLng comparison; the camera moves only when the saved position
            // differs from the current one.
            if (cam_pos.zoom != pos.zoom || !cam_pos.target.equals(pos.pos)) {//что бы лишний раз не перемещаться
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos.pos, pos.zoom));
            }
        }

        // Sent last, so by the time the host reacts, listeners, factory and camera are all in
        // place.
        sendMessage(ACTION_SETUP_MAP, new Bundle());

    }
    /**
     * Without a map this only starts the async request; with a map it wipes every overlay and
     * reruns setUpMap, and the host must then push its data again after ACTION_SETUP_MAP.
     */
    public void redrawMap() {//пересоздаем маркеры устройств
        if (mMap == null) {
            setUpMapIfNeeded();
        } else {
            mMap.clear();
            setUpMap();
        }
    }

    /**
     * Moves to p at the current zoom; returns false if a zoomed animation is running, the map is
     * missing or the 500 ms throttle rejects it, and true otherwise, including when no move was
     * needed.
     */
    public boolean cameraMove(LatLng p)//переносим камеру в заданную точку без зума
    {
        if (mAnimateFlag.get()) return false;
        if (mMap == null) {
            Log.e("DROIDFLEETRIWLOGTAG", MyMapFragment.this.getClass().getSimpleName() + "::cameraMove(pos) : Map is null");
            return false;
        }
        CameraPosition cam_pos = mMap.getCameraPosition();
        Projection proj = mMap.getProjection();
        Point cam_screen = proj.toScreenLocation(cam_pos.target);
        Point new_screen = proj.toScreenLocation(p);

        // A move happens when either axis exceeds 10 px or the straight-line distance does; for
        // example dx = dy = 8 gives about 11.3 px and moves, while dx = dy = 7 gives about 9.9 px
        // and stays put.
        int deltaX = Math.abs(cam_screen.x - new_screen.x);
        int deltaY = Math.abs(cam_screen.y - new_screen.y);
        double dist = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        if (deltaX > 10 || deltaY > 10 || dist > 10) {
            // Any running animation is stopped before the throttle check, so a request rejected
            // within 500 ms still halts the animation in progress.
            mMap.stopAnimation();
            long time = System.currentTimeMillis();
            if (time - mAnimateTime < 500) return false;
            float zoom = cam_pos.zoom;
            mAnimateTime = time;
            // A 500 ms animation with no callback; it never touches mAnimateFlag, so it does not
            // block the zoomed overload.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(p, zoom), 500, null);
        }
        return true;
    }

    /**
     * Moves to p at needzoom; compareAndSet claims the busy flag atomically, so of two overlapping
     * zoomed requests only the first proceeds and the second returns false.
     */
    public boolean cameraMove(LatLng p, float needzoom)//переносим камеру в заданную точку с заданным зумом
    {
        if (!mAnimateFlag.compareAndSet(false, true)) return false;
        if (mMap == null) {
            Log.e("DROIDFLEETRIWLOGTAG", MyMapFragment.this.getClass().getSimpleName() + "::cameraMove(pos,zoom) : Map is null");
            return false;
        }
        CameraPosition cam_pos = mMap.getCameraPosition();
        // Only when the zoom already matches is the 10 px screen-distance test applied; any zoom
        // difference always animates.
        if (cam_pos.zoom == needzoom) {
            Projection proj = mMap.getProjection();
            Point cam_screen = proj.toScreenLocation(cam_pos.target);
            Point new_screen = proj.toScreenLocation(p);
            int deltaX = Math.abs(cam_screen.x - new_screen.x);
            int deltaY = Math.abs(cam_screen.y - new_screen.y);
            double dist = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
            if (deltaX > 10 || deltaY > 10 || dist > 10) {
                // mCanc releases the flag when this animation finishes or is cancelled.
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(p, needzoom), mCanc);
            } else {
                // No animation will run to clear the flag, so it is released here before
                // returning.
                mAnimateFlag.set(false);
                return true;
            }
        } else {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(p, needzoom), mCanc);
        }
        return true;
    }

    /**
     * Fits the camera to the bounds with 15 px padding, using the same busy check and 500 ms
     * throttle as the no-zoom overload.
     */
    public boolean cameraMove(LatLngBounds p)//перемещаем камеру в заданные падреса охватом
    {
        if (mAnimateFlag.get()) return false;

        if (mMap == null) {
            Log.e("DROIDFLEETRIWLOGTAG", MyMapFragment.this.getClass().getSimpleName() + "::cameraMove(bnd) : Map is null");
            return false;
        }
        {
            // Scoped block; the stop and throttle steps run for every call that gets past the
            // checks.
            mMap.stopAnimation();
            long time = System.currentTimeMillis();
            if (time - mAnimateTime < 500) return false;
            mAnimateTime = time;
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(p, 15), 500, null);
        }
        return true;
    }

    /**
     * Returns null when no map is attached yet, so callers must check the result.
     */
    public MyMapPosition getCameraPosition()//получаем текущее положение камеры
    {
        MyMapPosition mp = null;
        if (mMap != null) {
            CameraPosition cam_pos = mMap.getCameraPosition();
            mp = new MyMapPosition(cam_pos.target, cam_pos.zoom);
        } else {
            Log.e("DROIDFLEETRIWLOGTAG", MyMapFragment.this.getClass().getSimpleName() + "::saveCameraParams : Map is null");
        }
        return mp;
    }

    /**
     * Entry point for callers that request a move; it forwards to the bounds overload and returns
     * its result.
     */
    public boolean requestCameraMove(LatLngBounds p)//просим переместить камеру
    {
        return cameraMove(p);
    }

    @Override
    public void onMapClick(LatLng latLng) {
        mWinState.reset();//сбрасываем состояние окна
        Bundle b = new Bundle();
        b.putParcelable(ARG_POINT, latLng);
        sendMessage(ACTION_CLICK_MAP, b);
    }

    @Override
    public boolean onWrapperTouch(MotionEvent ev)//локаем карту если нужно
    {

        UserSettings set = getSettings();

        if (set != null && set.getFlag(UserSettings.FLAG_TRACKING))//если мы можем блокировать карту
        {
            float x = ev.getX();
            float y = ev.getY();
            // A pending -1 re-anchors at the current event position, so a finger left behind after
            // a multi-touch gesture is not read as a long drag.
            if (mPress == -1) {
                mFirstX = x;//запоминаем место нажатия
                mFirstY = y;
                mPress = 1;//нажат
            }

            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mPress = 0;//отжат
                    break;

                case MotionEvent.ACTION_DOWN:
                    mPress = 1;//нажат
                    mFirstX = x;//запоминаем место нажатия
                    mFirstY = y;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (mPress == 1)//нажат, при этом
                    {
                        float dx = x - mFirstX;
                        float dy = y - mFirstY;
                        // Squared distance threshold of 500 px², about 22.4 px; for example dx =
                        // 20 and dy = 12 give 544 and trigger the stop.
                        if (dx * dx + dy * dy > 500.0f)//отошли достаточно далеко от места нажатия
                        {
                            // Marking the press as released keeps further MOVE events from sending
                            // the message again during the same gesture.
                            mPress = 0;//считаем его отжатым
                            mFirstX = x;//запоминаем место нажатия
                            mFirstY = y;
                            sendMessage(ACTION_STOP_TRACKING, new Bundle());
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN://нажали вторым пальцем
                {
                    // With two or more fingers mPress is above 1, so MOVE events are ignored and a
                    // pinch or rotate never stops tracking.
                    mPress++;
                }
                break;
                case MotionEvent.ACTION_POINTER_UP://отпустили лишний палец
                {
                    // Example: two fingers give 2, lifting one gives 1 and then -1; the next MOVE
                    // takes the -1 path, re-anchors at the remaining finger and measures dx = dy =
                    // 0.
                    mPress--;
                    if (mPress != 1) break;
                    mPress = -1;//типа не нажатое нажатие, дальше обработается
                }
                break;
            }
        }

        return false;
    }

    /**
     * Creates the own-position marker on the first call and only moves it afterwards; without a
     * factory the first call creates nothing.
     */
    public void updateMyPosMarker(LatLng pos)//обновляем маркер, обозначающий нашу собственную позицию
    {
        if (mMap == null) {
            Log.e("DROIDFLEETRIWLOGTAG", MyMapFragment.this.getClass().getSimpleName() + "::updateMyPosMarker : Map is null");
            return;
        }
        if (mMyPosMarker == null) {
            if (mMapElFact != null) {
                mMyPosMarker = mMapElFact.addMyPos(pos);
            }
        } else {
            mMyPosMarker.setPosition(pos);
        }
    }

    /**
     * Uses the zoomed cameraMove at zoom 15, so the move is skipped while another zoomed animation
     * runs, but the info window is still opened.
     */
    public void centerMyPos()//центрируем окно своей позиции
    {
        if (mMyPosMarker != null) {
            cameraMove(mMyPosMarker.getPosition(),15.0f);
            mMyPosMarker.showInfoWindow();
        }
    }

    public boolean hasMyPosition()//определяет показываем ли мы точку нашей позиции
    {
        return mMyPosMarker != null;
    }

    /**
     * Reconciles every track overlay against ts by index: existing polylines and markers are moved
     * and given new data, missing ones are created, and extra ones are removed. Track lines are
     * updated in every mode, but markers are not updated in polygon mode.
     */
    public void updateTrack(MyTrackStruck ts) {
        List<TrackPart> trackParts = ts.getTrackParts();
        List<StopInfo> stops = ts.getStops();
        List<RunCheckInfo> checks = ts.getmChecks();
        List<WarningInfo> warnings = ts.getWars();
        MyPoint start = ts.getMyPointStart();
        MyPoint stop = ts.getMyPointStop();

        if (mMap == null) {
            Log.e("DROIDFLEETRIWLOGTAG", MyMapFragment.this.getClass().getSimpleName() + "::updateTrack : map is null ");
            return;
        }

        UserSettings set = getSettings();
        if (set == null) {
            Log.e("DROIDFLEETRIWLOGTAG", MyMapFragment.this.getClass().getSimpleName() + "::updateTrack : settings is null ");
            return;
        }

        for (int i = 0; i < trackParts.size(); ++i) {
            TrackPart tp = trackParts.get(i);
            if (i < mTrVisStr.trackParts.size()) {
                mTrVisStr.trackParts.get(i).setPoints(tp.points);
                // Parts with type 0 are drawn red and every other type black.
                mTrVisStr.trackParts.get(i)
                        .setColor(tp.type != 0 ? Color.BLACK : Color.RED);
            } else {
                if (mMapElFact != null) {
                    Polyline pl = mMapElFact.addLine(tp.points);
                    pl.setColor(tp.type != 0 ? Color.BLACK : Color.RED);
                    mTrVisStr.trackParts.add(pl);
                }
            }
        }

        // Polylines beyond the new part count are removed from the map and from the list.
        setSizeForListLine(mTrVisStr.trackParts, trackParts.size());//сокращаем количество линий до количества частей трека

        // Polygon mode keeps the lines but returns before any stop, check, warning or start/stop
        // marker is touched.
        if (mapMode.equals(MapMode.POLYGON_MODE)) {
            return;
        }

        if (set.getFlag(UserSettings.FLAG_TRACK_SHOW_STOP)) {
            for (int i = 0; i < stops.size(); ++i) {
                StopInfo si = stops.get(i);
                if (i < mTrVisStr.stops.size()) {
                    MarkerStopStruct ms = mTrVisStr.stops.get(i);
                    ms.mk.hideInfoWindow();//при смене положения окно надо скрывать
                    ms.mk.setPosition(si.pos);
                    // Replacing info is what makes a later getInfoContents describe the new stop
                    // for this reused marker.
                    ms.info = si;
                } else {
                    if (mMapElFact != null) {
                        Marker m = mMapElFact.addStop(si.pos);
                        mTrVisStr.stops.add(new MarkerStopStruct(si, m));
                    }
                }
            }
            setSizeForListMarker(mTrVisStr.stops, stops.size());//сокращаем количество маркеров до количества остановок
        } else {
            // With the flag off the list is trimmed to zero, which removes every stop marker from
            // the map.
            setSizeForListMarker(mTrVisStr.stops, 0);
        }

        if (set.getFlag(UserSettings.FLAG_TRACK_SHOW_CHECK)) {
            for (int i = 0; i < checks.size(); ++i) {
                RunCheckInfo ri = checks.get(i);
                if (i < mTrVisStr.checks.size()) {
                    MarkerCheckStruct mc = mTrVisStr.checks.get(i);
                    mc.mk.hideInfoWindow();//при смене положения окно надо скрывать
                    mc.mk.setPosition(ri.cinfo.coords);
                    mc.info = ri;
                } else {
                    if (mMapElFact != null) {
                        Marker m = mMapElFact.addCheck(ri.cinfo.coords);
                        mTrVisStr.checks.add(new MarkerCheckStruct(m, ri));
                    }
                }
            }
            setSizeForListMarker(mTrVisStr.checks, checks.size());//сокращаем количество маркеров до количества точек контроля
        } else {
            setSizeForListMarker(mTrVisStr.checks, 0);
        }

        if (set.getFlag(UserSettings.FLAG_TRACK_SHOW_WRG)) {
            for (int i = 0; i < warnings.size(); ++i) {
                WarningInfo wi = warnings.get(i);
                if (i < mTrVisStr.warnings.size()) {
                    MarkerWarningStruct mw = mTrVisStr.warnings.get(i);
                    mw.mk.hideInfoWindow();//при смене положения окно надо скрывать
                    mw.mk.setPosition(wi.pos);
                    mw.info = wi;
                } else {
                    if (mMapElFact != null) {
                        Marker m = mMapElFact.addWar(wi.pos);
                        mTrVisStr.warnings.add(new MarkerWarningStruct(wi, m));
                    }
                }
            }
            setSizeForListMarker(mTrVisStr.warnings, warnings.size());//сокращаем количество маркеров до количества предупреждений
        } else {
            setSizeForListMarker(mTrVisStr.warnings, 0);
        }

        // The start and stop markers are drawn only when flag 123 is set and the two ends are more
        // than 50 m apart, as measured by Location.distanceBetween. Otherwise both markers are
        // removed; closer ends would overlap.
        if (mMapElFact != null) {
            // distanceBetween writes the distance in metres into res[0]; it is computed even when
            // the flag is off.
            float[] res = new float[1];
            Location.distanceBetween(start.pos.latitude, start.pos.longitude, stop.pos.latitude, stop.pos.longitude, res);
            if (set.getFlag(UserSettings.FLAG_START_STOP_POINTS_SHOW) && res[0] > 50.0f) {
                if (mTrVisStr.startMarker != null) {
                    mTrVisStr.startMarker.mk.hideInfoWindow();//при смене положения окно надо скрывать
                    mTrVisStr.startMarker.mk.setPosition(start.pos);
                    mTrVisStr.startMarker.mp = start;
                } else {
                    Marker m = mMapElFact.addStartIcon(start.pos);
                    mTrVisStr.startMarker = new MarkerPointStruct(start, m);
                }

                if (mTrVisStr.stopMarker != null) {
                    mTrVisStr.stopMarker.mk.hideInfoWindow();//при смене положения окно надо скрывать
                    mTrVisStr.stopMarker.mk.setPosition(stop.pos);
                    mTrVisStr.stopMarker.mp = stop;
                } else {
                    Marker m = mMapElFact.addStopIcon(stop.pos);
                    mTrVisStr.stopMarker = new MarkerPointStruct(stop, m);
                }
            } else {
                if (mTrVisStr.startMarker != null) {
                    mTrVisStr.startMarker.mk.remove();
                    mTrVisStr.startMarker = null;
                }
                if (mTrVisStr.stopMarker != null) {
                    mTrVisStr.stopMarker.mk.remove();
                    mTrVisStr.stopMarker = null;
                }
            }
        }
    }

    /**
     * Reconciles the direction-arrow markers with points by index while keeping an open arrow info
     * window attached to the same point, matched by its date rather than its index.
     */
    public void updateTrackArrows(List<MyPoint> points)//обновляет количество стрелок на треке, если нужно
    {
        if (mMap == null) {
            Log.e("DROIDFLEETRIWLOGTAG", MyMapFragment.this.getClass().getSimpleName() + "::updateTrackArrows : Map is null");
            return;
        }

        if (mapMode.equals(MapMode.POLYGON_MODE)) {
            return;
        }

        // Remains 0 when no arrow window is open; otherwise holds the date of the arrow whose
        // window was open.
        long commonDate = 0;//отсюда запоминаем время окна стрелки, которую откроем
        for (int i = 0; i < mTrVisStr.arrows.size(); ++i)
        {
            MarkerPointStruct ma = mTrVisStr.arrows.get(i);
            if (ma.mk.isInfoWindowShown()) {
                commonDate = ma.mp.date;
                ma.mk.hideInfoWindow();//при смене положения окно надо скрывать
            }
        }

        for (int i = 0; i < points.size(); ++i) {
            MyPoint point = points.get(i);
            if (i < mTrVisStr.arrows.size()) {
                MarkerPointStruct ma = mTrVisStr.arrows.get(i);
                ma.mk.setPosition(point.pos);
                ma.mk.setRotation(point.angle);
                ma.mp = point;
                // The window is reopened on whichever arrow now carries the remembered date, even
                // if that point moved to another index.
                if (commonDate == point.date) ma.mk.showInfoWindow();
            } else {
                if (mMapElFact != null) {
                    Marker m = mMapElFact.addArrow(point.pos, point.angle);
                    mTrVisStr.arrows.add(new MarkerPointStruct(point, m));
                    if (commonDate == point.date) m.showInfoWindow();
                }
            }
        }

        setSizeForListMarker(mTrVisStr.arrows, points.size());//сокращаем количество маркеров до количества стрелок
    }

    /**
     * Removes the map marker and then the list entry for every index at or beyond size; for
     * example a list of 5 with size 3 loses entries 3 and 4, and a list already at or below size
     * is left unchanged.
     */
    private void setSizeForListMarker(List<? extends MarkerStruct> list, int size) {
        if (list.size() <= size) return;
        ListIterator<? extends MarkerStruct> i = list.listIterator(size);
        while (i.hasNext()) {
            i.next().remove();
            i.remove();
        }
    }

    /**
     * Polyline counterpart of setSizeForListMarker, with the same trimming rule.
     */
    private void setSizeForListLine(List<Polyline> list, int size) {
        if (list.size() <= size) return;
        ListIterator<Polyline> i = list.listIterator(size);
        while (i.hasNext()) {
            i.next().remove();
            i.remove();
        }
    }

    public void removeTrack()//удаляем трек
    {
        mTrVisStr.remove();
    }

    /**
     * Applies the map type from settings: 0 normal, 1 satellite, 2 hybrid, 3 terrain, 4
     * OpenStreetMap tiles over an empty base map, and any other value normal.
     */
    public void refreshMapType() {
        if (mMap == null) {
            Log.e("DROIDFLEETRIWLOGTAG", MyMapFragment.this.getClass().getSimpleName() + "::refreshMapType : Map is null");
            return;
        }

        UserSettings set = getSettings();
        if (set == null) {
            Log.e("DROIDFLEETRIWLOGTAG", MyMapFragment.this.getClass().getSimpleName() + "::refreshMapType : set is null");
            return;
        }

        // The overlay from an earlier call is removed and its tile cache cleared first, so
        // switching away from type 4 leaves no tiles behind.
        if (mOpenStreetMap != null) {
            mOpenStreetMap.remove();
            mOpenStreetMap.clearTileCache();
            mOpenStreetMap = null;
        }

        switch (set.getMapType()) {
            case 0:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case 1:
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case 2:
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case 3:
                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
            case 4: {
                mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                TileOverlayOptions options = new TileOverlayOptions();
                // zIndex -1 keeps the tiles beneath every other overlay.
                options.zIndex(-1.0f);
                String userAgent = "";
                try {
                    // A WebView is built only to read the platform's user-agent string for the
                    // tile requests; if that throws, the error is logged and the initial empty
                    // string is used.
                    userAgent = new WebView(getContext()).getSettings().getUserAgentString();
                } catch (Throwable e) {
                    Log.e("DROIDFLEETRIWLOGTAG", "Can't get userAgent", e);
                }
                // Tiles are cached under an OpenStreetMap folder in the app cache directory.
                options.tileProvider(new MyTileProvider(getBaseActivity().getCacheDir().getPath() + File.separator + "OpenStreetMap", userAgent));

                mOpenStreetMap = mMap.addTileOverlay(options);
            }
            break;
            default:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
        }
    }

    /**
     * Creates or updates the marker, title and optional tail for one device from its
     * taildata.markerPoint; it returns early in polygon mode, in the mode that hides devices on a
     * track, or when the device, map, activity or marker point is missing.
     */
    public void updateDeviceMarker(String imei, List<LatLng> tail)//устанавливает маркер устройства на карте
    {
        UserSettings settings = getSettings();
        if (settings == null) {
            Log.e("DROIDFLEETRIWLOGTAG", MyMapFragment.this.getClass().getSimpleName() + "::updateDeviceMarker : Settings is null");
            return;
        }

        if (mapMode.equals(MapMode.POLYGON_MODE)) {
            return;
        }

        if (mapMode.equals(MapMode.DISABLE_DEVICES_ON_TRACK_MODE)) {
            return;
        }

        MyDeviceList devices = settings.getDeviceList();
        MyDevice dev = devices.find(imei);
        FragmentActivity context = getActivity();
        if (dev == null) {
            Log.e("DROIDFLEETRIWLOGTAG", MyMapFragment.this.getClass().getSimpleName() + "::updateDeviceMarker : device " + imei + " not found");
            return;
        }

        if (mMap == null) {
            Log.e("DROIDFLEETRIWLOGTAG", MyMapFragment.this.getClass().getSimpleName() + "::updateDeviceMarker : map is null ");
            return;
        }

        if (context == null) {
            Log.e("DROIDFLEETRIWLOGTAG", MyMapFragment.this.getClass().getSimpleName() + "::updateDeviceMarker : context is null ");
            return;
        }

        MyPoint lastPos = dev.taildata.markerPoint;

        if (lastPos == null) {
            Log.e("DROIDFLEETRIWLOGTAG", MyMapFragment.this.getClass().getSimpleName() + "::updateDeviceMarker : markerPoint is null ");
            return;
        }

        // The status decides whether an existing icon needs a new bitmap; the icon is refreshed
        // only when this value changes.
        int status = mDevFactory.detectState(dev);

        DeviceVisualStruct devStruct = mVisDevs.get(imei);
        if (devStruct == null) {
            devStruct = new DeviceVisualStruct();
            mVisDevs.put(imei, devStruct);
        }

        // A new marker is rotated and made flat only when the device uses the default icon and is
        // moving; custom icons and stationary devices are upright with rotation 0.
        if (devStruct.icon == null) {
            if(mMapElFact != null) {
                BitmapDescriptor dev_icon = mDevFactory.getIcon(dev);

                LatLng markerPos;
                short rotation = 0;
                boolean enableFlat = false;

                markerPos = dev.taildata.markerPoint.pos;
                if (!dev.icon.isDefault() || lastPos.speed == 0)//если направление ещё не определено
                {
                    rotation = 0;
                    enableFlat = false;
                } else {
                    rotation = lastPos.angle;
                    enableFlat = true;
                }

                devStruct.icon = mMapElFact.addDeviceMarker(markerPos, dev_icon, rotation, enableFlat);
                // iconStatus is stored with the marker so the next update can detect a status
                // change.
                devStruct.showFlag = true;
                devStruct.iconStatus = status;
            }
        } else//обновим позицию
        {
            // Read before the changes and reshown afterwards, so an open window stays open and
            // getInfoContents rebuilds it with the new data.
            boolean show_flag = devStruct.icon.isInfoWindowShown();

            LatLng pos = dev.taildata.markerPoint.pos;
            devStruct.icon.setPosition(pos);

            if (devStruct.iconStatus != status) {//если поменял статус - привдем в соответствие иконку
                BitmapDescriptor dev_icon = mDevFactory.getIcon(dev);
                devStruct.icon.setIcon(dev_icon);
                devStruct.iconStatus = status;
            }

            // Only default icons are re-rotated on update; a custom icon keeps the orientation it
            // was given at creation.
            if (dev.icon.isDefault())//плоский маркер, иначе не позволит поворачивать его
            {
                float bearing = 0;
                if (lastPos.speed != 0) {
                    devStruct.icon.setFlat(true);
                    bearing = lastPos.angle;
                } else {
                    devStruct.icon.setFlat(false);
                }
                // A stationary default icon gets bearing 0 and is no longer flat, so it shows
                // upright instead of pointing in a stale direction.
                devStruct.icon.setRotation(bearing);
            }

            if (show_flag) {
                devStruct.icon.showInfoWindow();
            }
        }

        // One-shot restore after setUpMap: the first update of the device recorded in mWinState,
        // compared by key ignoring case, reopens its window and clears needWork.
        if (mWinState.needWork && mWinState.type == InfoWindowState.Type.DEVICE && dev.imei.equalsIgnoreCase(mWinState.val2)) {
            if (devStruct != null && devStruct.icon != null) {
                mWinState.needWork = false;
                devStruct.icon.showInfoWindow();
            }
        }

        // A title exists only while FLAG_SHOW_DEV_TITLE is set; turning the flag off removes the
        // title on the next update.
        if (devStruct.title == null) {
            if (settings.getFlag(UserSettings.FLAG_SHOW_DEV_TITLE)) {
                if(mMapElFact != null) {
                    devStruct.title = mMapElFact.addDeviceTitle(lastPos.pos, DevTitleMaker.make(context, dev));
                }
            }
        } else {
            if (settings.getFlag(UserSettings.FLAG_SHOW_DEV_TITLE)) {
                devStruct.title.setPosition(lastPos.pos);
            } else {
                devStruct.title.remove();
                devStruct.title = null;
            }
        }

        // A null tail leaves any existing tail polyline unchanged.
        if (tail != null)//если нам передали хвост, то рисуем его
        {
            if (devStruct.tail == null) {
                if(mMapElFact != null)
                {
                    devStruct.tail = mMapElFact.addLine(tail);
                }
            } else {
                devStruct.tail.setPoints(tail);
            }
        }
    }

    /**
     * Drops the device's entry from the map and removes its overlays; an unknown key does nothing.
     */
    public void removeDeviceMarker(String imei) {
        DeviceVisualStruct struct = mVisDevs.remove(imei);
        if (struct != null) {
            struct.remove();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        UserSettings set = getSettings();

        if (set == null) return false;
        set.getDeviceList();
        for (Map.Entry<String, DeviceVisualStruct> e : mVisDevs.entrySet()) {
            String k = e.getKey();
            DeviceVisualStruct struct = e.getValue();
            if (struct.icon != null && struct.icon.equals(marker) ||
                    struct.title != null && struct.title.equals(marker)) {
                struct.icon.showInfoWindow();
                Bundle b = new Bundle();
                b.putString(ARG_IMEI, k);
                sendMessage(ACTION_CLICK_DEVICE, b);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        for (int i = 0; i < mClasters.size(); ++i) {
            ClusterInfo info = mClasters.get(i);

            if (info.mk.equals(marker)) {
                mWinState.setClusterWindow(i);
                if (info.size() > 5)//листаем окно, но только если есть о чем рассказать
                {
                    mWinState.clusterScroll += 5;
                    if (mWinState.clusterScroll >= info.size()) mWinState.clusterScroll = 0;
                }
                marker.showInfoWindow();
            }
        }
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        UserSettings set = getSettings();
        if (set == null) {
            Log.e("DROIDFLEETRIWLOGTAG", MyMapFragment.this.getClass().getSimpleName() + "::getInfoContents : settings is null");
            return null;
        }

        MyDeviceList devs = set.getDeviceList();

        if (mTrVisStr.bufMarker != null && mTrVisStr.bufMarker.mk.equals(marker)) {
            mWinState.setArrow(mTrVisStr.bufMarker.mp.date);
            return mInfoMaker.makeForPoint(mTrVisStr.bufMarker.mp);
        }

        if (mTrVisStr.startMarker != null && mTrVisStr.startMarker.mk.equals(marker)) {
            mWinState.setStartPoint(mTrVisStr.startMarker.mp.date);
            return mInfoMaker.makeForPoint(mTrVisStr.startMarker.mp);
        }

        if (mTrVisStr.stopMarker != null && mTrVisStr.stopMarker.mk.equals(marker)) {
            mWinState.setStopPoint(mTrVisStr.stopMarker.mp.date);
            return mInfoMaker.makeForPoint(mTrVisStr.stopMarker.mp);
        }

        for (Map.Entry<String, DeviceVisualStruct> e : mVisDevs.entrySet()) {
            DeviceVisualStruct struct = e.getValue();
            String k = e.getKey();
            if (struct.icon != null && struct.icon.equals(marker)) {
                MyDevice dev = devs.find(k);
                if (dev != null) {
                    mWinState.setDevice(dev.imei);
                    return mInfoMaker.makeForDevice(dev);
                } else {
                    Log.e("DROIDFLEETRIWLOGTAG", MyMapFragment.this.getClass().getSimpleName() + "::getInfoContents : device " + k + " is null");
                    return null;
                }
            }
        }

        // A device warning is matched only if its device is still in the settings list.
        for (int i = 0; i < mDevWarnings.size(); ++i) {
            MarkerDevWrgStruct mdw = mDevWarnings.get(i);
            MyDevice dev = devs.find(mdw.info.imei);
            if (dev != null && mdw.mk.equals(marker)) {
                mWinState.type = InfoWindowState.Type.WARNING;
                mWinState.clusterScroll = 0;
                return mInfoMaker.makeForDevWrg(mdw.info, dev.usingName);
            }
        }

        for (int i = 0; i < mTrVisStr.stops.size(); ++i) {
            MarkerStopStruct mss = mTrVisStr.stops.get(i);
            if (mss.mk.equals(marker)) {
                mWinState.type = InfoWindowState.Type.STOP;
                mWinState.clusterScroll = 0;
                // The stop's list index is passed so the window can number the stop.
                return mInfoMaker.makeForStop(mss.info, i);
            }
        }

        for (int i = 0; i < mTrVisStr.checks.size(); ++i) {
            MarkerCheckStruct mcs = mTrVisStr.checks.get(i);
            if (mcs.mk.equals(marker)) {
                mWinState.type = InfoWindowState.Type.CHECK;
                mWinState.clusterScroll = 0;
                return mInfoMaker.makeForCheck(mcs.info, i);
            }
        }

        for (int i = 0; i < mTrVisStr.warnings.size(); ++i) {
            MarkerWarningStruct mcs = mTrVisStr.warnings.get(i);
            if (mcs.mk.equals(marker)) {
                mWinState.type = InfoWindowState.Type.WARNING;
                mWinState.clusterScroll = 0;
                return mInfoMaker.makeForWarning(mcs.info);
            }
        }

        for (int i = 0; i < mTrVisStr.arrows.size(); ++i) {
            MarkerPointStruct mps = mTrVisStr.arrows.get(i);
            if (mps.mk.equals(marker)) {
                mWinState.setArrow(mps.mp.date);
                return mInfoMaker.makeForPoint(mps.mp);
            }
        }

        for (int i = 0; i < mClasters.size(); ++i) {
            ClusterInfo cluster = mClasters.get(i);
            if (cluster.mk.equals(marker)) {
                mWinState.setClusterWindow(i);
                // The scroll is reset when the cluster has shrunk below the current offset, so the
                // maker never starts past the end of the list.
                if (mWinState.clusterScroll >= cluster.size()) mWinState.clusterScroll = 0;
                return mInfoMaker.makeForCluster(cluster.items, mWinState.clusterScroll);
            }
        }
        return null;
    }

    /**
     * Centres on the settings list's current device through centerDeviceMarker.
     */
    public void CurrentDeviceToCenter()//центрируем на текущем устройстве
    {
        UserSettings set = getSettings();
        if (set == null) {
            Log.e("DROIDFLEETRIWLOGTAG", MyMapFragment.this.getClass().getSimpleName() + "::CurrentDeviceToCenter : set is null");
            return;
        }

        MyDeviceList devs = set.getDeviceList();
        MyDevice dev = devs.getCurrentDevice();
        if (dev == null) {
            Log.e("DROIDFLEETRIWLOGTAG", MyMapFragment.this.getClass().getSimpleName() + "::CurrentDeviceToCenter : cur dev is null");
            return;
        }
        centerDeviceMarker(dev.imei);
    }

    public boolean hasMap() {
        return mMap != null;
    }

    /**
     * Requires an attached map; callers should check hasMap first.
     */
    public Projection getProjection() {
        return mMap.getProjection();
    }

    public InfoWindowState getWinState() {
        return mWinState;
    }

    /**
     * The incoming state takes the current needWork value, so a pending post-redraw restore is not
     * lost when the state is replaced.
     */
    public void setWinState(InfoWindowState ws) {
        ws.needWork = mWinState.needWork;
        mWinState = ws;
    }

    /**
     * Removes every device warning marker from the map and empties the list.
     */
    public void removeDevWarnings() {
        for (int i = 0; i < mDevWarnings.size(); ++i) {
            mDevWarnings.get(i).remove();
        }
        mDevWarnings.clear();
    }

    /**
     * Removes every device's overlays and empties the map of structures.
     */
    public void removeDeviceMarkers() {
        for (Map.Entry<String, DeviceVisualStruct> e : mVisDevs.entrySet()) {
            DeviceVisualStruct struct = e.getValue();
            struct.remove();
        }
        mVisDevs.clear();
    }

    /**
     * Keeps a single buffered arrow marker for a selected track point; null removes it, otherwise
     * it is created or moved and rotated, and its window is opened on request.
     */
    public void updateTrackMarker(MyPoint cur, boolean showWindow)//обновляем маркер
    {
        if (cur == null) {
            removeTrackMarker();
            return;
        }


        if (mTrVisStr.bufMarker == null) {
            if (mMapElFact != null) {
                Marker marker = mMapElFact.addArrow(cur.pos, cur.angle);
                mTrVisStr.bufMarker = new MarkerPointStruct(cur, marker);
            }
        } else {
            mTrVisStr.bufMarker.mk.setPosition(cur.pos);
            mTrVisStr.bufMarker.mk.setRotation(cur.angle);
            mTrVisStr.bufMarker.mp = cur;
        }
        if (showWindow && mTrVisStr.bufMarker != null) {
            mTrVisStr.bufMarker.mk.showInfoWindow();
        }
    }

    public void removeTrackMarker()//удаляем маркер
    {
        if (mTrVisStr.bufMarker != null) {
            mTrVisStr.bufMarker.remove();
            mTrVisStr.bufMarker = null;
        }
    }

    /**
     * Looks up the marker by type and index, ignoring out-of-range indexes, and moves the camera
     * to it without changing zoom; because that move may be throttled, the window is opened
     * whenever pickup is true even if the camera did not move.
     */
    public void centerMarker(int type, int index, boolean pickup)//центрирует маркер заданного типа, расположенный в заданнотом списке по заданному индексу
    {
        if (mMap == null) {
            Log.e("DROIDFLEETRIWLOGTAG", MyMapFragment.this.getClass().getSimpleName() + "::centerMarker : Map is null");
            return;
        }

        Marker mk = null;
        switch (type) {
            case MyMapFragment.MARKER_TYPE_TRACK_STOP:
                if (index < mTrVisStr.stops.size()) {
                    mk = mTrVisStr.stops.get(index).mk;
                }
                break;
            case MyMapFragment.MARKER_TYPE_TRACK_CHECK:
                if (index < mTrVisStr.checks.size()) {
                    mk = mTrVisStr.checks.get(index).mk;
                }
                break;
            case MyMapFragment.MARKER_TYPE_TRACK_WRG:
                if (index < mTrVisStr.warnings.size()) {
                    mk = mTrVisStr.warnings.get(index).mk;
                }
                break;
            case MyMapFragment.MARKER_TYPE_DEV_WRG:
                if (index < mDevWarnings.size()) {
                    mk = mDevWarnings.get(index).mk;
                }
                break;
        }
        if (mk != null) {
            cameraMove(mk.getPosition());
            if (pickup) {
                mk.showInfoWindow();
            }
        }
    }

    /**
     * Reconciles device warning markers with the list by index, moving reused markers to the new
     * positions and creating missing ones; it returns early without a map or factory, or in
     * polygon mode.
     */
    public void updateDevWarnings(List<DevWrgInfo> devWarnings)//обновляем, что делается с варнингами всех устройств
    {
        if (mMap == null) {
            Log.e("DROIDFLEETRIWLOGTAG", MyMapFragment.this.getClass().getSimpleName() + "::updateDevWarnings : Map is null");
            return;
        }

        if (mMapElFact == null) {
            Log.e("DROIDFLEETRIWLOGTAG", MyMapFragment.this.getClass().getSimpleName() + "::updateDevWarnings : MapElementFactory is null");
            return;
        }

        if (mapMode.equals(MapMode.POLYGON_MODE)) {
            return;
        }

        for (int i = 0; i < devWarnings.size(); ++i) {
            DevWrgInfo dwi = devWarnings.get(i);
            if (mDevWarnings.size() > i)//обновим данные об устройстве, которому принадлежит это все
            {
                MarkerDevWrgStruct dw = mDevWarnings.get(i);
                dw.info = dwi;
                dw.mk.setPosition(dw.info.pos);
            } else//добавим информацию об варнинге
            {
                Marker mk = mMapElFact.addWar(dwi.pos);
                mDevWarnings.add(new MarkerDevWrgStruct(dwi, mk));
            }
        }
        setSizeForListMarker(mDevWarnings, devWarnings.size());//обрезаем список
    }

    /**
     * Frames every device warning through requestCameraMove; with no warnings nothing happens, and
     * the bounds builder is never built empty.
     */
    public void showDevWrgs()//перемещаем карту в область, охватывающую все варнинги от устройств
    {
        if (mDevWarnings.size() > 0) {
            LatLngBounds.Builder l = LatLngBounds.builder();

            for (int i = 0; i < mDevWarnings.size(); ++i)
            {
                MarkerDevWrgStruct dw = mDevWarnings.get(i);
                l.include(dw.info.pos);
            }

            requestCameraMove(l.build());
        }
    }

    /**
     * Makes an existing device icon visible again; an unknown key does nothing.
     */
    public void showDeviceMarker(String imei)//показываем маркер устройства
    {
        DeviceVisualStruct devStruct = mVisDevs.get(imei);
        if (devStruct != null) {
            devStruct.showIcon();
        }
    }

    /**
     * Hiding the device whose window is recorded also resets the window state, so the window is
     * not restored for a hidden marker.
     */
    public void hideDeviceMarker(String imei)//скрываем маркер устройства
    {
        DeviceVisualStruct devStruct = mVisDevs.get(imei);
        if (devStruct != null) {
            devStruct.hideIcon();
        }

        if (mWinState.type == InfoWindowState.Type.DEVICE && mWinState.val2.equalsIgnoreCase(imei)) {
            mWinState.reset();
        }
    }

    /**
     * Single-device clusters show their device marker; larger clusters reuse cluster markers in
     * order, or add new ones, hide each member's marker and collect member names; for example
     * sizes [1, 3, 2] show one device, fill cluster slots 0 and 1, and trim the list to 2.
     */
    public void updateClusters(List<Cluster<MyDevice>> clusters)//обновляет кластеры, прям перемалывает
    {
        if (mMap == null) {
            Log.e("DROIDFLEETRIWLOGTAG", MyMapFragment.this.getClass().getSimpleName() + "::updateClusters : Map is null");
            return;
        }

        if (mMapElFact == null) {
            Log.e("DROIDFLEETRIWLOGTAG", MyMapFragment.this.getClass().getSimpleName() + "::updateClusters : MapElementFactory is null");
            return;
        }

        if (mapMode.equals(MapMode.POLYGON_MODE)) {
            return;
        }

        if (mapMode.equals(MapMode.DISABLE_DEVICES_ON_TRACK_MODE)) {
            return;
        }

        int mCluster = 0;//номер переиспользуемого кластера
        int cluster_count = 0;
        for (int i = 0; i < clusters.size(); ++i) {
            Cluster<MyDevice> cluster = clusters.get(i);
            if (cluster.size() == 1) {
                MyDevice dev = cluster.getItem(0);
                showDeviceMarker(dev.imei);
            } else if (cluster.size() > 1) {
                ClusterInfo cluster_info = null;
                boolean need_show = false;
                if (mCluster < mClasters.size())//переиспользуем уже имеющиеся кластеры
                {
                    cluster_info = mClasters.get(mCluster);
                    // Whether the window was open is read before the marker is updated, so it can
                    // be reopened below.
                    need_show = cluster_info.mk.isInfoWindowShown();

                    mMapElFact.updateCluster(cluster_info, cluster);
                    // The names are cleared and then refilled from the current members in the loop
                    // below.
                    cluster_info.items.clear();
                } else//добавляем новый, если нехватает
                {
                    cluster_info = new ClusterInfo();
                    cluster_info.items.clear();
                    Marker mk = mMapElFact.addCluster(cluster.getPosition(), cluster.size());
                    cluster_info.mk = mk;
                    mClasters.add(cluster_info);
                }

                Iterator<MyDevice> iter = cluster.iterator();
                while (iter.hasNext()) {
                    MyDevice dev = iter.next();
                    hideDeviceMarker(dev.imei);
                    cluster_info.items.add(dev.usingName);
                }

                if (need_show)//если было открыто окно кластера, то продолжаем открывать его
                {
                    // Reopening the window makes getInfoContents rebuild it with the new member
                    // names.
                    cluster_info.mk.showInfoWindow();
                }
                cluster_count = ++mCluster;//+1 потому что запоминается идекс кластера для добавления, а нам нужнно количество для использования setSize
            } else {
                Log.e("DROIDFLEETRIWLOGTAG", MyMapFragment.this.getClass().getSimpleName() + "::cluser size error " + cluster.size());
            }
        }
        setSizeForListMarker(mClasters, cluster_count);//сократим список до использованных кластеров
    }

    /**
     * Centres on a device from the settings list at zoom 15 or the current zoom, whichever is
     * higher; for example a current zoom of 17 is kept, while a zoom of 12 becomes 15.
     */
    public void centerDeviceMarker(String imei)//центрирует на устройством из настроечного списка устройств
    {
        if (mMap == null) {
            Log.e("DROIDFLEETRIWLOGTAG", MyMapFragment.this.getClass().getSimpleName() + "::CurrentDeviceToCenter : Map is null");
            return;
        }

        UserSettings set = getSettings();
        if (set == null) {
            Log.e("DROIDFLEETRIWLOGTAG", MyMapFragment.this.getClass().getSimpleName() + "::CurrentDeviceToCenter : set is null");
            return;
        }

        MyDeviceList devs = set.getDeviceList();
        MyDevice dev = devs.find(imei);
        if (dev == null) {
            Log.e("DROIDFLEETRIWLOGTAG", MyMapFragment.this.getClass().getSimpleName() + "::CurrentDeviceToCenter : dev is null");
            return;
        }


        float zoom = 15.0f;
        CameraPosition cam_pos = mMap.getCameraPosition();
        if (cam_pos.zoom > zoom) zoom = cam_pos.zoom;

        MyPoint pos = dev.taildata.markerPoint;
        if (pos == null || pos.pos == null) {
            return;//если мы не знаем куда потащится камера)
        }

        // Uses the zoomed overload, so the move is skipped while another zoomed animation is
        // running, but the window below is still opened.
        cameraMove(pos.pos, zoom);

        DeviceVisualStruct struct = mVisDevs.get(dev.imei);
        if (struct != null && struct.icon != null) {
            struct.icon.showInfoWindow();
        }
    }

    /**
     * Frames every device that has an icon; par ensures the bounds builder received at least one
     * point, because LatLngBounds.Builder.build throws if it has none.
     */
    public void showAllDevices() {
        if (!mVisDevs.isEmpty()) {
            LatLngBounds.Builder bld = LatLngBounds.builder();
            boolean par = false;

            Iterator iter = mVisDevs.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, DeviceVisualStruct> me = (Map.Entry<String, DeviceVisualStruct>) iter.next();
                DeviceVisualStruct struct = me.getValue();
                if (struct.icon != null) {
                    bld.include(struct.icon.getPosition());
                    par = true;
                }
            }

            if (par) {
                cameraMove(bld.build());
            }
        }
    }

    /**
     * Reconciles one node marker per vertex and draws the filled shape only when there are at
     * least three vertices; with fewer, any existing shape is removed but the node markers stay.
     */
    public void updatePolygon(List<LatLng> poly) {
        for (int i = 0; i < poly.size(); ++i) {
            LatLng point = poly.get(i);
            if (i < mPolygonNodes.size()) {
                MarkerStruct node = mPolygonNodes.get(i);
                node.mk.setPosition(point);
            } else {
                if (mMapElFact != null) {
                    Marker m = mMapElFact.addPolygonNode(point);
                    mPolygonNodes.add(new MarkerStruct(m));
                }
            }
        }

        setSizeForListMarker(mPolygonNodes, poly.size());//сокращаем количество маркеров до количества вершин полигона

        if (poly.size() < 3) {
            if (mPolygon != null) {
                mPolygon.remove();
                mPolygon = null;
            }
            return;
        }

        if (mPolygon != null) {
            mPolygon.setPoints(poly);
        } else {
            PolygonOptions opt = new PolygonOptions();
            // Semi-transparent blue fill (alpha 100 of 255) with a 1 px outline.
            opt.addAll(poly).fillColor(Color.argb(100, 0, 0, 255)).strokeWidth(1.0f);
            mPolygon = mMap.addPolygon(opt);
        }
    }

    /**
     * Removes every node marker and the shape.
     */
    public void removePolygon() {
        setSizeForListMarker(mPolygonNodes, 0);
        if (mPolygon != null) {
            mPolygon.remove();
            mPolygon = null;
        }
    }

    /**
     * The current camera is saved into settings before redrawMap, so setUpMap restores this view
     * instead of an older saved one.
     */
    public void setMapMode(MapMode mapMode) {
        this.mapMode = mapMode;

        UserSettings set = getSettings();

        if (set != null && mMap != null) {
            CameraPosition cam_pos = mMap.getCameraPosition();
            set.setMapPosition(new MyMapPosition(cam_pos.target, cam_pos.zoom));
        }

        redrawMap();
    }
}
