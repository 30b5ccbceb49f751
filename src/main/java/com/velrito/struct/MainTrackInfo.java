/*
 * Holds one device's loaded track (points, stops, runs, checkpoint events, warnings and sensor
 * data) and serves views of it limited to one selected run. addpoints and setHelpers fill the
 * lists. After each change, and on setCurRun, the four find*Bounds methods turn the selected run's
 * time span into an index range for each time-ordered list. The getRun* and sizeRun* methods and
 * the run list getters read only inside those ranges, and getRunTrackParts and getRunArrowsList
 * shape the run's points for map drawing. calcMileage and calcMaxSpeed walk the runs in order and
 * prepend a titled value to each run's params.
 */
package com.velrito.struct;

import android.location.Location;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainTrackInfo
{
    private List<MyPoint> mPoints = new ArrayList<>();
    private List<StopInfo> mStopsInfoData = new ArrayList<>();
    private List<RunInfo> mRunInfoData = new ArrayList<>();
    private List<CheckPointEvent> mChecksEventData = new ArrayList<>();
    private List<WarningInfo> mWarningInfoData = new ArrayList<>();
    private List<SensorInfo> mSensorInfos = new ArrayList<>();

    /**
     * Each bound is a half-open [first, second) index range into its list that covers the selected
     * run, or the whole list when no run is selected.
     */
    private Pair<Integer, Integer> mTrackBound = new Pair<>(0, 0);
    private Pair<Integer, Integer> mStopBound = new Pair<>(0, 0);
    private Pair<Integer, Integer> mCheckBound = new Pair<>(0, 0);
    private Pair<Integer, Integer> mWarBound = new Pair<>(0, 0);

    /**
     * 0 selects the whole track; a value k above 0 selects mRunInfoData entry k-1.
     */
    private int mCurRun = 0;
    private MyDevice mCurDevice = null;
    private boolean mNeedAddresses;

    private String imei;
    private long from;
    private long to;

    public synchronized void setCurDevice(MyDevice device)
    {
        mCurDevice = device;
    }

    /**
     * Passes the incoming points and the stored list to MyPoint.filter, then recomputes all four
     * ranges so they index the updated lists.
     */
    public synchronized void addpoints(List<MyPoint> points)
    {
        MyPoint.filter(points, mPoints);
        findPointBounds();
        findStopBounds();
        findCheckBounds();
        findWarBounds();
    }

    /**
     * Replaces every helper list with the contents of the given TrackHelpers and sets
     * mNeedAddresses. Stops, checks and warnings must be in time order, because the bound scans
     * below walk them linearly.
     */
    public synchronized void setHelpers(TrackHelpers helper)
    {
        mStopsInfoData.clear();
        mStopsInfoData.addAll(helper.stops);

        mChecksEventData.clear();
        mChecksEventData.addAll(helper.checks);

        mWarningInfoData.clear();
        mWarningInfoData.addAll(helper.warnings);

        mRunInfoData.clear();
        mRunInfoData.addAll(helper.runs);

        mSensorInfos.clear();
        mSensorInfos.addAll(helper.sensorInfos);

        mNeedAddresses = true;

        // The point bounds follow the selected run, which the new run list may place elsewhere.
        findPointBounds();
        findStopBounds();
        findCheckBounds();
        findWarBounds();
    }

    public synchronized boolean isEmpty()
    {
        return mPoints.isEmpty();
    }

    public synchronized CheckPointEvent getCheckData(int pos)
    {
        return mChecksEventData.get(pos);
    }
    public synchronized int checksDataSize()
    {
        return mChecksEventData.size();
    }

    public synchronized RunInfo getRun(int pos)
    {
        return mRunInfoData.get(pos);
    }
    public synchronized int runsSize()
    {
        return mRunInfoData.size();
    }

    public synchronized StopInfo getStopInfo(int pos)
    {
        return mStopsInfoData.get(pos);
    }
    public synchronized int sizeStopInfo()
    {
        return mStopsInfoData.size();
    }

    public synchronized MyPoint getPoint(int pos)
    {
        return mPoints.get(pos);
    }
    public synchronized int sizePoint()
    {
        return mPoints.size();
    }
    /**
     * Returns null rather than throwing when no points are loaded.
     */
    public synchronized MyPoint getLastPoint()
    {
        if (mPoints.isEmpty())
            return null;
        return mPoints.get(mPoints.size() - 1);
    }


    public synchronized int sizeWarningInfo()
    {
        return mWarningInfoData.size();
    }
    public synchronized WarningInfo getWarningInfo(int pos)
    {
        return mWarningInfoData.get(pos);
    }

    /**
     * Resets the lists, the run choice, the device and the four ranges; imei, from, to and
     * mNeedAddresses keep their values.
     */
    public synchronized void clear()
    {
        mPoints.clear();
        mStopsInfoData.clear();
        mRunInfoData.clear();
        mWarningInfoData.clear();
        mChecksEventData.clear();
        mSensorInfos.clear();

        mCurRun = 0;
        mCurDevice = null;

        mTrackBound = new Pair<>(0, 0);
        mStopBound = new Pair<>(0, 0);
        mCheckBound = new Pair<>(0, 0);
        mWarBound = new Pair<>(0, 0);
    }

    /**
     * Builds a box around every point in the selected run's range. It returns null when no points
     * are loaded or the range is empty, because LatLngBounds.Builder cannot build without at least
     * one point.
     */
    public LatLngBounds getRunBounds()
    {
        if (mPoints.isEmpty() || (mTrackBound.second - mTrackBound.first) <= 0)
            return null;
        LatLngBounds.Builder b = LatLngBounds.builder();
        for (int id = mTrackBound.first; id < mTrackBound.second; id++)
        {
            b.include(mPoints.get(id).pos);
        }
        return b.build();
    }
    /**
     * An index below 0 or above the run count falls back to 0, the whole track. The ranges are
     * recomputed only when the choice actually changes.
     */
    public void setCurRun(int idx)
    {
        if (idx < 0 || idx > mRunInfoData.size())
            idx = 0;
        if (mCurRun != idx)
        {
            mCurRun = idx;
            findPointBounds();
            findStopBounds();
            findCheckBounds();
            findWarBounds();
        }
    }
    public synchronized int getCurRun() {return mCurRun;}

    /**
     * Skips points dated before the run begins, then moves hi past every point dated up to and
     * including its end, so mPoints must be in date order. Example: dates 10, 20, 30, 40 and a run
     * from 15 to 30 give low 1 and hi 3, which selects the points dated 20 and 30.
     */
    private synchronized void findPointBounds()
    {
        int low = 0;
        int hi = mPoints.size();
        if (mCurRun > 0 && (mCurRun - 1) < mRunInfoData.size())
        {
            RunInfo info = mRunInfoData.get(mCurRun - 1);

            while (low < mPoints.size() && mPoints.get(low).date < info.timeBegin)
                low++;
            hi = low;
            while (hi < mPoints.size() && mPoints.get(hi).date <= info.timeEnd)
                hi++;
        }
        mTrackBound = new Pair<>(low, hi);
    }

    /**
     * Same scan as findPointBounds but keyed on each stop's timeBegin, so a stop that starts
     * inside the run is included even if it ends after it.
     */
    private synchronized void findStopBounds()
    {
        int low = 0;
        int hi = mStopsInfoData.size();
        if (mCurRun > 0 && (mCurRun - 1) < mRunInfoData.size())
        {
            RunInfo info = mRunInfoData.get(mCurRun - 1);

            while (low < mStopsInfoData.size() && mStopsInfoData.get(low).timeBegin < info.timeBegin)
                low++;
            hi = low;
            while (hi < mStopsInfoData.size() && mStopsInfoData.get(hi).timeBegin <= info.timeEnd)
                hi++;
        }
        mStopBound = new Pair<>(low, hi);
    }

    /**
     * Same scan as findStopBounds, over the checkpoint events.
     */
    private synchronized void findCheckBounds()
    {
        int low = 0;
        int hi = mChecksEventData.size();
        if (mCurRun > 0 && (mCurRun - 1) < mRunInfoData.size())
        {
            RunInfo info = mRunInfoData.get(mCurRun - 1);

            while (low < mChecksEventData.size() && mChecksEventData.get(low).timeBegin < info.timeBegin)
                low++;
            hi = low;
            while (hi < mChecksEventData.size() && mChecksEventData.get(hi).timeBegin <= info.timeEnd)
                hi++;
        }
        mCheckBound = new Pair<>(low, hi);
    }

    /**
     * Same scan as findStopBounds, over the warnings.
     */
    private synchronized void findWarBounds()
    {
        int low = 0;
        int hi = mWarningInfoData.size();
        if (mCurRun > 0 && (mCurRun - 1) < mRunInfoData.size())
        {
            RunInfo info = mRunInfoData.get(mCurRun - 1);

            while (low < mWarningInfoData.size() && mWarningInfoData.get(low).timeBegin < info.timeBegin)
                low++;
            hi = low;
            while (hi < mWarningInfoData.size() && mWarningInfoData.get(hi).timeBegin <= info.timeEnd)
                hi++;
        }
        mWarBound = new Pair<>(low, hi);
    }

    public synchronized MyDevice getCurDevice()
    {
        return mCurDevice;
    }

    /**
     * Splits the selected run's points into TrackPart segments by the FLAG_CURRENT_STATE bit
     * (state 1 when set, 0 otherwise), with each segment capped at 200 points. Every segment not
     * starting at index 0 opens with the point before it, so adjacent segments share a point and
     * draw without gaps.
     */
    public synchronized List<TrackPart> getRunTrackParts()
    {
        Log.v("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::getRunTrackParts : " + mPoints.size() + " : " 
                + mTrackBound.first + " : " + mTrackBound.second);
        List<TrackPart> data = new ArrayList<>();
        final int maxSizeTrack = 200;
        ArrayList<LatLng> tmp = null;
        int prevState = 0;
        for (int i = mTrackBound.first; i < mTrackBound.second;)
        {
            int curState = ((mPoints.get(i).flags & NaviFlags.FLAG_CURRENT_STATE) != 0)?1:0;
            boolean needReWork = false;
            // Starting a segment: it takes the current point's state and, unless i is 0, opens
            // with the previous point as the join.
            if (tmp == null)
            {
                tmp = new ArrayList<>();
                prevState = curState;
                if (i > 0)
                {
                    tmp.add(mPoints.get(i - 1).pos);
                }
            }
            
            // On a state change the open segment is closed and i is not advanced, so the same
            // point is handled again as the start of a new segment. Example: states 1, 1, 0 at
            // points a, b, c give [a, b, c] as state 1, then [b, c] as state 0.
            if (prevState != curState)
            {
                // A state-0 segment ends before the changing point. For example, states 0, 0, 1 at
                // a, b, c give [a, b] as state 0, then [b, c] as state 1.
                if (prevState == 0)
                {
                    data.add(new TrackPart(tmp, prevState));
                    needReWork = true;
                    tmp = null;
                }
                else if (prevState == 1)
                {
                    tmp.add(mPoints.get(i).pos);
                    data.add(new TrackPart(tmp, prevState));
                    needReWork = true;
                    tmp = null;
                }
            }
            else
            {
                tmp.add(mPoints.get(i).pos);
                // At the cap the segment closes but i still advances, and the next segment repeats
                // this point as its join. Example: 250 same-state points from index 0 give parts
                // of 200 and 51 points.
                if (tmp.size() >= maxSizeTrack)
                {
                    data.add(new TrackPart(tmp, prevState));
                    tmp = null;
                }
            }
            
            if (!needReWork)
                i++;
        }
        // Flushes the segment still open when the range ends.
        if (tmp != null)
        {
            data.add(new TrackPart(tmp, prevState));
        }
        return data;
    }
    public synchronized List<StopInfo> getRunStopList()
    {
        List<StopInfo> data = new ArrayList<>();
        for (int si = mStopBound.first; si < mStopBound.second; si++)
        {
            data.add(mStopsInfoData.get(si));
        }
        return data;
    }
    /**
     * Groups the run's checkpoint events by the checkpoints that sett lists under the current
     * device's checkPointTag, in that configured order. For each checkpoint index, every event in
     * the run range with a matching index goes into one RunCheckInfo. Checkpoints with no events
     * are left out, and the result is empty when there is no device or no tag.
     */
    public synchronized List<RunCheckInfo> getRunCheckList(UserSettings sett)
    {
        List<RunCheckInfo> data = new ArrayList<>();
        List<CheckPointEvent> tmp = new ArrayList<>();
        String checkPointTag = null;

        if (mCurDevice != null)
            checkPointTag = mCurDevice.checkPointTag;

        if (checkPointTag != null)
        {
            for (int curCheck = 0; curCheck < sett.getCheckSize(checkPointTag); curCheck++)
            {
                CheckPointInfo cp = sett.getCheck(checkPointTag, curCheck);
                for (int ci = mCheckBound.first; ci < mCheckBound.second; ci++)
                {
                    CheckPointEvent ev = mChecksEventData.get(ci);
                    if (ev.index == curCheck)
                    {
                        tmp.add(ev);
                    }
                }
                if (!tmp.isEmpty())
                {
                    data.add(new RunCheckInfo(cp, tmp));
                    tmp.clear();
                }
            }
        }
        return data;
    }
    public synchronized List<WarningInfo> getRunWarList()
    {
        Log.v("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::getRunWarList : " + mWarningInfoData.size() + " : "
                + mWarBound.first + " : " + mWarBound.second);
        List<WarningInfo> data = new ArrayList<>();
        for (int wi = mWarBound.first; wi < mWarBound.second; wi++)
        {
            data.add(mWarningInfoData.get(wi));
        }
        return data;
    }
    /**
     * Thins the run's points so that each kept point lies at least minimumDistance meters from the
     * last kept point, starting from the run's first point, and returns the kept points that lie
     * inside lb. The threshold halves with each zoom step: zoom 15 gives 375 m and zoom 14 gives
     * 750 m, while zoom 16 would give 187.5 m and is raised to 250 m.
     */
    public synchronized List<MyPoint> getRunArrowsList(float zoom, LatLngBounds lb)
    {
        Log.v("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::getRunArrowsPosList");
        int pi = mTrackBound.first;
        float[] results = new float[1];
        float minimumDistance = 375 * (float)Math.pow(2, 15 - zoom);
        if (minimumDistance < 250f)
        {
            // включаем ограничение
            minimumDistance = 250f;
        }
        List<MyPoint> pos = new ArrayList<>();
        for (int i = pi + 1; i < mTrackBound.second; i++)
        {
            MyPoint next = mPoints.get(i);
            LatLng prev = mPoints.get(pi).pos;
            LatLng np = next.pos;
            results[0] = -1;
            // Location.distanceBetween writes the distance in meters into results[0].
            Location.distanceBetween(prev.latitude, prev.longitude, np.latitude, np.longitude, results);
            if (results[0] < minimumDistance)
            {
                // слишком близкие точки
                continue;
            }
            if (lb.contains(next.pos))
            {
                pos.add(next);
            }
            // The anchor moves to every far-enough point, visible or not, so the spacing along the
            // track does not depend on the viewport.
            pi = i;
        }
        return pos;
    }
    /**
     * pos counts from the start of the run range, so 0 is the run's first point; sizeRunPoint
     * gives the valid count.
     */
    public synchronized MyPoint getRunPoint(int pos)
    {
        return mPoints.get(pos + mTrackBound.first);
    }
    public synchronized int sizeRunPoint()
    {
        return mTrackBound.second - mTrackBound.first;
    }
    public synchronized StopInfo getRunStopInfo(int pos)
    {
        return mStopsInfoData.get(pos + mStopBound.first);
    }
    public synchronized int sizeRunStopInfo()
    {
        return mStopBound.second - mStopBound.first;
    }
    public synchronized int sizeRunCheckInfo()
    {
        return mCheckBound.second - mCheckBound.first;
    }
    public synchronized int sizeRunWarningInfo()
    {
        return mWarBound.second - mWarBound.first;
    }

    public synchronized WarningInfo getRunWarningInfo(int pos)
    {
        return mWarningInfoData.get(pos + mWarBound.first);
    }

    /**
     * Returns a new list, so callers can add or remove entries without touching the stored runs;
     * the RunInfo objects themselves are shared.
     */
    public List<RunInfo> getRunList()
    {
        return new ArrayList<>(mRunInfoData);
    }

    /**
     * Walks the runs in list order. Each run not of type 9 gets the sum of great-circle distances
     * between consecutive points dated within its span, prepended to its params as (title,
     * kilometers to two decimals); for example, 12346 m becomes "12.35". Runs of type 0 or 1 also
     * add to a running total, and a type 9 run gets that total, which covers only runs listed
     * before it. Each call prepends another entry.
     */
    public void calcMileage(String title)
    {
        double totalDistance = 0;
        for(RunInfo run : mRunInfoData)
        {
            if(run.type == 9)
            {
                run.params.add(0,Pair.create(title,String.format(Locale.US, "%.2f", totalDistance/1000)));
                run.mileage=totalDistance/1000;
            } else {
                double distance = 0f;
                MyPoint prev = null;
                // Each run rescans mPoints from the start, and the break relies on the points
                // being in date order.
                for (int i = 0; i < mPoints.size(); i++) {
                    MyPoint cur = mPoints.get(i);
                    if (cur.date < run.timeBegin)
                        continue;
                    if (cur.date > run.timeEnd)
                        break;
                    if (prev != null) {
                        distance += distFrom(prev.pos.latitude, prev.pos.longitude, cur.pos.latitude, cur.pos.longitude);
                    }
                    prev = cur;
                }
                if(run.type==0||run.type==1)
                    totalDistance+=distance;
                run.params.add(0,Pair.create(title,String.format(Locale.US, "%.2f", distance/1000)));
                run.mileage=distance/1000;
            }
        }
    }

    /**
     * Works like calcMileage but for speed. Each non-type-9 run gets the highest speed among its
     * points, and a type 9 run gets the highest speed over earlier runs of type 0 or 1. A run
     * shows "???" when no value was found.
     */
    public void calcMaxSpeed(String title)
    {
        // -1 means no speed found yet.
        int maxSpeed = -1;
        for(RunInfo run : mRunInfoData)
        {
            if(run.type == 9)
            {
                if(maxSpeed == -1)
                    run.params.add(0,Pair.create(title,"???"));
                else
                    run.params.add(0,Pair.create(title,String.format(Locale.US, "%d", maxSpeed)));
            } else {
                int cur_speed = -1;
                for (int i = 0; i < mPoints.size(); i++) {
                    MyPoint cur = mPoints.get(i);
                    if (cur.date < run.timeBegin)
                        continue;
                    if (cur.date > run.timeEnd)
                        break;
                    cur_speed = Math.max(cur_speed, cur.speed);
                }
                if(run.type==0||run.type==1)
                    maxSpeed=Math.max(maxSpeed,cur_speed);
                if(cur_speed == -1)
                    run.params.add(0,Pair.create(title,"???"));
                else
                    run.params.add(0,Pair.create(title,String.format(Locale.US, "%d", cur_speed)));
            }
        }
    }

    /**
     * вычисляет расстояние между двумя точками в метрах
     * @param lat1 широта первой точки
     * @param lng1 долгота первой точки
     * @param lat2 широта второй точки
     * @param lng2 долгота второй точки
     * @return расстояние в метрах
     */
    private static double distFrom(double lat1, double lng1, double lat2, double lng2)
    {
        double earthRadius = 6371000; //meters
        double dLat = Math.toRadians(lat2-lat1);
        double dLng = Math.toRadians(lng2-lng1);
        // Haversine formula: a is the squared half-chord between the points and c is the central
        // angle in radians, which is then scaled by the earth radius.
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng/2) * Math.sin(dLng/2);
        double c = 2f * Math.atan2(Math.sqrt(a), Math.sqrt(1f - a));
        return earthRadius * c;
    }

    /**
     * Stores the imei and time span the track belongs to; only the getters below read these
     * fields.
     */
    public void setTrackInfo(String imei, long from, long to)
    {
        this.imei = imei;
        this.from = from;
        this.to = to;
    }

    public long getFrom()
    {
        return from;
    }

    public long getTo()
    {
        return to;
    }

    public String getImei()
    {
        return imei;
    }

    /**
     * Returns the stored list itself rather than a copy, so changes made by a caller show up here.
     */
    public List<SensorInfo> getSensorInfos()
    {
        return mSensorInfos;
    }
}
