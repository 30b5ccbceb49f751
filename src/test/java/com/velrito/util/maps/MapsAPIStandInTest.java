/*
 * Signs in the rest account through MapsAPI.getSettings, which must store a refresh token in the
 * passed UserSettings and return a UserInfo with the login and the device list. It then asks for
 * one device's track over the last two hours and expects both points and runs back.
 */
package com.velrito.util.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.velrito.struct.MyDevice;
import com.velrito.struct.UserInfo;
import com.velrito.struct.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The REST API v2 exchanges through MapsAPI, against the stand-in server (stubs/server, started by
 * stubs/server/run.sh; -Dvelrito.host points MapsAPI at it).
 */
@RunWith(RobolectricTestRunner.class)
public class MapsAPIStandInTest {

    @Test
    public void restAccountSignsInAndGetsItsDevicesAndATrack() throws Exception {
        UserSettings us = new UserSettings();
        us.setLogin("rest");
        us.setPassword("rest-pass");
        MapsAPI api = new MapsAPI(RuntimeEnvironment.getApplication());
        UserInfo info = api.getSettings(us);
        assertEquals("rest@fleet.example", info.login);
        assertNotNull(us.getRefreshToken());
        MyDevice device = info.findDeviceByImei("356938035643809");
        assertEquals("acc-809", device.account_id);
        long now = System.currentTimeMillis();
        // The window runs from 2 × 3,600,000 = 7,200,000 ms before now up to now, in epoch
        // milliseconds.
        MapsTrackResult track = api.getTrack(us, device, now - 2 * 3600000L, now);
        assertFalse(track.points.isEmpty());
        assertFalse(track.helpers.runs.isEmpty());
    }
}
