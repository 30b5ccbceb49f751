/*
 * Carries a sensor's name, units, variable name and long type code, and flattens them into an
 * Android Parcel. CREATOR rebuilds an instance by reading the fields back in the same order
 * writeToParcel wrote them.
 */
package com.velrito.struct;

import android.os.Parcel;
import android.os.Parcelable;

public class SensorInfo implements Parcelable{
    public final String name;
    public final String units;
    public final String varName;
    public final long type;

    public SensorInfo(String name, String units, String varName, long type) {
        this.name = name;
        this.units = units;
        this.varName = varName;
        this.type = type;
    }

    /**
     * Reads three strings and then one long. This order must match writeToParcel exactly, or the
     * fields come back shifted.
     */
    protected SensorInfo(Parcel in) {
        name = in.readString();
        units = in.readString();
        varName = in.readString();
        type = in.readLong();
    }

    public static final Creator<SensorInfo> CREATOR = new Creator<SensorInfo>() {
        @Override
        public SensorInfo createFromParcel(Parcel in) {
            return new SensorInfo(in);
        }

        @Override
        public SensorInfo[] newArray(int size) {
            return new SensorInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(units);
        dest.writeString(varName);
        dest.writeLong(type);
    }
}
