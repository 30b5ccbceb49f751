/*
 * Describes one run: its type, begin and end times, mileage and string key/value parameters.
 */
package com.velrito.struct;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class RunInfo {
    public int type;
    public long timeBegin;
    public long timeEnd;
    public double mileage;
    public List<Pair<String, String>> params;

    /**
     * -1 is used for type and both times when nothing has been set; mileage stays 0.
     */
    public RunInfo() {
        params = new ArrayList<>();
        type = -1;
        timeBegin = -1;
        timeEnd = -1;
    }

    /**
     * This constructor leaves mileage at 0, and it copies params into its own list.
     */
    public RunInfo(int type, long timeBegin, long timeEnd, List<Pair<String, String>> params) {
        this.params = new ArrayList<>();
        this.params.addAll(params);
        this.type = type;
        this.timeBegin = timeBegin;
        this.timeEnd = timeEnd;
    }

    /**
     * Copies all fields, including mileage; the Pair entries themselves are shared.
     */
    public RunInfo(RunInfo tocopy) {
        params = new ArrayList<>();
        this.params.addAll(tocopy.params);
        this.type = tocopy.type;
        this.timeBegin = tocopy.timeBegin;
        this.timeEnd = tocopy.timeEnd;
        this.mileage = tocopy.mileage;
    }

    public RunInfo copy() {
        return new RunInfo(this);
    }
}
