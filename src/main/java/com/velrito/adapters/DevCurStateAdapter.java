/*
 * Shows the current device's state as six fixed caption/value rows followed by one row per sensor.
 * init copies the values from the settings' current device into string fields and keeps a
 * reference to its sensor list; update reruns init and notifies the list. getView maps positions
 * onto the fixed rows or, after subtracting six, onto the sensor list. With no current device the
 * fixed rows show empty values, the address shows a placeholder, and no sensor rows follow.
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
import com.velrito.struct.SensorStruct;
import com.velrito.struct.UserSettings;

import java.util.List;

public class DevCurStateAdapter extends BaseAdapter {
    /**
     * Number of header rows: name, IMEI, status, time, speed and address. Sensor rows start at
     * this position.
     */
    public static final int FIXED_SIZE = 6;
    public static class ViewHolder{
        public TextView cap;
        public TextView val;
    }

    private LayoutInflater mLayoutInflater;
    private Context mContext;
    /**
     * The current device's own sensor list, not a copy; it is null when no device is selected.
     */
    private List<SensorStruct> mData;
    private String mTime;
    private String mSpeed;
    private String mName;
    private String mImei;
    private String mStatus;
    private String mAddress;



    public DevCurStateAdapter(Context context, UserSettings sets){
        this.mContext = context;
        // Same defaults as init's no-device branch; init runs next and overwrites them.
        mTime = "";
        mSpeed = "";
        mName = "";
        mImei = "";
        mStatus = "";
        mAddress = "???";
        mLayoutInflater = LayoutInflater.from(context);
        init(sets);
    }
    public List<SensorStruct> getData(){
        return mData;
    }
    @Override
    public int getCount() {
        // For example, three sensors give 3 + 6 = 9 rows, with positions 6 to 8 showing sensors 0
        // to 2.
        int size = mData == null ? 0: mData.size();
        size += FIXED_SIZE;
        return size;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        if (view == null){
            view = mLayoutInflater.inflate(R.layout.dev_state_item, null);
            holder = new ViewHolder();
            holder.cap = (TextView) view.findViewById(R.id.caption_text);
            holder.val = (TextView) view.findViewById(R.id.value_text);
            view.setTag(holder);

        }else {
            holder = (ViewHolder) view.getTag();
        }

        // Cleared first because a recycled row may still hold another row's text.
        holder.cap.setText("");
        holder.val.setText("");
        if (i < FIXED_SIZE){
            // Fixed rows reset the background, since a recycled sensor row may carry a gray or
            // yellow tint.
            view.setBackgroundColor(Color.TRANSPARENT);
            switch(i){
                case 0:{
                    holder.cap.setText(mContext.getString(R.string.name));
                    holder.val.setText(mName);
                    break;
                }
                case 1:{
                    holder.cap.setText(mContext.getString(R.string.imei_H));
                    holder.val.setText(mImei);
                    break;
                }
                case 2:{
                    holder.cap.setText(mContext.getString(R.string.status));
                    holder.val.setText(mStatus);
                    break;
                }
                case 3:{
                    holder.cap.setText(mContext.getString(R.string.time));
                    holder.val.setText(mTime);
                    break;
                }
                case 4:{
                    holder.cap.setText(mContext.getString(R.string.speed));
                    holder.val.setText(mSpeed);
                    break;
                }
                case 5:{
                    holder.cap.setText(mContext.getString(R.string.address));
                    holder.val.setText(mAddress);
                    break;
                }
                default: break;
            }
        }else{
            // Position 7 becomes sensor index 1. The bounds check covers a null list or one
            // shorter than the count reported earlier.
            i -= FIXED_SIZE;
            if (mData != null && i < mData.size()) {
                SensorStruct sd = mData.get(i);
                holder.cap.setText(sd.name);
                holder.val.setText(sd.value);
                // A sensor whose time is zero is shown light gray, one whose isOld returns true is
                // yellow, and any other is transparent; the zero check comes first, so it wins.
                if (sd.time == 0l) {
                    view.setBackgroundColor(Color.LTGRAY);
                } else if (sd.isOld()) {
                    view.setBackgroundColor(Color.YELLOW);
                } else {
                    view.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }
        return view;
    }

    public  void  update(UserSettings sets){
        init(sets);
        notifyDataSetChanged();
    }
    private void init(UserSettings sets){

        MyDevice dev = sets.getDeviceList().getCurrentDevice();
        if (dev != null) {
            mData = dev.devState;
            mTime = dev.mInfo.time;
            mSpeed = dev.mInfo.speed;
            mName = dev.usingName;
            mImei = dev.imei;
            mStatus = dev.mInfo.netStat;
            // An empty address falls back to the placeholder so the row is never blank.
            if (dev.mInfo.lastAddress.length() > 0){
                mAddress = dev.mInfo.lastAddress;
            }else{
                mAddress = "???";
            }
        } else {
            mData = null;
            mTime = "";
            mSpeed = "";
            mName = "";
            mImei = "";
            mStatus = "";
            mAddress = "???";
        }
    }
}
