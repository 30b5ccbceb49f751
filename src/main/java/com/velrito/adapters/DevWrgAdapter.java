/*
 * Lists device warnings, each row showing the warning message, the device name and a time span.
 * updateData replaces the adapter's own copy of the warnings and redraws. getView looks up each
 * warning's IMEI in the shared device list to show that device's name, falling back to the raw
 * IMEI when no device matches.
 */
package com.velrito.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrito.R;
import com.velrito.struct.DevWrgInfo;
import com.velrito.struct.MyDate;
import com.velrito.struct.MyDevice;
import com.velrito.struct.MyDeviceList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DevWrgAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * The adapter's own list. updateData copies entries into it, so the caller's list can change
     * afterwards without affecting the rows.
     */
    private List<DevWrgInfo> mWarnings;
    private MyDeviceList mDevs;

    public DevWrgAdapter(Context context, MyDeviceList devs){
        this.mContext = context;
        this.mInflater =  LayoutInflater.from(context);
        this.mWarnings = new ArrayList<>();
        mDevs = devs;
    }

    @Override
    public int getCount() {
        return mWarnings.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }
    /**
     * Caches the four row views in the view tag; getView sets all four fields after using the
     * no-argument constructor.
     */
    public static class ViewHolder{
        public ImageView icon;
        public TextView text;
        public TextView time;
        public TextView name;
        public ViewHolder(){
            icon = null;
            text = null;
        }
        public ViewHolder(ImageView icon, TextView text){
            this.icon = icon;
            this.text = text;
        }
    }
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (view == null){
            view = mInflater.inflate(R.layout.dev_wrg_list_item, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.dev_wrg_item_icon);
            holder.text = (TextView) view.findViewById(R.id.dev_wrg_item_msg);
            holder.time = (TextView) view.findViewById(R.id.dev_wrg_item_time);
            holder.name = (TextView)view.findViewById(R.id.dev_wrg_item_name);
            view.setTag(holder);

        }else{
            holder = (ViewHolder)view.getTag();
        }
        // The placeholder stays only when the position is past the list; otherwise it is
        // overwritten below.
        holder.text.setText("???");
        if (i < mWarnings.size()){
            DevWrgInfo wrg = mWarnings.get(i);
            String imei = wrg.imei;
            MyDevice dev = mDevs.find(imei);
            String name = dev != null ? dev.usingName : imei;
            holder.text.setText(wrg.msg);
            holder.name.setText(name);
            // Formats as start time, a dash, then the short form of the duration timeEnd minus
            // timeBegin, using the device locale.
            String txtTime = String.format(Locale.getDefault(), "%s - %s",
                    MyDate.format(wrg.timeBegin),
                    MyDate.formatTimeCountShort(wrg.timeEnd - wrg.timeBegin, mContext));
            holder.time.setText(txtTime);
        }
        return view;
    }
    public void updateData(List<DevWrgInfo> warnings){
        // Cleared before adding, so a call replaces the previous warnings instead of appending to
        // them.
        mWarnings.clear();
        mWarnings.addAll(warnings);
        notifyDataSetChanged();
    }
    public void clear(){
        mWarnings.clear();
        notifyDataSetChanged();
    }
}
