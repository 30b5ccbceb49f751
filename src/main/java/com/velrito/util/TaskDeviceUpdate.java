/*
 * Keeps device positions fresh in the background. start() launches two threads that share the
 * fields set there: one polls the server for new tail points and one geocodes addresses. Each pass
 * of the polling loop first waits for a network connection, loaded settings and a login. It then
 * either refreshes every visible device in packs or refreshes only the current device.
 * updateDeviceList() writes a status string into each device and adds the fetched points. stop()
 * interrupts both threads and clears the context, handler and globals, which makes later polling
 * calls return early.
 */
package com.velrito.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.velrito.MyHandler;
import com.velrito.R;
import com.velrito.errors.AccessdeniedError;
import com.velrito.errors.AuthError;
import com.velrito.errors.DeviceNotFound;
import com.velrito.errors.ServerNotFoundError;
import com.velrito.struct.MyConnectionInfo;
import com.velrito.struct.MyDevice;
import com.velrito.struct.MyDeviceList;
import com.velrito.struct.MyGlobal;
import com.velrito.struct.MyPoint;
import com.velrito.struct.MyThread;
import com.velrito.struct.UserSettings;
import com.velrito.util.maps.MapsAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class TaskDeviceUpdate{

  /**
   * Set by start() and cleared by stop() while the worker threads may still be running, so code
   * that reads these fields checks them for null or copies them first.
   */
  private Context mContext;
  private MyHandler mHandler;
  private MyGlobal mGlobal;
  private MapsAPI mApi;

  private Thread mThread;
  private Thread mAddressThread;
  /**
   * Set to true by updateAll(). The polling thread clears it on the first full pass that ends
   * after mRefreshEnd.
   */
  private AtomicBoolean mRefreshAll = new AtomicBoolean(false);
  private long mRefreshEnd;

  public void stop(){
    if(mAddressThread!=null){
      mAddressThread.interrupt();
      mAddressThread = null;
    }
    if(mThread!=null){
      mThread.interrupt();
      mThread = null;
    }
    mHandler = null;
    mContext = null;
    mGlobal = null;
  }

  public void start(Context context, MyHandler handler, MyGlobal global, MapsAPI api){
    // Interrupts any threads left from an earlier start() before the shared fields are replaced,
    // so two polling loops never run against the same fields.
    stop();
    mHandler = handler;
    mContext = context;
    mGlobal = global;
    mApi = api;
    mThread = new MyThread(new Runnable() {
      @Override
      public void run() {
        Log.d("DROIDFLEETRIWLOGTAG", "DeviceUpdate Start "+Thread.currentThread().getName()+"-"+Thread.currentThread().getId());
        work();
        Log.d("DROIDFLEETRIWLOGTAG", "DeviceUpdate Finish "+Thread.currentThread().getName()+"-"+Thread.currentThread().getId());
      }
    }, "DeviceUpdate-Thread");
    mThread.start();

    mAddressThread = new MyThread(new Runnable() {
      @Override
      public void run() {
        Log.d("DROIDFLEETRIWLOGTAG", "addressWork Start "+Thread.currentThread().getName()+"-"+Thread.currentThread().getId());
        addressWork();
        Log.d("DROIDFLEETRIWLOGTAG", "addressWork Finish "+Thread.currentThread().getName()+"-"+Thread.currentThread().getId());
      }
    }, "DeviceAddress-Thread");
    mAddressThread.start();
  }

  /**
   * Every 10 s it geocodes devices whose tail asks for an address. Settings not loaded yet and an
   * IO error only skip the current pass; any other exception ends the thread.
   */
  private void addressWork(){
    while(!Thread.currentThread().isInterrupted()){
      try{
        if(mGlobal.getCurSettings()==null){
          Thread.sleep(10000);
          continue;
        }
        MyDeviceList devlist = mGlobal.getCurSettings().getDeviceList();
        for(int i=0; i<devlist.size(); i++){
          MyDevice dev = devlist.get(i);
          if(dev.taildata.isNeedUpdateAddress()){
            String addr = GeoCoder.getAddress(dev.taildata.markerPoint.pos);
            if(addr!=null){
              dev.taildata.updateAddress(addr);
            }
          }
        }
        Thread.sleep(10000);
      }catch(InterruptedException ignore){
        Log.d("DROIDFLEETRIWLOGTAG", "AddressThread InterruptedException");
        return;
      }catch(IOException ignore){
        Log.e("DROIDFLEETRIWLOGTAG", "GeoCoder IO error");
        try{ Thread.sleep(10000); }catch(InterruptedException e){ return; }
      }catch (Exception e) {
        Log.e("DROIDFLEETRIWLOGTAG", "", e);
        return;
      }
    }
  }

  /**
   * Each failed precondition sleeps and skips the rest of the pass. There is a 1 s wait for no
   * network, and a 5 s wait each when settings or a login are missing. An interrupt ends the loop.
   * Any other exception is logged and the next pass starts at once.
   */
  private void work(){
    while (!Thread.currentThread().isInterrupted()) {
      try{
        if(!isNetworkAvailable()){
          Log.v("DROIDFLEETRIWLOGTAG", getClass().getSimpleName()+"::Internet not found");
          Thread.sleep(1000);
          continue;
        }
        UserSettings us = mGlobal.getCurSettings();
        if(us==null){
          Thread.sleep(5*1000);//5 sec
          continue;
        }
        MyConnectionInfo coni = mGlobal.getConnectionInfo();
        if(TextUtils.isEmpty(coni.login)){
          Thread.sleep(5*1000);//5 sec
          continue;
        }
        MyDeviceList devList = us.getDeviceList();

        // A full refresh runs when updateAll() asked for one or when FLAG_AUTOREFRESH is set. Otherwise,
        // with FLAG_TRACKING, only the current device is polled.
        if(mRefreshAll.get() || us.getFlag(UserSettings.FLAG_AUTOREFRESH)){
          try{
            updateDevices(us, coni, devList);
          }catch(ServerNotFoundError | IOException ex){
            // With FLAG_LOCARUS_ID the request goes through mApi, so it retries the same target after 5
            // s. Otherwise it rotates to the next server and retries after 5 s.
            if(us.getFlag(UserSettings.FLAG_LOCARUS_ID)){
              Thread.sleep(5*1000);
            }else{
              mGlobal.nextServer(coni.server);
              Thread.sleep(5*1000);
            }
            continue;
          }catch(InterruptedException ex){
            // Rethrown so the outer catch sees it and breaks the loop, instead of the generic
            // catch below logging it.
            throw ex;
          }catch(Exception ex){
            // Any other failure is only logged, and the pass goes on to the notification and
            // expiry check below.
            Log.e("DROIDFLEETRIWLOGTAG", "TaskDeviceUpdate error", ex);
          }
          // Example: updateAll() at time t sets mRefreshEnd to t+60000. Every full pass before
          // then notifies the handler. The first pass that finishes after t+60000 still notifies,
          // then clears the flag, so the last notified pass can end somewhat after the minute.
          if(mRefreshAll.get()){
            sendAllUpdatedMessage();
          }
          if(mRefreshEnd<System.currentTimeMillis()){
            mRefreshAll.set(false);
          }
        }else if(us.getFlag(UserSettings.FLAG_TRACKING)){
          MyDevice dev = devList.getCurrentDevice();
          if(dev!=null){
            try{
              updateDeviceList(us, coni, Arrays.asList(dev));
            }catch(ServerNotFoundError | IOException ex){
              mGlobal.nextServer(coni.server);
              Thread.sleep(5*1000);
              continue;
            }
          }
        }
        if(us.getFlag(UserSettings.FLAG_AUTOREFRESH)){
          // The auto-refresh time is passed straight to Thread.sleep, so it is read as
          // milliseconds.
          Thread.sleep(us.getAutoRefreshTime());
        }else{
          Thread.sleep(5*1000);//5 sec
        }
      }catch(InterruptedException ex){
        break;
      }catch(Exception ex){
        Log.e("DROIDFLEETRIWLOGTAG", "Device update task error", ex);
      }
    }
  }

  /**
   * Sends visible devices in packs of 25, pausing 100 ms between packs. Example: 60 visible
   * devices give packs of 25, 25 and 10. Interrupt, server and IO errors go up to the caller;
   * another error while building a pack stops the loop, but the partial pack is still sent.
   */
  private void updateDevices(
          UserSettings us, MyConnectionInfo coni,
          MyDeviceList devList) throws ServerNotFoundError, InterruptedException, IOException{

    MyDevice dev;
    List<MyDevice>onePackDev = new ArrayList<>();

    for(int i=0; i<devList.size(); i++){
      if (Thread.currentThread().isInterrupted()) {
        throw new InterruptedException();
      }
      try{
        dev = devList.get(i);
        if(!dev.isHided){
          // devices are requested in packs of 25
          if(onePackDev.size()<25){
            onePackDev.add(dev);
          }else{
            updateDeviceList(us, coni, onePackDev);
            onePackDev.clear();
            onePackDev.add(dev);
            Thread.sleep(100);
          }
        }
      }catch(InterruptedException | ServerNotFoundError | IOException ex){
        throw ex;
      }catch(Exception ignore){
        Log.e("DROIDFLEETRIWLOGTAG", "TaskDeviceUpdate error", ignore);
        break;
      }
    }
    if(onePackDev.size()>0){
      if (Thread.currentThread().isInterrupted()) {
        throw new InterruptedException();
      }
      // Sends the leftover pack, which holds between 1 and 25 devices, after a final interrupt
      // check.
      updateDeviceList(us, coni, onePackDev);
      onePackDev.clear();
    }
  }

  /**
   * Works in two steps. First every device in the pack is marked as updating. Then the tails map,
   * keyed by IMEI, is fetched from mApi or from RIW depending on FLAG_LOCARUS_ID. Each device then
   * gets a final status. The pack list is only read here, so the caller may reuse and clear it
   * afterwards.
   */
  private void updateDeviceList(UserSettings us, MyConnectionInfo coni, List<MyDevice>onePackDev) throws ServerNotFoundError, InterruptedException, IOException{
    // A local copy, so that stop() clearing mContext during the request cannot cause a null
    // dereference in the status updates.
    Context context = mContext;
    if(context == null){
      return;
    }
    try{
      Iterator<MyDevice> it1 = onePackDev.iterator();
      while(it1.hasNext()){
        it1.next().mInfo.netStat = context.getString(R.string.update);
      }
      Map<String, List<MyPoint>> tails;
      if(us.getFlag(UserSettings.FLAG_LOCARUS_ID)){
        tails = mApi.getTails(us, onePackDev);
      }else{
        tails = RIW.getTailsShort(coni, onePackDev, null);
      }

      if(tails==null){
        // With a null result every device keeps the updating status set above.
        return;
      }

      Iterator<MyDevice> it2 = onePackDev.iterator();
      while(it2.hasNext()){
        MyDevice dev = it2.next();
        if(tails.containsKey(dev.imei)){
          List<MyPoint> points = tails.get(dev.imei);
          // An IMEI with an empty list and an IMEI missing from the map both mean no new data.
          // Only a missing IMEI can set needReqLastPoint, and only when a marker point exists but
          // has no device state.
          if(points.isEmpty()){
            dev.mInfo.netStat = context.getString(R.string.no_new_data);
          }else{
            dev.mInfo.netStat = context.getString(R.string.ok_H);
            dev.taildata.add(points);
          }
        }else{
          dev.mInfo.netStat = context.getString(R.string.no_new_data);
          if(dev.taildata.markerPoint!=null && (dev.taildata.markerPoint.devState==null || dev.taildata.markerPoint.devState.size()==0)){
            dev.needReqLastPoint = true;
          }
        }
      }
    }catch(AuthError ex){
      Log.e("DROIDFLEETRIWLOGTAG", "TaskDeviceUpdate error", ex);
      Iterator<MyDevice> it1 = onePackDev.iterator();
      while(it1.hasNext()){
        it1.next().mInfo.netStat = context.getString(R.string.error);
      }
    }catch(DeviceNotFound ex){
      Log.e("DROIDFLEETRIWLOGTAG", "TaskDeviceUpdate error", ex);
      Iterator<MyDevice> it1 = onePackDev.iterator();
      while(it1.hasNext()){
        it1.next().mInfo.netStat = context.getString(R.string.error);
      }
    }catch(AccessdeniedError ex){
      Log.e("DROIDFLEETRIWLOGTAG", "TaskDeviceUpdate error", ex);
      Iterator<MyDevice> it1 = onePackDev.iterator();
      while(it1.hasNext()){
        it1.next().mInfo.netStat = context.getString(R.string.error);
      }
    }catch(ServerNotFoundError | IOException ex){
      Iterator<MyDevice> it1 = onePackDev.iterator();
      while(it1.hasNext()){
        it1.next().mInfo.netStat = context.getString(R.string.error);
      }
      throw ex;
    }catch(InterruptedException ex){
      Iterator<MyDevice> it1 = onePackDev.iterator();
      while(it1.hasNext()){
        it1.next().mInfo.netStat = context.getString(R.string.error);
      }
      throw ex;
    }catch(Exception ignore){
      Log.e("DROIDFLEETRIWLOGTAG", "TaskDeviceUpdate error", ignore);
      Iterator<MyDevice> it1 = onePackDev.iterator();
      while(it1.hasNext()){
        it1.next().mInfo.netStat = context.getString(R.string.error);
      }
    }
  }

  /**
   * Returns false once stop() has cleared the context, which keeps the polling loop idle until it
   * is interrupted.
   */
  protected boolean isNetworkAvailable() {
    if(mContext!=null){
      ConnectivityManager cManager = (ConnectivityManager)mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo info=cManager.getActiveNetworkInfo();
      return info != null && info.isConnected();
    }
    return false;
  }

  /**
   * The handler is null after stop(), and then the notification is dropped.
   */
  private void sendAllUpdatedMessage(){
    if(mHandler!=null){
      mHandler.allDevicesUpdated();
    }
  }

  /**
   * Requests a full refresh for the next minute. mRefreshEnd is a plain long written here before
   * the flag, so the polling thread that sees the flag also sees the new end time.
   */
  public void updateAll(){
    mRefreshEnd = System.currentTimeMillis() + (1000*60);//1 min
    mRefreshAll.set(true);
  }

}
