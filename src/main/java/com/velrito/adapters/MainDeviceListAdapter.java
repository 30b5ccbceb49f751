/*
 * Builds one row for each device in the settings' active list. A row shows the device name and a
 * background that marks the current device, with a different colour while tracking is on. It also
 * shows a coloured activity bar and either the speed or a stop icon. The distance is shown with a
 * direction arrow, and a lock icon appears for protected devices. The list is fetched from
 * UserSettings in the constructor and fetched again only in update, which also triggers a redraw.
 * Rows without a marker point, or without a device, show a no-data text instead of the state
 * panel.
 */
package com.velrito.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrito.R;
import com.velrito.struct.MyDevice;
import com.velrito.struct.MyPoint;
import com.velrito.struct.UserSettings;
import com.velrito.util.DeviceActivityChecker;

import java.util.List;
import java.util.Locale;

public class MainDeviceListAdapter extends BaseAdapter {

    static class ViewHolder {
        public TextView text;
        public View statePanel;
        public View noDataText;
        public TextView DistText;
        public View ActualView;
        public TextView speed_text;
        public ImageView stop_image;
        public ImageView angle_image;
        public ImageView lock_image;
    }

    private List<MyDevice> mData;
    private Context mContext;
    private LayoutInflater mInflater;
    private int mMenuselectcolor;
    private int mMenubackcolor;
    private int mMenutrackcolor;
    /**
     * Reassigned on every getView call to the holder of the row being bound.
     */
    private ViewHolder mHolder;
    private UserSettings mSettings;

    public MainDeviceListAdapter(Context context, UserSettings settings) {

        mContext = context;
        mInflater = LayoutInflater.from(context);
        mMenuselectcolor = context.getResources().getColor(R.color.menuselectcolor);
        // Colour 0 is transparent, so rows for other devices keep the list's background.
        mMenubackcolor = 0;
        mMenutrackcolor = context.getResources().getColor(R.color.menutracking);

        mSettings = settings;
        mData = mSettings.getDeviceList().getActiveList();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.drawer_list_item, null);

