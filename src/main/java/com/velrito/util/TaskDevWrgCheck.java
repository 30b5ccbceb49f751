/*
 * Runs one background check for device warnings: it decides a time window from the user settings,
 * waits for a network connection, finds a reachable server, then asks the server for each visible
 * device's track and helper data and adds matching warnings to the settings' warning list. Steps
 * run in a fixed order, and any failed precondition ends the run early through the callback's
 * resultError. The settings, device list and connection info are read from the shared MyGlobal at
 * start, and the server can be switched there on failure. Progress, saving, notification and
 * completion are all reported through DevWrgCallback.
 */
package com.velrito.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.velrito.R;
import com.velrito.errors.ServerNotFoundError;
import com.velrito.struct.DevWrgInfo;
import com.velrito.struct.MyConnectionInfo;
import com.velrito.struct.MyDate;
import com.velrito.struct.MyDevice;
import com.velrito.struct.MyDeviceList;
import com.velrito.struct.MyGlobal;
import com.velrito.struct.MyThread;
import com.velrito.struct.TrackHelpers;
import com.velrito.struct.TrackHelpersState;
import com.velrito.struct.UserSettings;
import com.velrito.struct.WarningInfo;
import com.velrito.util.devwrg.DevWrgCallback;

import java.io.IOException;
import java.util.Arrays;

/**
 * Each instance performs a single check when started; the callback receives the results on this
 * worker thread.
 */
public class TaskDevWrgCheck extends MyThread{	// делаем новый поток через наш класс, а не через класс стандарта android ...
	
	public static final String USER_REQUEST = "USER_REQUEST";
	
	/**
	 * With the 1.2 s poll step this allows 30000/1200 = 25 waits before giving up.
	 */
	private static final long WAIT_INTERNET_TIMEOUT = 30000;  // 1/2 mins
	
	private Context mContext;
	private DevWrgCallback mCallback;
	private MyGlobal mGlobal;
	/**
	 * True for a check the user asked for, which skips the period check and works even while the
	 * monitor flag is off.
	 */
	public boolean mUserReq;
	
    public TaskDevWrgCheck(Context context, DevWrgCallback callback, MyGlobal global, boolean userReq) {
    	mContext = context;
    	mCallback = callback;
    	mGlobal = global;
    	mUserReq = userReq;
    	
    	setName("TaskDevWrgCheck-Thread");  // задаем имя созданному нами потоку. удобно при отладочной печати
    }
    
	@Override
	public void run() {
        work();
	}
  	
