/*
 * Keeps an ordered list of devices, a map from IMEI to device and the index of the current device.
 * The map is kept in step with the list by add, addAll, remove, clear and setmData. The two sort
 * methods reorder the list through index pairs and move the current index so it still points at
 * the same device. Every method except the constructors, getmData and setmData is synchronized on
 * the list object.
 */
package com.velrito.struct;

import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyDeviceList {
	private List<MyDevice> mData=new ArrayList<MyDevice>();
	/**
	 * With duplicate IMEIs the map holds the device added last.
	 */
	private Map<String, MyDevice> mFastAccess=new HashMap<String, MyDevice>();
	/**
	 * Starts at 0, which is out of range on an empty list, so getCurrentDevice checks bounds.
	 */
	private int mCur;

	public MyDeviceList(final List<MyDevice> data){
        this.mData.addAll(data);
        for(MyDevice dev: this.mData){
            mFastAccess.put(dev.imei,dev);
        }
	}

	/**
	 * Returns the internal list itself, not a copy; changes made through it do not update the IMEI
	 * map.
	 */
	public List<MyDevice> getmData() {
		return mData;
	}

	/**
	 * Replaces the list and rebuilds the IMEI map from it.
	 */
	public void setmData(List<MyDevice> mData) {
		this.mData = mData;
		mFastAccess.clear();
		for(MyDevice dev: mData){
			mFastAccess.put(dev.imei,dev);
		}
	}

	public MyDeviceList(){
		mCur=0;
	}

	public synchronized MyDevice get(int i){
		return mData.get(i);
	}

	public synchronized MyDevice getCurrentDevice(){
	    if (0<=mCur && mCur<mData.size())
	        return mData.get(mCur);
	    return null;
    }

	public synchronized int getCurrent(){
		return mCur;
	}

	public synchronized void setCurrent(int newCurrent){
		// An invalid index is logged and resets the selection: with 3 devices, setCurrent(5) sets
		// 0.
		if(newCurrent>=0 && mData.size()>newCurrent) mCur=newCurrent;
		else {
            Log.e("DROIDFLEETRIWLOGTAG", "new current " + newCurrent + " is not valid");
            mCur = 0;//чтобы программа не падала
        }
	}

	/**
	 * Picks the first device with a matching IMEI; if none matches, mCur stays and false is
	 * returned.
	 */
	public synchronized boolean setCurrent(final String imei){
		boolean ret=false;
		int i =0;
		while(i<mData.size()){
			if(mData.get(i).imei.equals(imei)){
				ret=true;
				break;
			}
			++i;
		}
		if(ret) mCur=i;
		return ret;
	}

	public synchronized int size(){
		return mData.size();
	}

	//sort by distance
    public synchronized void sortByDist(){
        //помешать Pair с дистанциями и индексом
        List<Pair<Float,Integer>> forSort=new ArrayList<Pair<Float,Integer>>();
        for (int i=0;i<mData.size();++i){
            // Each pair holds a sort key and the device's original index, so mData stays untouched
            // while the pairs are sorted.
            forSort.add(Pair.create((mData.get(i)).distForMenu,i));
        }
        // The current device is remembered by IMEI so mCur can follow it to its new position; an
        // empty list has nothing to sort.
        if(mData.isEmpty()) return;
        String forCheck=mData.get(mCur).imei; // находим текущее устройство

        try {
            // If sorting throws, the exception is printed and the new list is built from the pairs
            // as they stand.
            Collections.sort(forSort,MyComparatorList.ByDist); //сортируем
        }catch (Exception e){
            e.printStackTrace();
        }

        List<MyDevice> newData=new ArrayList<MyDevice>();

        for (int i=0;i<forSort.size();++i){
            int idx=forSort.get(i).second;
            if(!(idx<0 || idx >=mData.size())) {
                MyDevice dev=mData.get(idx);
                newData.add(dev);
                // mCur follows the current device to its new slot: if it lands first, mCur becomes
                // 0.
                if(dev.imei.equals(forCheck)) mCur=i;
            }
        }

        // The same device objects remain, so the IMEI map needs no rebuild.
        mData=newData;
    }

	//sort by names
    public synchronized void sortByName(){
        //помешать Pair с названиями и индексом
        List<Pair<String,Integer>> forSort=new ArrayList<Pair<String,Integer>>();
        for (int i=0;i<mData.size();++i){
            // The sort key is usingName, the number or IMEI that makeName chose.
            forSort.add(Pair.create((mData.get(i)).usingName,i));
        }
        if(mData.isEmpty()) return;
        String forCheck=mData.get(mCur).imei; // находим текущее устройство

        try {
            Collections.sort(forSort,MyComparatorList.ByAlpha); //сортируем
        }catch (Exception e){
            e.printStackTrace();
        }

        List<MyDevice> newData=new ArrayList<MyDevice>();

        for (int i=0;i<forSort.size();++i){
            int idx=forSort.get(i).second;
            if(!(idx<0 || idx >=mData.size())) {
                MyDevice dev=mData.get(idx);
                newData.add(dev);
                if(dev.imei.equals(forCheck)) mCur=i;
            }
        }

        mData=newData;
    }

	public synchronized boolean add (final MyDevice dev){
        boolean res=mData.add(dev);
        if(res){
            // The map entry is replaced if the IMEI is already present.
            mFastAccess.put(dev.imei,dev);
        }
        return res;
    }

	public synchronized boolean addAll (final List<MyDevice> lst){
        // addAll reports true only when lst is non-empty, so the map is updated only then.
        boolean res=mData.addAll(lst);
        if(res){
            for(MyDevice d:lst){
                mFastAccess.put(d.imei,d);
            }
        }
        return res;
    }

	public synchronized void clear(){
		mData.clear();
		mFastAccess.clear();
		mCur=0;
	}

	public synchronized boolean isEmpty(){
		return mData.isEmpty();
	}

	public synchronized MyDevice remove(int idx){
		// A removal before the current device moves the index with it; the index resets to 0 when
		// it falls past the end.
		MyDevice dev = mData.remove(idx);
        if(dev!=null){
        	// With mCur at 2, removing index 0 moves it to 1, and removing index 2 keeps 2, which
        	// is now the next device or reset to 0 if past the end.
        	if(idx<mCur) mCur--;
        	else if(mCur>=mData.size()) mCur=0;
            mFastAccess.remove(dev.imei);
        }
        return dev;
	}

	public synchronized MyDevice remove(final String imei){
		MyDevice dev = mFastAccess.remove(imei);
		// MyDevice does not override equals, so indexOf finds this exact object; the index removal
		// also adjusts mCur.
		if(dev!=null) remove(mData.indexOf(dev));
        return dev;
	}

	public synchronized MyDevice find(final String imei){
		return mFastAccess.get(imei);
	}

	//помечает на перерисовку все маркеры
	public synchronized void rePaint(){
		for(int i=0;i<mData.size();++i){
			// Flags every device, hidden ones included, to be drawn again.
			mData.get(i).needPaint=true;
		}
	}

	public synchronized List<MyDevice> getActiveList(){
		// Returns a new list of the devices not marked hidden, in list order.
		List<MyDevice> ret=new ArrayList<MyDevice>();
		for(MyDevice d: mData){
			if(!d.isHided){
				ret.add(d);
			}
		}

		return ret;
	}

	public synchronized void removeTails(){
		for(int i =0; i<mData.size(); ++i){
			mData.get(i).taildata.clear();
		}
	}

	public synchronized MyDevice getFirst() {
        if(mData.size()>0) return mData.get(0);
        return null;
    }
}
