/*
 * Calls RIW's static methods directly, with a connection built from a fresh MyGlobal. The tests
 * check a wrong password, a two-hour track that is read in pages until NoMoreDataError, and a tail
 * request that must hold only points newer than the one the device already has.
 */
package com.velrito.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velrito.errors.AuthError;
import com.velrito.errors.NoMoreDataError;
import com.velrito.struct.MyConnectionInfo;
import com.velrito.struct.MyDevice;
import com.velrito.struct.MyGlobal;
import com.velrito.struct.MyPoint;
import com.velrito.struct.TrackStatus;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The do.main exchanges through RIW, against the stand-in server (stubs/server, started by
 * stubs/server/run.sh; -Dvelrito.host points MyGlobal's servers at it).
 */
@RunWith(RobolectricTestRunner.class)
public class RIWStandInTest {
    private static final String IMEI = "356938035643809";

    /**
     * A new MyGlobal for each call, so the application's own settings are never touched. The login
     * is fixed and only the password varies.
     */
    private static MyConnectionInfo connection(String psw) {
        MyGlobal global = new MyGlobal();
        global.getCurSettings().setLogin("demo");
        global.getCurSettings().setPassword(psw);
        return global.getConnectionInfo();
    }

    @Test(expected = AuthError.class)
    public void wrongPasswordGivesAuthError() throws Exception {
        RIW.getUserInfo(connection("wrong"), null);
    }

    @Test
    public void trackPointsEndOnNoMoreDataError() throws Exception {
        MyConnectionInfo ci = connection("demo-pass");
        long now = System.currentTimeMillis();
        // The window is the two hours before now: 2 × 3600000 ms.
        String id = RIW.getTrackRequest(ci, new MyDevice(IMEI, "", "", 0), now - 2 * 3600000L, now, null);
        TrackStatus status = RIW.getTrackStatus(ci, id, null);
        // Any state above 1 is accepted before paging begins.
        assertTrue(status.state > 1);
        List<MyPoint> points = new ArrayList<>();
        boolean ended = false;
        // At most 100 pages. Only NoMoreDataError ends the loop early; an empty page does not.
        for (int i = 0; i < 100 && !ended; i++) {
            try {
                points.addAll(RIW.getTrackNext(ci, id, null));
            } catch (NoMoreDataError e) {
                ended = true;
            }
        }
        assertTrue(ended);
        assertFalse(points.isEmpty());
        // Dates must rise strictly across page boundaries too, so a point repeated on two pages
        // fails.
        for (int i = 1; i < points.size(); i++) assertTrue(points.get(i).date > points.get(i - 1).date);
    }

    @Test
    public void tailAskedAtTimeHoldsOnlyNewerPoints() throws Exception {
        MyDevice device = new MyDevice(IMEI, "", "", 0);
        // The device's last known point is 3 minutes old, with both short fields at zero.
        MyPoint last = new MyPoint(System.currentTimeMillis() - 3 * 60000L, new LatLng(55.8, 37.7), (short) 0, (short) 0);
        device.taildata.add(last);
        Map<String, List<MyPoint>> tails = RIW.getTailsShort(connection("demo-pass"), Collections.singletonList(device), null);
        assertEquals(1, tails.size());
        assertFalse(tails.get(IMEI).isEmpty());
        for (MyPoint p : tails.get(IMEI)) assertTrue(p.date > last.date);
    }
}
