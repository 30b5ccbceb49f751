/*
 * Holds one track point: a time in seconds, a position, an angle, a speed, flags and sensor state.
 * Copies made through set or the copy constructor share the position object and the devState list.
 * filter appends only points with strictly increasing time.
 */
package com.velrito.struct;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class MyPoint {
    public long date;//время  в секундах
    public LatLng pos;//позиция
    public short angle;//угол поворота
    public short speed;//скорость
    public boolean falsePoint;//флаг того что точка была заполнена не сервером, а только фейк
    public List<SensorStruct> devState;//набор с данными из StateArray
    public boolean valid = true;
    public long flags;

    public MyPoint() {
        this.pos = new LatLng(0.0, 0.0);
    }

    public MyPoint(long timeval, LatLng position, short angl, short speed) {
        this.date = timeval;
        this.pos = position;
        this.angle = angl;
        this.speed = speed;
    }

    /**
     * valid is not copied by set, so a copy always starts with valid true.
     */
    public MyPoint(MyPoint tocopy) {
        this();
        set(tocopy);
    }

    public MyPoint copy() {
        return new MyPoint(this);
    }


    public void set(MyPoint tocopy) {
        date = tocopy.date;
        pos = tocopy.pos;
        angle = tocopy.angle;
        speed = tocopy.speed;
        falsePoint = tocopy.falsePoint;
        devState = tocopy.devState;
        flags = tocopy.flags;
    }

    /**
     * Compares against the last date already in out, or 0 if out is empty. For example, with out
     * ending at 100 and list dates 90, 100, 105, 105, 110, only 105 and 110 are added. If either
     * list is null, the method logs and returns.
     */
    public static void filter(List<MyPoint> list, List<MyPoint> out) {

        if (list == null || out == null) {
            Log.e("DROIDFLEETRIWLOGTAG", "MyPoint::filter: in = " + list + " out = " + out);
            return;
        }

        long last = (out.isEmpty() ? 0 : out.get(out.size() - 1).date);

        for (MyPoint p : list) {
            if (p.date <= last) {
                continue;
            }
            out.add(p);
            last = p.date;
        }
    }

    /**
     * Extracts the position and can be passed to MyList.transformList to build a list of
     * positions.
     */
    public static final Transformator<MyPoint, LatLng> MYPOINT2LATLNG = new Transformator<MyPoint, LatLng>() {
        @Override
        public LatLng transform(MyPoint value) {
            return value.pos;
        }
    };
}
