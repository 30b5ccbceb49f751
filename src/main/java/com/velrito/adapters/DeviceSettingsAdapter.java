/*
 * Shows the icon and password settings of one device as a short list of rows. Row 0 tells whether
 * the device uses the default or a custom icon. Rows 1 and 2 preview the custom moving and stopped
 * icons drawn through DevIconFactory. Row 3, present only for protected devices, tells whether a
 * password is set. update swaps in another device and redraws. Every row shows or hides the image
 * and state views itself, so a recycled row never keeps another row's layout.
 */
package com.velrito.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrito.R;
import com.velrito.errors.IconNotFoundError;
import com.velrito.struct.DeviceIcon;
import com.velrito.struct.MyDevice;
import com.velrito.util.DevIconFactory;

public class DeviceSettingsAdapter extends BaseAdapter {
    private static final String LOG_TAG = DeviceSettingsAdapter.class.getSimpleName();

    /**
     * Holds the four views of a row; setEnabled greys out or restores all of them together.
     */
    public static class ViewHolder{
        public TextView cap;
        public ImageView image;
        public TextView desc;
        public TextView state;

        public void setEnabled(boolean state){
            cap.setEnabled(state);
            image.setEnabled(state);
            desc.setEnabled(state);
            this.state.setEnabled(state);
        }
    }
    private LayoutInflater mInflater;
    /**
     * The device object is used directly, so the icon reset in getView changes it for the caller
     * too.
     */
    private MyDevice mDevice;
    private Context mContext;
    private Drawable mCheck;
    private Drawable mCross;
    private final DevIconFactory mDevIconFactory;


    public DeviceSettingsAdapter(Context context, MyDevice dev){
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        mCheck = context.getResources().getDrawable(R.drawable.checkicon);
        mCross = mContext.getResources().getDrawable(R.drawable.crossicon);
        mDevIconFactory = new DevIconFactory(mContext);
        mDevice = dev;
    }

    @Override
    public int getCount() {
        // Four rows when the device is protected, adding the password row; otherwise three, so
        // position 3 is never asked for.
        return mDevice.protectDevice ? 4 : 3;
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        // Declared per call, so a failed icon lookup leaves it null rather than showing a bitmap
        // from an earlier call.
        Bitmap ico = null;
        if (view == null){
            view = mInflater.inflate(R.layout.dev_set_list_item, null);
            holder = new ViewHolder();
            holder.cap =    (TextView)  view.findViewById(R.id.captionSet);
            holder.image =  (ImageView) view.findViewById(R.id.imageSet);
            holder.desc =   (TextView)  view.findViewById(R.id.DescSet);
            holder.state =  (TextView)  view.findViewById(R.id.StateSet);
            view.setTag(holder);
        }else{
            holder = (ViewHolder)view.getTag();
        }
        // Rows 1 and 2 disable the row when the default icon is in use, so each call re-enables it
        // first.
        holder.setEnabled(true);
        switch(i){
            case 0:{
                holder.cap.setText(mContext.getString(R.string.set_icon));
                holder.image.setVisibility(View.VISIBLE);
                holder.state.setVisibility(View.GONE);
                // The default icon shows the cross image, and a custom one shows the check image.
                if (mDevice.icon.isDefault()) {
                    holder.image.setImageDrawable(mCross);
                    holder.desc.setText(mContext.getString(R.string.def_icon_desc));
                }else{
                    holder.image.setImageDrawable(mCheck);
                    holder.desc.setText(mContext.getString(R.string.custom_icon_desc));
                }
                break;
            }
            case 1:{
                holder.cap.setText(mContext.getString(R.string.icon_move));
                holder.state.setVisibility(View.GONE);
                // With the default icon there is no custom bitmap to preview, so the image is
                // hidden and the row disabled.
                if (!(mDevice.icon.isDefault())){
                    holder.image.setVisibility(View.VISIBLE);
                    try {
                        ico = mDevIconFactory.getBitmapById(mDevice.icon.getIconId(DeviceIcon.STATE_MOVE));
                    }catch(IconNotFoundError e){
                        // When the custom move icon is missing, the device's icon is reset to
                        // default and the lookup is tried once more; a second failure is ignored
                        // and ico stays null.
                        mDevice.icon.setDefault();
                        try {
                            ico = mDevIconFactory.getBitmapById(mDevice.icon.getIconId(DeviceIcon.STATE_MOVE));
                        }catch(IconNotFoundError err){}
                    }
                    holder.image.setImageBitmap(ico);
                    holder.desc.setText(mContext.getString(R.string.click_to_change));
                }else{
                    holder.image.setVisibility(View.GONE);
                    holder.desc.setText(mContext.getString(R.string.now_no_change));
                    holder.setEnabled(false);
                }
                break;
            }
            case 2: {
                holder.cap.setText(mContext.getString(R.string.icon_stop));
                holder.state.setVisibility(View.GONE);
                if (!(mDevice.icon.isDefault())){
                    holder.image.setVisibility(View.VISIBLE);
                    try{
                        ico = mDevIconFactory.getBitmapById(mDevice.icon.getIconId(DeviceIcon.STATE_STOP));
                    }catch(IconNotFoundError e){
                        // Same reset and single retry as for the move icon, here for the stopped
                        // state.
                        mDevice.icon.setDefault();
                        try {
                            ico = mDevIconFactory.getBitmapById(mDevice.icon.getIconId(DeviceIcon.STATE_STOP));
                        }catch(IconNotFoundError err){}
                    }
                    holder.image.setImageBitmap(ico);
                    holder.desc.setText(mContext.getString(R.string.click_to_change));

                }else{
                    holder.image.setVisibility(View.GONE);
                    holder.desc.setText(mContext.getString(R.string.now_no_change));
                    holder.setEnabled(false);
                }
                break;
            }
            case 3:{
                holder.image.setVisibility(View.GONE);
                // An empty or null password shows the not-assigned text in red; otherwise the
                // assigned text shows in green.
                if (TextUtils.isEmpty(mDevice.psw)) {
                    holder.state.setText(mContext.getString(R.string.not_assigned));
                    holder.state.setTextColor(Color.RED);
                }else{
                    holder.state.setText(mContext.getString(R.string.assigned));
                    holder.state.setTextColor(Color.GREEN);
                }
                holder.state.setVisibility(View.VISIBLE);
                holder.cap.setText(mContext.getString(R.string.password));
                // Cleared because a recycled row may hold a description from rows 0 to 2.
                holder.desc.setText("");
                break;
            }
            default:{
                // Reached only for a position outside 0 to 3. The error is logged and the view is
                // returned as it stands after being re-enabled.
                String err = String.format("getView() undefined line number <%d>", i);
                err = getClass().getSimpleName() + "::" + err;
                Log.e("DROIDFLEETRIWLOGTAG", err);
                break;
            }
        }
        return  view;
    }
    public void update(MyDevice dev){
        mDevice = dev;
        notifyDataSetChanged();
    }
}
