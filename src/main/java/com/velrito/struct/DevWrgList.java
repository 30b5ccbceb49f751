/*
 * Keeps a list of device warnings that every method guards by synchronizing on the instance. add
 * folds an incoming warning into an overlapping one of the same device and type through
 * DevWrgInfo.merge. filter drops warnings for unknown devices or ones older than a day, and copy
 * and copyActual hand out separate lists for reading outside the lock.
 */
package com.velrito.struct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DevWrgList {
    /**
     * Sorts by timeBegin ascending, then by imei, for warnings that start at the same time.
     */
    private static final Comparator<DevWrgInfo> comp = new Comparator<DevWrgInfo>() {
        @Override
        public int compare(DevWrgInfo lhs, DevWrgInfo rhs) {
            if(lhs.timeBegin < rhs.timeBegin)
                return -1;
            if(lhs.timeBegin > rhs.timeBegin)
                return 1;

            return lhs.imei.compareTo(rhs.imei);
        }
    };

    /**
     * Equals 86,400,000 ms; the int product fits before it is widened to long.
     */
    private static final long ONE_DAY = 1000 * 60 * 60 * 24;

    private List<DevWrgInfo> wrgs = new ArrayList<DevWrgInfo>();

    public synchronized int size() {
        return wrgs.size();
    }

    public synchronized DevWrgInfo getItem(int position) {
        return wrgs.get(position);
    }

    /** Merge and add.
      * @return true if element has been added, false if merged
      */
    synchronized public boolean add(DevWrgInfo rhs) {
        // Only the first entry that accepts the merge is widened, and a merged rhs is not stored
        // itself.
        for(DevWrgInfo wrg : wrgs) {
            if(wrg.merge(rhs))
                return false;
        }

        wrgs.add(rhs);
        return true;
    }

    synchronized public void clear() {
        wrgs.clear();
    }

    synchronized public void sort() {
        Collections.sort(wrgs, comp);
    }

    synchronized public boolean filter(MyDeviceList dl) {
        List<DevWrgInfo> wrgs2 = new ArrayList<DevWrgInfo>();
        boolean ret;

        final long curTime = System.currentTimeMillis();
        for(DevWrgInfo wrg : wrgs) {
            final MyDevice md = dl.find(wrg.imei);
            // Keeps a warning only if its device is still in dl and it ended less than a day ago.
            // For example, now 100,000,000 and timeEnd 10,000,000 differ by 90,000,000, which is
            // not below 86,400,000, so that warning is dropped.
            if(md != null && curTime - wrg.timeEnd < ONE_DAY) {
                wrgs2.add(wrg);
            }
        }

        // Entries are only ever removed here, so a change in size means something was dropped.
        ret = wrgs2.size() != wrgs.size();

        wrgs = wrgs2;

        return ret;
    }

    synchronized public List<DevWrgInfo> copy() {
        return new ArrayList<DevWrgInfo>(wrgs);
    }

    synchronized public List<DevWrgInfo> copyActual() {
        final List<DevWrgInfo> wrgs2 = new ArrayList<DevWrgInfo>();
        for(DevWrgInfo wrg : wrgs) {
            if(!wrg.clear)
                wrgs2.add(wrg);
        }

        return wrgs2;
    }
}
