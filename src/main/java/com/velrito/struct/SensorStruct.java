package com.velrito.struct;

public class SensorStruct {
    public final String name;
    public final String value;
    public final long type;
    public final long time;

    public SensorStruct(String name, String value, long type, long time) {
        this.name = name;
        this.value = value;
        this.type = type;
        this.time = time;
    }

    /**
     * True when the reading is more than 5 minutes old: MyDate.FIVE_MIN = 300000 ms. Time is
     * compared against System.currentTimeMillis(), so it must be epoch milliseconds.
     */
    public boolean isOld(){
        return System.currentTimeMillis() - time > MyDate.FIVE_MIN;
    }
}
