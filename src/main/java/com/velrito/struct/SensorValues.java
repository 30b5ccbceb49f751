/*
 * Pairs one timestamp with a map of named numeric readings. The map is stored as given, not
 * copied.
 */
package com.velrito.struct;

import java.util.Map;

public class SensorValues {

    public final long time;
    public final Map<String, Double> values;

    public SensorValues(long time, Map<String, Double> values) {
        this.time = time;
        this.values = values;
    }
}
