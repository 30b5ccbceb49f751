/*
 * Receives messages on its thread and turns codes 10000 to 10014 into calls on a MainActivity it
 * holds only weakly. handleMessage tries three grouped switches in turn: updates, camera moves,
 * then everything else. Each returns false for codes it does not own, so the next one gets a
 * chance, and a code owned by none is ignored. The public helpers post the matching message, so
 * callers on other threads only enqueue work. The no-argument Handler constructor binds to the
 * creating thread's Looper, so handling runs on that thread.
 */
package com.velrito;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.velrito.ui.activity.MainActivity;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.lang.ref.WeakReference;
import java.util.List;

public class MyHandler extends Handler {
    public final static int MESSAGE_MARKERS_UPDATE = 10000;
    public final static int MESSAGE_CAMERA_MOVE = 10001;
    public final static int MESSAGE_REMOVE_DEVICE = 10002;
    public final static int MESSAGE_REFRESH_DEV_MENU = 10003;
    public final static int MESSAGE_TOAST = 10004;
    public final static int MESSAGE_CAMERA_BOUND = 10005;
    public final static int MESSAGE_UPDATE_STATUSBAR = 10006;
    public final static int MESSAGE_SHOW_ERR_DLG = 10007;
    public final static int MESSAGE_DRAW_TRACK = 10008;
    public final static int MESSAGE_UPDATE_DEVICE_MENU = 10009;
    public final static int MESSAGE_UPDATE_PANEL = 10010;
    public final static int MESSAGE_UPDATE_CLUSTERS = 10011;
    public final static int MESSAGE_UPDATE_DEVWRG = 10012;
    public final static int MESSAGE_ALL_DEVS_UPDATED = 10013;
    public final static int MESSAGE_SAVE_SETTINGS = 10014;

    /**
     * The weak reference keeps queued messages from keeping a finished activity alive.
     */
    private WeakReference<MainActivity> mAct;

    public MyHandler(MainActivity act) {
        mAct = new WeakReference<>(act);
    }

    @Override
    public void handleMessage(Message msg) {
        MainActivity act = mAct.get();
        // Once the activity has been collected, every message is dropped.
        if (act == null) return;
        if (updateMsg(act, msg)) return;
        if (cameraMsg(act, msg)) return;
        otherMsg(act, msg);
    }

    private boolean otherMsg(MainActivity act, Message msg) {
        switch (msg.what) {
            case MESSAGE_TOAST:
                act.toast((String) msg.obj);
                break;
            case MESSAGE_SHOW_ERR_DLG:
                // obj must be a String array with at least two entries, passed in order as the
                // dialog's two arguments.
                String[] text = (String[]) msg.obj;
                act.showErrorDialog(text[0], text[1]);
                break;
            case MESSAGE_REFRESH_DEV_MENU:
                act.refreshDeviceMenu();
                break;
            case MESSAGE_UPDATE_DEVWRG:
                act.updateDevWarnings();
                break;
            case MESSAGE_ALL_DEVS_UPDATED:
                act.allDevsUpdated();
                break;
            case MESSAGE_REMOVE_DEVICE:
                String id = (String) msg.obj;
                // A null or empty id is skipped. arg1 is passed through unchanged.
                if (!TextUtils.isEmpty(id)) act.removeDevice(id, msg.arg1);
                break;
            default:
                return false;
        }
        return true;
    }

    public void updateDevWrgs() {
        this.sendEmptyMessage(MESSAGE_UPDATE_DEVWRG);
    }

    public void allDevicesUpdated() {
        this.sendEmptyMessage(MESSAGE_ALL_DEVS_UPDATED);
    }

    public void toast(String msg) {
        // obtainMessage takes a pooled Message with what and obj already set.
        sendMessage(obtainMessage(MESSAGE_TOAST, msg));
    }

    public void saveSettings() {
        this.sendEmptyMessage(MESSAGE_SAVE_SETTINGS);
    }

    private boolean cameraMsg(MainActivity act, Message msg) {
        switch (msg.what) {
            case MESSAGE_CAMERA_MOVE:
                // A null position is skipped, but the bounds case below passes obj on unchecked.
                if (msg.obj != null) act.cameraMove((LatLng) msg.obj);
                break;
            case MESSAGE_CAMERA_BOUND:
                act.cameraMove((LatLngBounds) msg.obj);
                break;
            default:
                return false;
        }
        return true;
    }

    private boolean updateMsg(MainActivity act, Message msg) {
        switch(msg.what) {
            case MESSAGE_MARKERS_UPDATE:
                // obj holds the device id and its list of points
                if (msg.obj != null) {
                    try {
                        // The casts sit inside the try, so an obj of the wrong shape is logged
                        // rather than thrown.
                        Object[] opt = (Object[])msg.obj;
                        act.updateDeviceMarker((String) opt[0], (List<LatLng>) opt[1]);
                    } catch (Exception e) {
                        Log.e("DROIDFLEETRIWLOGTAG", this.getClass().getSimpleName()+"::updateMsg::MESSAGE_MARKERS_UPDATE", e);
                    }
                }
                break;
            case MESSAGE_UPDATE_STATUSBAR:
                act.updateStatusBar((String) msg.obj);
                break;
            case MESSAGE_UPDATE_DEVICE_MENU:
                act.updateDeviceMenu();
                break;
            case MESSAGE_UPDATE_PANEL:
                act.updatePanel();
                break;
            case MESSAGE_UPDATE_CLUSTERS:
                act.startUpdateClusters();
                break;
            case MESSAGE_SAVE_SETTINGS:
                // The actual saving runs on the activity, on this handler's thread.
                act.saveSettings();
                break;
            default:
                return false;
        }
        return true;
    }
}
