package com.velrito.util;

import android.util.Log;

import com.velrito.MyHandler;
import com.velrito.errors.ServerNotFoundError;
import com.velrito.struct.MyConnectionInfo;
import com.velrito.struct.MyDevice;
import com.velrito.struct.MyDeviceList;
import com.velrito.struct.MyGlobal;
import com.velrito.struct.UserInfo;
import com.velrito.struct.UserSettings;
import com.velrito.util.maps.MapsAPI;

import java.io.IOException;

/**
 * Re-reads the current user's devices from the server at start, so that the blacklist and
 * licence status (status 1) and devices the server no longer lists (status 2) are applied again;
 * DevicePaintThread then hides or removes them.
 */
public class UpdateDevStatThread extends Thread {
    private MyGlobal mGlobal;
    private MapsAPI mApi;
    private MyHandler mHandler;

    public UpdateDevStatThread(MyGlobal global, MapsAPI api, MyHandler handler) {
        mGlobal = global;
        mApi = api;
        mHandler = handler;
        setName("UpdateDevStatThread");
    }

    @Override
    public void run() {
        UserSettings settings = mGlobal.getCurSettings();
        try {
            UserInfo info = null;
            if (settings.getFlag(121)) {
                info = mApi.getSettings(settings);
            } else {
                // each server at most once, as the other RIW requests do
                for (int i = 0; i < mGlobal.getServerCount() && info == null; i++) {
                    // This is read anew on each try, so that a change of server by nextServer
                    // after a failure is used.
                    MyConnectionInfo connect = mGlobal.getConnectionInfo();
                    try {
                        info = RIW.getUserInfo(connect, null);
                    } catch (ServerNotFoundError | IOException e) {
                        mGlobal.nextServer(connect.server);
                    }
                }
                // When no server answered, the device list stays as it was and no refresh is sent.
                if (info == null) {
                    return;
                }
            }
            MyDeviceList devices = settings.getDeviceList();
            for (int i = 0; i < devices.size(); i++) {
                MyDevice device = devices.get(i);
                MyDevice found = info.findDeviceByImei(device.imei);
                // Devices missing from the answer are only marked here; other code hides or
                // removes them.
                if (found == null) {
                    device.status = MyDevice.STATE_NOT_FOUND;
                } else {
                    device.updateInfo(found);
                }
            }
            // This is sent only after every device was updated. Any exception skips it and is only
            // logged.
            mHandler.sendEmptyMessage(MyHandler.MESSAGE_REFRESH_DEV_MENU);
        } catch (Exception e) {
            Log.e("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::run", e);
        }
    }
}