            mHolder = new ViewHolder();
            mHolder.text = (TextView)convertView.findViewById(R.id.DrawerListItemText);
            mHolder.statePanel = convertView.findViewById(R.id.StatePanel);
            mHolder.noDataText = convertView.findViewById(R.id.NoDataText);
            mHolder.DistText = (TextView)convertView.findViewById(R.id.distText);
            mHolder.ActualView = convertView.findViewById(R.id.ActualView);
            mHolder.speed_text = (TextView)convertView.findViewById(R.id.speed_text);
            mHolder.stop_image = (ImageView)convertView.findViewById(R.id.StopIcon);
            mHolder.angle_image = (ImageView)convertView.findViewById(R.id.imageAngle);
            mHolder.lock_image = (ImageView)convertView.findViewById(R.id.LockImage);

            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder)convertView.getTag();
        }
        mHolder.text.setText(mData.get(position).usingName);
        // Matches by imei against the current device, whose imei is read without a null check, so
        // a current device must exist whenever rows are drawn.
        if(mData.get(position).imei.equals(mSettings.getDeviceList().getCurrentDevice().imei)) {
            // flag 113: current device is being tracked
            if(!mSettings.getFlag(UserSettings.FLAG_TRACKING)) {
                // The current device gets the select colour when tracking is off and the tracking
                // colour when it is on.
                convertView.setBackgroundColor(mMenuselectcolor);
            } else {
                convertView.setBackgroundColor(mMenutrackcolor);
            }
        } else {
            convertView.setBackgroundColor(mMenubackcolor);
        }

        // The device is read from the active list, as the name is; if the lookup throws, the row
        // falls back to the no-data state.
        MyDevice device = null;
        try {
            device = mData.get(position);
        } catch(Exception e) {
            Log.e("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::" + position + " : has not device");
        }

        if(device != null) {

            // A null marker point means no position is known: the bar turns red and the no-data
            // text replaces the state panel.
            MyPoint point = device.taildata.markerPoint;
            if (point == null) {
                mHolder.ActualView.setBackgroundColor(Color.RED);
                mHolder.statePanel.setVisibility(View.GONE);
                mHolder.noDataText.setVisibility(View.VISIBLE);
            } else {
                mHolder.statePanel.setVisibility(View.VISIBLE);
                mHolder.noDataText.setVisibility(View.GONE);

                int activity = DeviceActivityChecker.checkDevice(device);
                int activity_color;
                // Active maps to green and old to yellow; any other state from
                // DeviceActivityChecker falls to red.
                switch (activity) {
                    case DeviceActivityChecker.DEVICE_STATE_ACTIVE:
                        activity_color = Color.GREEN;
                        break;
                    case DeviceActivityChecker.DEVICE_STATE_OLD:
                        activity_color = Color.YELLOW;
                        break;
                    default:
                        activity_color = Color.RED;
                }
                mHolder.ActualView.setBackgroundColor(activity_color);

                int MaxSpeed = mSettings.getMaxSpeed();
                // A speed of 0 shows the stop icon instead of a number. Otherwise the number turns
                // red only when a limit above 0 is set and exceeded: limit 90 and speed 95 give
                // red, while limit 0 always gives blue.
                if (point.speed == 0) {
                    mHolder.speed_text.setVisibility(View.GONE);
                    mHolder.stop_image.setVisibility(View.VISIBLE);
                } else {
                    mHolder.speed_text.setVisibility(View.VISIBLE);
                    mHolder.stop_image.setVisibility(View.GONE);
                    mHolder.speed_text.setText(String.valueOf(point.speed));
                    if ((MaxSpeed > 0) && (point.speed > MaxSpeed))
                        mHolder.speed_text.setTextColor(Color.RED);
                    else
                        mHolder.speed_text.setTextColor(Color.BLUE);
                }

                String DistMarkers = "";
                float dist = device.distForMenu;
                // A negative distance hides both the arrow and the distance text.
                if (dist < 0.f) {
                    mHolder.angle_image.setVisibility(View.GONE);
                    mHolder.DistText.setVisibility(View.GONE);
                }
                else {
                    mHolder.angle_image.setVisibility(View.VISIBLE);
                    mHolder.DistText.setVisibility(View.VISIBLE);

                    float angle = device.angleForMenu;
                    mHolder.angle_image.setImageResource(getAngleImage(angle));

                    // Units switch at 1000 and 1,000,000: 850 gives "850" metres, 1500 gives "1.5"
                    // km, and 3,200,000 gives "3.2" in the third unit. Locale.US keeps a dot as
                    // the decimal separator.
                    if (dist < 0)
                        DistMarkers = "???";
                    else if (dist < 1000)
                        DistMarkers = String.format(Locale.US,"%.0f %s", dist, mContext.getString(R.string.s_metr));
                    else if (dist < 1000000)
                        DistMarkers = String.format(Locale.US,"%.1f %s", dist / 1000.f, mContext.getString(R.string.s_kmetr));
                    else
                        DistMarkers = String.format(Locale.US,"%.1f %s", dist / 1000000.f, mContext.getString(R.string.s_1000kmetr));
                    mHolder.DistText.setText(DistMarkers);
                }
            }

            // The lock icon follows protectDevice whether or not a marker point exists.
            if (device.protectDevice)
                mHolder.lock_image.setVisibility(View.VISIBLE);
            else
                mHolder.lock_image.setVisibility(View.GONE);
        } else {
            // Same no-data state as a device with no marker point.
            mHolder.ActualView.setBackgroundColor(Color.RED);
            mHolder.statePanel.setVisibility(View.GONE);
            mHolder.noDataText.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Picks one of eight arrows from 45-degree sectors around 0, 90 and 135 of the absolute angle.
     * The sign chooses the east-side or west-side arrow: -80 has magnitude 80, which is in [67.5,
     * 112.5), and it is negative, so arrow_w. Any magnitude of 157.5 or more, including values
     * past 180, gives arrow_s.
     */
    private int getAngleImage(float angle)
    {

        double	d = Math.abs(angle);
        if(d < 22.5)
            return R.drawable.arrow_n;
        else if(d < 67.5)
            return angle > 0.f ? R.drawable.arrow_ne : R.drawable.arrow_nw;
        else if(d < 112.5)
            return angle > 0.f ? R.drawable.arrow_e : R.drawable.arrow_w;
        else if(d < 157.5)
            return angle > 0.f ? R.drawable.arrow_se : R.drawable.arrow_sw;
        return R.drawable.arrow_s;
    }

    /**
     * Swaps in the new settings and refetches their active list before redrawing, so the row count
     * and contents come from the new settings.
     */
    public void update(UserSettings settings) {
        mSettings = settings;
        mData = mSettings.getDeviceList().getActiveList();
        notifyDataSetChanged();
    }
}
