/*
 * Draws the track and its arrows in two stages. drawTrack() and drawArrows() hand a work runnable
 * to the inherited post(); it builds the map data from MainTrackInfo and checks for an interrupt
 * between steps. The work runnable then posts a result runnable to mHandler, which applies the
 * data to MainActivity on that handler's thread. The activity is held through a WeakReference, and
 * every stage returns early once it has been collected.
 */
package com.velrito.util;

import android.os.Handler;
import android.util.Log;

import com.velrito.AsyncWorker;
import com.velrito.struct.MainTrackInfo;
import com.velrito.struct.MyPoint;
import com.velrito.struct.MyTrackStruck;
import com.velrito.struct.RunCheckInfo;
import com.velrito.struct.StopInfo;
import com.velrito.struct.TrackPart;
import com.velrito.struct.UserSettings;
import com.velrito.struct.WarningInfo;
import com.velrito.ui.activity.MainActivity;
import com.google.android.gms.maps.model.LatLngBounds;

import java.lang.ref.WeakReference;
import java.util.List;

public class TrackUpdater extends AsyncWorker {

  public void drawTrack(boolean isResizeMap) {
    // With isResizeMap set, the camera moves to the bounds of the run once drawing is done.
    post(new DrawTrackWorkRunnable((MainActivity) mAct, mTrackInfo, isResizeMap, mSettings, mHandler));
  }

  public void drawArrows(float zoom, LatLngBounds bounds){
    post(new DrawArrowWorkRunnable((MainActivity) mAct, mTrackInfo, mHandler, zoom, bounds));
  }

  /**
   * Runs on the handler's thread and hands the computed arrows to the activity.
   */
  private static class DrawArrowRunnable implements Runnable{
    private WeakReference<MainActivity>mAct;
    private List<MyPoint> mArrows;

    public DrawArrowRunnable(MainActivity act, List<MyPoint> arrows){
      mAct = new WeakReference<>(act);
      mArrows = arrows;
    }

    @Override
    public void run() {
      MainActivity act = mAct.get();
      if(act==null){
        Log.e("DROIDFLEETRIWLOGTAG", getClass().getSimpleName()+"::onPostExecute : Activity is null");
        return;
      }
      act.updateTrackArrows(mArrows);
    }
  }

  private static class DrawArrowWorkRunnable implements Runnable {
    private WeakReference<MainActivity>mAct;
    private Handler mHandler;
    private MainTrackInfo mInfo;

    private float mZoom;
    private LatLngBounds mBounds;

    private List<MyPoint> mArrows;

    public DrawArrowWorkRunnable(MainActivity act, MainTrackInfo info, Handler h, float zoom, LatLngBounds bounds){
      mAct = new WeakReference<>(act);
      mHandler = h;
      mZoom = zoom;
      mBounds = bounds;
      mInfo = info;
    }


    @Override
    public void run() {
      MainActivity act = mAct.get();
      if(act==null){
        return;
      }
      mArrows = mInfo.getRunArrowsList(mZoom, mBounds);
      // An interrupt after the arrows are computed drops the result instead of posting it.
      if (Thread.currentThread().isInterrupted()) {
        return;
      }
      // The weak reference is read again here and may now give null. DrawArrowRunnable checks for
      // that before it uses the activity.
      mHandler.post(new DrawArrowRunnable(mAct.get(), mArrows));
    }
  }

  private static class DrawTrackRunnable implements Runnable{
    private WeakReference<MainActivity>mAct;
    private MyTrackStruck trackStruck;
    private LatLngBounds mBounds;

    public DrawTrackRunnable(MainActivity act, MyTrackStruck tr, LatLngBounds bounds){
      mAct = new WeakReference<>(act);

      trackStruck = tr;
      mBounds = bounds;
    }

    @Override
    public void run() {
      MainActivity act = mAct.get();
      if(act==null){
        return;
      }
      act.updateTrack(trackStruck);
      // Arrows are requested only after the track itself is applied.
      act.startUpdateTrackArrows();
      if(mBounds!=null){
        act.cameraMove(mBounds);
      }
    }
  }
  private static class DrawTrackWorkRunnable implements Runnable {

    private WeakReference<MainActivity>mAct;
    private Handler mHandler;
    private MainTrackInfo mInfo;

    private List<TrackPart> mTrackParts;
    private List<StopInfo> mStops;
    private List<RunCheckInfo> mChecks;
    private List<WarningInfo> mWars;

    private LatLngBounds mBounds;
    private boolean mResizeMap;

    private UserSettings mSettings;

    public DrawTrackWorkRunnable(MainActivity act, MainTrackInfo i, boolean isResizeMap, UserSettings s, Handler h){
      mAct = new WeakReference<>(act);
      mHandler = h;
      mInfo = i;
      mSettings = s;
      mResizeMap = isResizeMap;
    }

    @Override
    public void run() {
      MainActivity act = mAct.get();
      if(act==null){
        return;
      }

      // Each list is computed in turn, and an interrupt between steps skips the rest and posts
      // nothing.
      mTrackParts = mInfo.getRunTrackParts();
      if (Thread.currentThread().isInterrupted()) {
        return;
      }

      mStops = mInfo.getRunStopList();
      if (Thread.currentThread().isInterrupted()) {
        return;
      }

      mChecks = mInfo.getRunCheckList(mSettings);
      if (Thread.currentThread().isInterrupted()) {
        return;
      }

      mWars = mInfo.getRunWarList();
      if (Thread.currentThread().isInterrupted()) {
        return;
      }

      // The first and last run points are passed on as the begin and end of the track structure.
      MyPoint begin = mInfo.getRunPoint(0);
      MyPoint last = mInfo.getRunPoint(mInfo.sizeRunPoint()-1);

      // Left null unless a resize was asked for, and DrawTrackRunnable then leaves the camera
      // where it is.
      mBounds=null;
      if(mResizeMap){
        mBounds = mInfo.getRunBounds();
      }

      mHandler.post(new DrawTrackRunnable(mAct.get(),
              new MyTrackStruck(mTrackParts, mStops, mChecks, mWars, begin, last),
              mBounds));
    }
  }
}
