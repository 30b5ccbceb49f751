/*
 * Mutable record of a check point index with the begin and end times of its event.
 */
package com.velrito.struct;

public class CheckPointEvent {
    public int index;
    public long timeBegin;
    public long timeEnd;

    public CheckPointEvent(int index, long timeBegin, long timeEnd) {
        this.index = index;
        this.timeBegin = timeBegin;
        this.timeEnd = timeEnd;
    }
}
