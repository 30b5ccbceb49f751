/*
 * Lists the devices of a shared device list by display name and highlights the one whose IMEI
 * matches the current selection. setCurrent stores that IMEI and redraws, and getView compares
 * each row's device against it.
 */
package com.velrito.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velrito.R;
import com.velrito.struct.MyDevice;
import com.velrito.struct.MyDeviceList;

public class DeviceListAdapter extends BaseAdapter {
    /**
     * Shared with the caller, not copied, so getCount follows its current size.
     */
    private MyDeviceList mData;
    private LayoutInflater mInflater;
    private int mMenuselectcolor;
    private String mCur;

    static class ViewHolder {
        public TextView name;
    }

    public DeviceListAdapter(Context context, MyDeviceList devs) {
        mInflater = LayoutInflater.from(context);
        mMenuselectcolor = context.getResources().getColor(R.color.menuselectcolor);
        mCur = "";
        mData = devs;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int i) {
        // Item and ID are both just the position.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (view == null) {
            view = mInflater.inflate(R.layout.device_list_item, null);
            holder = new ViewHolder();
            holder.name = (TextView) view.findViewById(R.id.deviceNameText);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }
        MyDevice dev = null;
        // A failing lookup is logged and leaves dev null, which gives the row a plain background.
        try {
            dev = mData.get(i);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (dev != null) {
            holder.name.setText(dev.usingName);
            // Each row sets its background in both branches because recycled views keep the color
            // of the row they last showed.
            if (dev.imei.equals(mCur)) {
                view.setBackgroundColor(mMenuselectcolor);
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
        return view;
    }

    public void setCurrent(String imei) {
        mCur = imei;
        notifyDataSetChanged();
    }
}
