/*
 * Sensor type codes are distinct powers of two, so several can be OR-ed into one long, e.g.
 * OO_SPEED | OO_FUEL = 5. OO_UNKNOWN sets no bits.
 */
package com.velrito.struct;

public class SensorType {
    public static final long OO_UNKNOWN = 0;
    public static final long OO_SPEED = 1;
    public static final long OO_UPOWER = 2;
    public static final long OO_FUEL = 4;
    public static final long OO_FUEL_SOURCE = 8;
    public static final long OO_ANALOG = 16;
    public static final long OO_DISCRETE = 32;
    public static final long OO_IGNITION = 64;
}
