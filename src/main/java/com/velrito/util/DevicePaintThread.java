/*
 * Repaints device markers from a low-priority thread that passes over the settings' device list
 * about every 500 ms. For each visible device it either posts a removal message or updates the
 * device's MarkerInfo and sensor list and posts its tail points to the handler. In tracking mode
 * it also posts a camera move and a status line for the current device. After each pass it posts
 * menu, cluster and panel refreshes. The device and MarkerInfo objects are changed on this thread
 * while the handler's messages carry references to them.
 */
package com.velrito.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.velrito.MyHandler;
import com.velrito.R;
import com.velrito.struct.DeviceTail;
import com.velrito.struct.MarkerInfo;
import com.velrito.struct.MyDate;
import com.velrito.struct.MyDevice;
import com.velrito.struct.MyDeviceList;
import com.velrito.struct.NaviFlags;
import com.velrito.struct.SensorStruct;
import com.velrito.struct.UserSettings;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Locale;

public class DevicePaintThread extends Thread {
    private UserSettings mSettings;
    private Handler mHandler;
    private Context mContext;

    @Override
    public void run() {
        MyDate date = new MyDate();
        while (!Thread.currentThread().isInterrupted()) {
            MyDeviceList lst = mSettings.getDeviceList();
            int i = 0;
            boolean needAddrUpdate = false;
            try {
                // The list is fetched again on every outer pass, and its size is checked on each
                // step because the list can change between passes.
                while (i < lst.size() && !Thread.currentThread().isInterrupted()
                && lst.size()>i) {
                	MyDevice device = null;
                	try {
                		// If get fails, only the rest of this pass is skipped; the refresh
                		// messages and the sleep below still run.
                		device = lst.get(i);
                	}
                	catch(Exception e) {
                		e.printStackTrace();
                		break;
                	}
                	DeviceTail tail_data = device.taildata;
                    if (!device.isHided) {
                    	// Status 1 posts removal with action 0 and status 2 with action 1; such
                    	// devices are not painted in this pass.
                    	if(device.status == 1) {
                    		removeDevice(device.imei, 0);
                    	}
                    	else if(device.status == 2) {
                    		removeDevice(device.imei, 1);
                    	}
                    	else {
	                        MarkerInfo info = device.mInfo;
	                        if (tail_data.needDraw()) {
	                            info.netStat = mContext.getString(R.string.ok_H);
	                        }
	                        else {
	                            // Only the literal "OK" is replaced, so any other status text
	                            // stays until new data arrives.
	                            if (info.netStat.equals("OK")) {
	                                info.netStat = mContext.getString(R.string.no_new_data);
	                            }
	                        }
	                        // By operator precedence this reads needDraw || removeOldPoints ||
	                        // ((needPaint || needShow) && markerPoint != null), and
	                        // removeOldPoints runs only when needDraw is false.
	                        if (tail_data.needDraw() || tail_data.removeOldPoints() ||
	                            (device.needPaint || device.mInfo.needShow) && tail_data.markerPoint!=null) {
	                            tail_data.next();
	                            device.needPaint = false;
	                            date.setDate(device.taildata.markerPoint.date);
	                            info.time = date.getDate();
	                            info.speed = String.format(Locale.US, "%d %s", device.taildata.markerPoint.speed,
	                                mContext.getString(R.string.km_h));
	                            // The point's sensor list replaces the device's only when it is
	                            // non-empty, so the last known states stay shown otherwise.
	                            if(device.taildata.markerPoint.devState!=null  &&
	                               !device.taildata.markerPoint.devState.isEmpty()) {
	                            	device.devState = device.taildata.markerPoint.devState;
	                            }
	                            // Ensures a non-null list for the current-state entry handled
	                            // below.
	                            if(device.devState==null) {
	                            	device.devState = new ArrayList<SensorStruct>();
	                            }
	                            String address = tail_data.getAddress();
	                            if(address!=null) {
	                            	info.lastAddress = address;
	                            }
	                            String curState = mContext.getString(R.string.current_state);
	                            // When the flag is set, one "current state" sensor with value "V"
	                            // is added if none exists; when it is clear, the first such entry
	                            // is removed.
	                            if((tail_data.markerPoint.flags&NaviFlags.FLAG_CURRENT_STATE)!=0) {
	                            	boolean exists = false;
	                            	for(SensorStruct ss : device.devState) {
	                            		if(ss.name.equals(curState)) {
	                            			exists = true;
	                            			break;
	                            		}
	                            	}
	                            	if(!exists) {
	                            		SensorStruct sensor = new SensorStruct(curState,
	                            		    "V", 0L, System.currentTimeMillis());
	                            		device.devState.add(sensor);
	                            	}
	                            }
	                            else {
	                            	for(SensorStruct ss : device.devState) {
	                            		if(ss.name.equals(curState)) {
	                            			// The break right after remove leaves the for-each
	                            			// before its iterator is used again on the changed
	                            			// list.
	                            			device.devState.remove(ss);
	                            			break;
	                            		}
	                            	}
	                            }
	                            // arg1 and arg2 are 0; obj is a two-element array of the device's
	                            // imei and its tail points.
	                            Message msg = mHandler.obtainMessage(MyHandler.MESSAGE_MARKERS_UPDATE,
	                            		0, 0, new Object[]{ device.imei,
	                            		tail_data.getPoints() });
	                            mHandler.sendMessage(msg);
	                            needAddrUpdate = true;
	                        }
	                        // FLAG_TRACKING with the current index sends the position and status line
	                        // every pass, even for unchanged devices.
	                        if(mSettings.getFlag(UserSettings.FLAG_TRACKING) &&  // Tracker mode
		                       lst.getCurrent()==i        // Current device
		                      ) {
		                        // With no marker point, the camera message carries a null position
		                        // and the status line shows "?" as its time.
		                        LatLng npos = null;
		                        String time = "?";
		                        if(tail_data.markerPoint!=null) {
		                        	npos = tail_data.markerPoint.pos;
		                        	time = MyDate.format(tail_data.markerPoint.date);
		                        }
	                            Message msg_position = mHandler.obtainMessage(MyHandler.MESSAGE_CAMERA_MOVE, npos);
	                            mHandler.sendMessage(msg_position);
			        	        String update_str = String.format("%s ( %s ) - (%s)",
			        	        		device.usingName, info.netStat, time);
			        	        msg_position = mHandler.obtainMessage(MyHandler.MESSAGE_UPDATE_STATUSBAR, update_str);
		                        mHandler.sendMessage(msg_position);
	                        }
	                    }
                    }
                    // The index also advances past hidden and removed devices, so it stays equal
                    // to the list position compared with getCurrent().
                    i++;
                }
                if(needAddrUpdate) {
                	long ctime = System.currentTimeMillis();
                	if(mSettings.getFlag(UserSettings.FLAG_TRACKING) || mSettings.getFlag(UserSettings.FLAG_AUTOREFRESH)) {
	                	// In tracker mode or with auto refresh on, the device menu and cluster updates go
	                	// out at most once every 2000 ms; otherwise they go out on every pass that
	                	// painted something.
	                	if(ctime-last_update_time>2000) {
	                		mHandler.sendEmptyMessage(MyHandler.MESSAGE_UPDATE_DEVICE_MENU);
		                	mHandler.sendEmptyMessage(MyHandler.MESSAGE_UPDATE_CLUSTERS);
		                	// last_update_time starts at 0, so the first throttled pass sends the
		                	// updates at once.
		                	last_update_time = ctime;
	                	}
                	}
                	else {
	                	mHandler.sendEmptyMessage(MyHandler.MESSAGE_UPDATE_DEVICE_MENU);
	                	mHandler.sendEmptyMessage(MyHandler.MESSAGE_UPDATE_CLUSTERS);
	                	// The time is recorded here too, so switching into tracking or auto
	                	// refresh right after still waits 2000 ms.
	                	last_update_time = ctime;
                	}
                }
                
                // In tracking mode the panel refresh goes out on every pass, even when nothing was
                // painted.
                if(needAddrUpdate || mSettings.getFlag(UserSettings.FLAG_TRACKING)) {
                	mHandler.sendEmptyMessage(MyHandler.MESSAGE_UPDATE_PANEL);
                }
                
                // An interrupt during the sleep throws and clears the interrupted flag, so the
                // catch must break out of the outer loop.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                break;
            }

        } // while
    }

    public DevicePaintThread(UserSettings  s, MyHandler  h,  Context  ctx) {
        // The fields are set before start() so that run() sees all of them.
        setPriority(Thread.MIN_PRIORITY);
        setName("DevicePaintThread");
        mHandler = h;
        mSettings = s;
        mContext = ctx;
        start();
    }
    
    /**
     * Posts a removal message with the action as arg1 and the device id as obj.
     */
    private void removeDevice(String devid, int action) {
    	Message msg = mHandler.obtainMessage(MyHandler.MESSAGE_REMOVE_DEVICE,
    			action, 0, devid);
    	mHandler.sendMessage(msg);
    }
    
    /**
     * Time in ms of the last menu and cluster update, used only for the 2000 ms throttle.
     */
    private long last_update_time;
}
