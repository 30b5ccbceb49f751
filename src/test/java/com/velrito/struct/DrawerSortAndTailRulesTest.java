/*
 * Robolectric unit checks of three rules. MyDeviceList.sortByDist must put devices without a
 * distance last. DeviceTail.add must reject a point implying an impossible speed.
 * MyJSONParser.parseDevState must keep defaults when a sensor's type and time come as text.
 */
package com.velrito.struct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.velrito.util.MyJSONParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rules under the drawer's sort by distance (J6) and the live tail of the map (J4).
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerSortAndTailRulesTest {

    @Test
    public void sortByDistanceKeepsDevicesWithoutPositionLast() {
        // 64 devices make TimSort merge runs; every other one has no position yet (-1).
        MyDeviceList list = new MyDeviceList();
        for (int i = 0; i < 64; i++) {
            // IMEIs are built by appending 10 to 73, so all 64 are distinct.
            MyDevice device = new MyDevice("3569380356400" + (10 + i), "", "", 0);
            // Even indexes get -1; an odd index i gets distance i.
            device.distForMenu = i % 2 == 0 ? -1f : i;
            list.add(device);
        }
        list.sortByDist();
        for (int i = 0; i < 64; i++) {
            // Worked case: positions 0 to 31 hold 1, 3, …, 63 in ascending order (2i+1), and
            // positions 32 to 63 hold the 32 devices at -1.
            assertEquals(i < 32 ? 2 * i + 1 : -1f, list.get(i).distForMenu, 0f);
        }
    }

    @Test
    public void tailDropsSpikesOf300KmHAndKeepsDriving() {
        long t = 1_700_000_000_000L;
        DeviceTail tail = new DeviceTail();
        tail.add(new MyPoint(t, new LatLng(55.75, 37.61), (short) 0, (short) 0));
        // about 10 km in 10 s (3600 km/h): a position spike
        tail.add(new MyPoint(t + 10_000, new LatLng(55.84, 37.61), (short) 0, (short) 60));
        // The spike is not stored, so the last point is still the first one.
        assertEquals(t, tail.last.date);
        // about 1.1 km in 60 s (67 km/h)
        tail.add(new MyPoint(t + 60_000, new LatLng(55.76, 37.61), (short) 0, (short) 60));
        // The jump is measured from the kept first point, about 1.1 km in 60 s, and this point is
        // accepted.
        assertEquals(t + 60_000, tail.last.date);
    }

    @Test
    public void tailSensorWithTimeAndTypeAsTextKeepsDefaults() {
        Map<String, Object> sensor = new HashMap<>();
        sensor.put("name", "Fuel level");
        sensor.put("value", "40");
        // The type "4" is given as text and the time as a word, not a number.
        sensor.put("ooType", "4");
        sensor.put("time", "now");
        long before = System.currentTimeMillis();
        List<SensorStruct> state = MyJSONParser.parseDevState(Collections.singletonList(sensor));
        assertEquals(1, state.size());
        // The text type is not taken up, so type keeps its default 0.
        assertEquals(0, state.get(0).type);
        // The time falls back to a moment no earlier than just before parsing.
        assertTrue(state.get(0).time >= before);
    }
}
