/*
 * Groups items under a center position that never changes after construction, keeping them in its
 * own list. Items are added, removed, sorted in place and read by index or through the iterator,
 * which walks the internal list directly.
 */
package com.velrito.struct;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class Cluster<Item> implements Iterable<Item> {
    private LatLng mCenter;
    private ArrayList<Item> mItems;

    public Cluster(LatLng center){
        mCenter = center;
        mItems = new ArrayList<Item>();
    }

    /**
     * Copies items into a new list, so later changes to the caller's list do not reach the
     * cluster.
     */
    public Cluster(LatLng center, List<Item> items){
        mCenter = center;
        mItems = new ArrayList<Item>(items);
    }

    public Cluster(LatLng center, Item item){
        mCenter = center;
        mItems = new ArrayList<Item>();
        mItems.add(item);
    }

    public LatLng getPosition(){
        return mCenter;
    }

    @Override
    public Iterator<Item> iterator() {
        return mItems.iterator();
    }

    public int size(){
        return mItems.size();
    }

    /**
     * Throws IndexOutOfBoundsException for i outside 0 to size()-1.
     */
    public Item getItem(int i){
        return mItems.get(i);
    }

    public void add(Item item){
        mItems.add(item);
    }

    /**
     * Removes only the first element equal to item, and does nothing if none matches.
     */
    public void remove(MyDevice item){
        mItems.remove(item);
    }

    public void sort(Comparator<Item> cmp) {
        Collections.sort(mItems, cmp);
    }
}