    /**
     * All results reach the caller only through mCallback; exceptions are not rethrown.
     */
    private void work() {
    	Log.d("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::work_Thread : Thread started...");
        
        // Declared outside the try so the finally block can release it on every exit path.
        WifiManager.WifiLock wifiLock = null;
    	
        try {                     
            MyGlobal curGlobalState = mGlobal;		// follow to global state...
        	
        	UserSettings curSettings = curGlobalState.getCurSettings();	// <-- get current settings
        	MyConnectionInfo connectionInfo = curGlobalState.getConnectionInfo();  // <-- get current server
        	MyDeviceList devices = curSettings.getDeviceList();
        	long lastWrgTime = curSettings.getWrgLastCheck();
        	long curTime = System.currentTimeMillis();
        	
        	// Automatic runs are refused until a full check period has passed. For example, with a
        	// one-hour period and a last check 40 minutes ago, the run stops here.
        	if (!mUserReq &&
        		((curTime - lastWrgTime) < curSettings.getWrgCheckPeriod())) {
    			Log.e("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::work_Thread : Time error");
	    		// похоже проверка уже выполнена
    			mCallback.resultError("Time error");
    			
        		return;
        	}
        	
        	// The server probe below uses devices.get(0), so an empty list must be rejected first.
        	if (devices.isEmpty()) {
    			Log.e("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::work_Thread : Device list is empty");
        		mCallback.resultError("Device list is empty");
	    		
	    		return;
        	}
        	
        	long timeFrom, span;
    		if (!curSettings.getFlag(UserSettings.FLAG_DEV_WRG_MONITOR_ENABLE)) {	// warnings monitor is not active
    			if(mUserReq) {
                	// With the monitor off, a user request fetches the last 1.5 hours of track
                	// data, but only warnings ending in the last hour count.
                	timeFrom = curTime - 5400000L;	// 1.5 hours back
                	span = MyDate.ONE_HOUR;	// 1 hour
    			}
    			else {
        			Log.e("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::Monitor state error");
        			mCallback.resultError("Monitor state error");
        			
            		return;
    			}
    		}
        	else {
            	// Covers the time since the last check, but never less than one period or more
            	// than a day. Period 1 h, last check 3 h ago: max gives 3 h, min keeps 3 h.
            	span = Math.min(Math.max(curSettings.getWrgCheckPeriod(), curTime - lastWrgTime), MyDate.ONE_DAY);	// at most one day
            	// Track data is fetched over 1.5 times the span, so for a 3 h span the request
            	// starts 4.5 h back.
            	timeFrom = curTime - (long)(span * 1.5F);
        	}
        	long timeTo = curTime;
        	long wrgTimeFrom = curTime - span;	// only warnings ending after this time are taken
        	
	    	// You will need the ACCESS_NETWORK_STATE and ACCESS_WIFI_STATE permissions listed in your manifest
			Log.v("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::work_Thread : Time OK. try lock wifi and wait internet...");

			WifiManager wifi = (WifiManager)mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "DroidFleet_WifiLock_1");
			wifiLock.acquire();
			
    		// Stops early as soon as a connection appears; the check after the loop decides the
    		// outcome.
    		for (int i = 0; i < (WAIT_INTERNET_TIMEOUT/1200) && !isNetworkAvailable(); ++i) { // wait 1,2s
            	Thread.sleep(1200);
    		}		
            
            if (!isNetworkAvailable()) {
            	Log.e("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::work_Thread : Internet is not available.");
        		mCallback.resultError("Internet is not available");
	    		
	    		return;
            }
            else {
    			Log.v("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::work_Thread : Has internet. Working...");
            }
        	
        	int serversCount = curGlobalState.getServerCount();
        	boolean trackOk = false;
        	
        	// Tries each known server at most once, probing with a short tail request for the
        	// first device.
        	for (int serverTries = 0; !trackOk; ++serverTries) {
        		if (serverTries >= serversCount) {
        			break;
        		}
        		if (Thread.currentThread().isInterrupted()) {
        			break;
        		}
        		
        		// check the server with the first device, switch to the next server on failure
        		try {
        			RIW.getTailsShort(connectionInfo, Arrays.asList(new MyDevice[]{devices.get(0)}), null);
        			
        			trackOk = true;
        		}
        		catch (ServerNotFoundError | IOException servError) {
        			servError.printStackTrace();
        			// Moves the shared global state to the next server and reloads the connection
        			// info, so later requests use the new server.
        			curGlobalState.nextServer(connectionInfo.server);
        			connectionInfo = curGlobalState.getConnectionInfo();
        		}
        	}
    		
        	// Reached when every server failed or the thread was interrupted before any server
        	// answered.
        	if (!trackOk) {
    			throw new ServerNotFoundError(mContext.getString(R.string.all_server_not_found));
        	}
        	
            // toSave becomes true once any device's data was received; dwCount counts only
            // warnings that were actually added.
            boolean toSave = false;
            int dwIndex = 0;
            int dwCount = 0;
	    	
        	for (MyDevice device; dwIndex < devices.size(); ++dwIndex) {
        		if (Thread.currentThread().isInterrupted()) {
	    			break;
	    		}
        		
        		// A null entry ends the scan of the list, and hidden devices are skipped without
        		// progress output.
        		if ((device = devices.get(dwIndex)) == null) {
        			break;
        		}
        		if (device.isHided) {
        			continue;
        		}
    	        
	    		// Progress is computed from the index, not from finished devices: index 2 of 5
	    		// gives 40.
	    		int percent = (int)((((float)dwIndex)*100)/devices.size());
		    	
        		mCallback.infoBar(percent);
    	        
    			// Starts a track request on the server; its id is then polled until the state is
    			// above zero.
    			String requestId = RIW.getTrackRequest(connectionInfo, device, timeFrom, timeTo, null);
    			
    	    	boolean requestSended = false;
    	    	long curReqTime = System.currentTimeMillis();
    	    	
    	    	// Polls the status once a second for up to one minute, stopping on interrupt; if the
    	    	// state never goes above zero, this device is skipped without error.
    	    	while ((System.currentTimeMillis() - curReqTime) < MyDate.ONE_MIN && !Thread.currentThread().isInterrupted()) {	// wait up to 1 min
    	    		// может уже пора выйти?
    	            if (RIW.getTrackStatus(connectionInfo, requestId, null).state > 0) {
    	            	requestSended = true;
    	            	break;
    	            }
    	            Thread.sleep(1000);
    	    	}
    	    	
    	    	if (requestSended) {
            		// A second request for helper data, including warnings, is built on the
            		// finished track request.
            		String requestTracksId = RIW.getTrackHelpersRequest(connectionInfo, requestId, null);
    		    	
        			// start waiting for requested information
        			boolean dataReady = false;
        			boolean dataError = false;
        			
        			long requestTime = System.currentTimeMillis();
        			
            		// Polls every 5 s for up to three minutes, until the data is done, an error
            		// state is seen, or the thread is interrupted.
            		while (!Thread.currentThread().isInterrupted() &&
       		   		       !(dataReady || dataError) &&
        				   (System.currentTimeMillis() - requestTime)  < MyDate.THREE_MIN) {    // время проверки на истечение (длительность 3 мин)
        	    		TrackHelpersState std = RIW.getTrackHelpersState(connectionInfo, requestTracksId, null);
        	    		
        	            // The state is a bit set; DONE is tested first, so it wins over error bits
        	            // set at the same time.
        	            if ((std.state & RIW.RequestStatus.STATE_DONE) != 0) {	// check/get data...
        	        		Log.v("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::work_Thread : Req done. Get data");
	                
        	            	dataReady = true;
                         
        	            	TrackHelpers routes = RIW.getTrackHelpers(connectionInfo, requestTracksId, null);
        	            	
        	            	Log.v("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::work_Thread : Data OK. <" + device.imei + "> wrg count = " + routes.warnings.size());
        	            	
		            		// Bit n of this mask enables warning type n. For example, type 3 is
		            		// kept only if the value 8 is set.
		            		int typeFlag = curSettings.getWrgCheckFilters();
		            		
        	            	if (routes.warnings.size() > 0 ) {
    	        				for (WarningInfo warning : routes.warnings) {
    	        					// A warning is counted only if it ends inside the span, its
    	        					// type passes the filter, and add returns true.
    	        					if (warning.timeEnd >= wrgTimeFrom &&
    	        						0 != (typeFlag & (1 << warning.type)) &&	// warn type necessary
    									curSettings.getDevWarnings().add(new DevWrgInfo(device.imei, warning))) {	
    	        						dwCount += 1;
    	        					}
    	        				}
    		            	}
        	            }
        	            else if ((std.state & RIW.RequestStatus.STATE_ERROR) != 0) {    // request error
        	        		Log.e("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::work_Thread : " + std.message);
        	        		dataError = true;
        	        	}
        	            else if ((std.state & RIW.RequestStatus.STATE_FORGET) != 0) {  // ! .. мы про такое не знаем, скорее всего...
                    		Log.e("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::work_Thread : Req forget");
        	        		dataError = true;
        	        	}
        	            else if ((std.state & RIW.RequestStatus.STATE_SENT) == 0 &&    // ответа в очереди нет error ...
        	            		 (System.currentTimeMillis() - requestTime)  > MyDate.ONE_MIN) {
                    		Log.e("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::work_Thread : Req not sent error");
        	        		dataError = true;
        	        	}
        	    			
        	            // The sleep runs only when the loop will continue, so finished data is
        	            // handled without delay.
        	            if (!(dataReady || dataError)) {	// не готовы, кинем поток чтобы не крутиться впустую...
        	            	Thread.sleep(5000);
        	            }
        			}
        			
    	        	if (dataReady) {
	            		toSave = true;
                		
	            		try {
	                		// Runs after each successful device, over all current warnings,
	                		// filling in addresses that are missing or empty.
	                		for (DevWrgInfo wrg : curSettings.getDevWarnings().copyActual()) { // fill in missing addresses
	                			if (wrg.address == null ||
	                				wrg.address.length() == 0) {
                                 	wrg.address = GeoCoder.getAddress(wrg.pos);
                                 }
	                		}
	            		}
	            		catch (Throwable error) {
	            			Log.e("DROIDFLEETRIWLOGTAG", "Device warning address", error);
	            		}
                    	
                		// next device
	            	}
    	    	}
    	    	// error with current tracker
	        }
        	
        	if (toSave) {	// some saved
	            // The next automatic check measures its period from just after the end of this
	            // window.
	            curSettings.setWrgLastCheck(timeTo + 1);
	            int warningsCount = dwCount;
	            if (warningsCount > 0) {
	            	// Filtering against the current device list and sorting happen before the
	            	// settings are saved.
	            	curSettings.getDevWarnings().filter(devices);
	            	curSettings.getDevWarnings().sort();
	            	
	            	mCallback.safeSettings();
	            	
                	// The global settings are read again after saving; if the login changed
                	// meanwhile, no notification is shown for the old account.
                	UserSettings newSettings = mGlobal.getCurSettings();
                	if (newSettings.getLogin().equals(curSettings.getLogin())) {	// под тем же аккаунтом
                    	mCallback.makeDevWrgNoti(warningsCount);
                    }
	            }
	            
	            // Reports the number of newly added warnings, which may be zero when data was
	            // fetched but nothing matched.
	            mCallback.resultOK(warningsCount);
        	}
        	else {
        		mCallback.resultError("Error");
        	}
    	}
        catch (InterruptedException timeout) {
        	Log.d("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::work_Thread : Thread Interrupted");
	    	mCallback.resultError("Timeout");
        }
    	catch (Exception error) {
			Log.e("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "work_Thread", error);
    	    mCallback.resultError(error.getClass().getSimpleName());
        }
        finally {
	    	Log.d("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::work_Thread : Thread finish");
	    	
	    	if (wifiLock != null) {
	    		wifiLock.release();
	    	}
	    	
	        mCallback.finish();
        }
    }
	
    /**
     * Only checks that the active network reports itself connected; it does not test whether a
     * server can be reached.
     */
    protected boolean isNetworkAvailable() {
        ConnectivityManager conMan = (ConnectivityManager) mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMan.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
