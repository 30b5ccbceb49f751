/*
 * Runs a loop that, about every five minutes, filters the current settings' device warnings
 * against the device list, saves the settings when the filter returns true, and asks the handler
 * to refresh the warnings. The constructor starts the thread, and repeat() ends the current wait
 * early.
 */
package com.velrito.util;

import com.velrito.MyHandler;
import com.velrito.struct.MyDeviceList;
import com.velrito.struct.MyGlobal;
import com.velrito.struct.UserSettings;

public class DevWrgUpdater extends Thread {
    private MyGlobal mGlob;
    private MyHandler mHandler;
    private final Object mLock = new Object();

    public DevWrgUpdater(MyGlobal  glob, MyHandler  h) {
        mGlob = glob;
        mHandler = h;
        start();
    }

    public void run() {
        // The class monitor is held for the whole loop, so a second instance's loop blocks here
        // until the first one exits.
        synchronized (DevWrgUpdater.class) {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    UserSettings setts = mGlob.getCurSettings();
                    MyDeviceList lst = setts.getDeviceList();
                    if (setts.getDevWarnings().filter(lst)) {
                        mHandler.saveSettings();
                    }
                    mHandler.updateDevWrgs();
                    synchronized (mLock) {
                        // Waits 300000 ms (5 × 60 × 1000) unless repeat() notifies first; a notify
                        // sent while the loop is busy is not remembered.
                        mLock.wait(5 * 60 * 1000L);
                    }
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    // Any other exception prints its stack trace and stops the loop for good.
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    public void repeat() {
        synchronized (mLock) {
            mLock.notifyAll();
        }
    }
}
