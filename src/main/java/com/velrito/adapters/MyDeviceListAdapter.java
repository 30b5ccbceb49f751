/*
 * Lists device and Boolean pairs; each row shows the device name, either a red "blacklist" label
 * or a check or cross icon, and a location icon when the device is protected. init rebuilds the
 * adapter's own list from the given pairs and is shared by the constructor and update. getItem
 * returns null and getItemId returns 0, so a click handler can only act on the row position.
 */
package com.velrito.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrito.R;
import com.velrito.struct.MyDevice;
import com.velrito.struct.MyPair;

import java.util.ArrayList;
import java.util.List;

public class MyDeviceListAdapter extends BaseAdapter {

    /**
     * Holds only non-null pairs, in the caller's order.
     */
    private List<MyPair<MyDevice, Boolean>> mData;
    private LayoutInflater mInflater;
    /**
     * Icon for pairs whose Boolean is true; mCross is used for false.
     */
    private Drawable mCheck;
    private Drawable mCross;

    private static class ViewHolder {
        public TextView text;
        public TextView status;
        public ImageView image;
        public ImageView loc_image;
    }

    public MyDeviceListAdapter(Context context, List<MyPair<MyDevice, Boolean>> data) {
        mInflater = LayoutInflater.from(context);
        mData = new ArrayList<MyPair<MyDevice, Boolean>>();
        init(data);
        mCheck = context.getResources().getDrawable(R.drawable.checkicon);
        mCross = context.getResources().getDrawable(R.drawable.crossicon);
    }

    private void init(List<MyPair<MyDevice, Boolean>> data)
    {
        // Clearing first makes each call a full replacement rather than an append.
        mData.clear();
        // A null list leaves the adapter empty, and null pairs are skipped, so positions can
        // shift: [a, null, b] becomes rows a and b at positions 0 and 1.
        if(data != null ) {
            for (MyPair<MyDevice, Boolean> p : data) {
                if (p != null) {
                    mData.add(p);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.sel_dev_list_item, null);
            holder = new ViewHolder();
            holder.text = (TextView)convertView.findViewById(R.id.textdevice);
            holder.image = (ImageView)convertView.findViewById(R.id.imagedevice);
            holder.status = (TextView)convertView.findViewById(R.id.textstatus);
            holder.loc_image = (ImageView) convertView.findViewById(R.id.dev_loc_image);


            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        MyPair<MyDevice, Boolean> p = mData.get(position);
        if(p == null) {
            holder.status.setVisibility(View.VISIBLE);
            holder.status.setText("ERROR");
            holder.status.setTextColor(Color.RED);
            holder.image.setVisibility(View.GONE);
            return convertView;
        }

        MyDevice dev = p.first;
        // The name is set before the status branch, so it shows for blacklisted devices too.
        holder.text.setText(dev.usingName);
        // status 1: device is blacklisted
        if(dev.status == 1) {
            holder.status.setVisibility(View.VISIBLE);
            holder.status.setText("blacklist");
            holder.status.setTextColor(Color.RED);
            holder.image.setVisibility(View.GONE);
        } else {
            holder.status.setVisibility(View.GONE);
            holder.image.setVisibility(View.VISIBLE);

            // The Boolean is unboxed here, so a pair's second value must not be null.
            holder.image.setImageDrawable(p.second ? mCheck : mCross);
        }
        // The location icon follows protectDevice independently of the blacklist status.
        if(dev.protectDevice)
            holder.loc_image.setVisibility(View.VISIBLE);
        else
            holder.loc_image.setVisibility(View.GONE);

        return convertView;
    }

    /**
     * Replaces the contents with the non-null pairs from data and redraws; passing null empties
     * the list.
     */
    public void update(List<MyPair<MyDevice, Boolean>> data) {
        init(data);
        notifyDataSetChanged();
    }
}
