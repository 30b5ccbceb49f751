/*
 * A service that fills in missing addresses for the warnings and stops of the global track info.
 * Each start command runs a background thread that geocodes warnings first and stops second. After
 * each lookup it sends an update bundle that says which of the two lists changed.
 */
package com.velrito.util;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.velrito.BaseService;
import com.velrito.struct.MainTrackInfo;
import com.velrito.struct.MyThread;
import com.velrito.struct.StopInfo;
import com.velrito.struct.WarningInfo;

public class TrackAddressTask extends BaseService{
  public final static int ID = 120;

  public static final int UPDATE_TYPE_TRACK_ADDRESS = 503;

  public static final String KEY_TRACK_ITEM = "KEY_TRACK_ITEM";
  public static final int KEY_TRACK_ITEM_STOP = 0;
  public static final int KEY_TRACK_ITEM_WARN = 1;

  private Thread mThread;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A new start command interrupts any running pass; both loops check the interrupt flag before
    // each item.
    if(mThread!=null){
      mThread.interrupt();
      mThread = null;
    }

    mThread = new MyThread(new Runnable() {
      @Override
      public void run() {
        work();
      }
    }, "TrackAddressTask-Thread");
    mThread.start();
    sendStart(makeBundle());
    // With START_NOT_STICKY the system does not recreate the service by itself after killing it.
    return START_NOT_STICKY;
  }

  private void work(){
    try{
      getSettings();
      MainTrackInfo trackInfo = getGlobals().trackInfo;

      StopInfo stopInfo;
      int sizeWar = trackInfo.sizeWarningInfo();
      for(int i=0; i<sizeWar && !Thread.currentThread().isInterrupted(); i++){
        WarningInfo warInfo = trackInfo.getWarningInfo(i);
        if(warInfo.address==null || warInfo.address.length()==0){
          // If GeoCoder returns null the address stays empty, so a later run tries that item
          // again. An update is still sent for that item.
          warInfo.address = GeoCoder.getAddress(warInfo.pos);
          updateTrackAddress(KEY_TRACK_ITEM_WARN);
        }
      }

      int sizeStops = trackInfo.sizeStopInfo();
      for(int i=0; i<sizeStops && !Thread.currentThread().isInterrupted(); i++){
        stopInfo = trackInfo.getStopInfo(i);
        if(stopInfo.address==null || stopInfo.address.length()==0){
          stopInfo.address = GeoCoder.getAddress(stopInfo.pos);
          updateTrackAddress(KEY_TRACK_ITEM_STOP);
        }
      }
    }catch(Throwable e){
      Log.e("DROIDFLEETRIWLOGTAG", "Track address error", e);
    }
  }

  private void updateTrackAddress(int item){
    Bundle b = makeBundle();
    b.putInt("KEY_UPDATE_TYPE", UPDATE_TYPE_TRACK_ADDRESS);
    b.putInt(TrackAddressTask.KEY_TRACK_ITEM, item);
    sendUpdate(b);
  }

  @Override
  public IBinder onBind(Intent intent) {
    throw new UnsupportedOperationException("Not yet implemented");
  }

  @Override
  public int getid() {
    return ID;
  }
}
