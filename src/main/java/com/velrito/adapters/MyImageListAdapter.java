/*
 * Shows a list of images to choose from, each with an icon and a name. The entry whose code equals
 * the string given to setSelected gets a marker and the select colour. getCount may add one row
 * after the entries, and getView tells the two kinds apart by comparing the position with the
 * entry count. That extra row shows the choose_your text in angle brackets, with no image and no
 * marker. mSelected starts null, so nothing is marked until setSelected is called.
 */
package com.velrito.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrito.R;
import com.velrito.struct.ImageListStruct;

import java.util.ArrayList;
import java.util.List;

public class MyImageListAdapter extends BaseAdapter
{
    static class ImageListViewHolder {
        public TextView text;
        public ImageView image;
        public ImageView marker;
    }

    private List<ImageListStruct> mData;
    private LayoutInflater mInflater;
    /**
     * Compared with each entry's code using equals; null matches no entry.
     */
    private String mSelected;
    private Context mContext;
    private int mSelColor;

    public MyImageListAdapter(Context context, List<ImageListStruct> data)
    {
        mContext = context;
        Resources res = context.getResources();
        mInflater = LayoutInflater.from(mContext);
        mData = new ArrayList<ImageListStruct>();
        // Entries are copied into the adapter's own list, so data must not be null.
        mData.addAll(data);
        mSelColor = res.getColor(R.color.menuselectcolor);
    }

    /**
     * Passing null clears the marker from every row.
     */
    public void setSelected(String selected) {
        mSelected = selected;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = mData.size();
        // below api 29 an extra "choose your" item follows the list
        if(Build.VERSION.SDK_INT < 29)
            count++;
        return count;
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
        View itemView;
        ImageView image;
        TextView text;
        ImageView marker;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.imagedialogitem, null);
            itemView = convertView;
            image = (ImageView) itemView.findViewById(R.id.ResImageView);
            text = (TextView) itemView.findViewById(R.id.ResTextView);
            marker = (ImageView) itemView.findViewById(R.id.ImageSelectMarker);
            ImageListViewHolder holder = new ImageListViewHolder();
            holder.image = image;
            holder.text = text;
            holder.marker = marker;
            convertView.setTag(holder);
        } else {
            itemView = convertView;
            ImageListViewHolder holder = (ImageListViewHolder) itemView.getTag();
            image = holder.image;
            text = holder.text;
            marker = holder.marker;
        }
        // Positions from the entry count upward are the extra row: with 5 entries below API 29,
        // getCount is 6 and position 5 shows the choose text.
        if(position < mData.size())
        {
            ImageListStruct i = mData.get(position);
            image.setImageDrawable(i.icon);
            // Visibility is reset because a recycled view may come from the extra row, where the
            // image was hidden.
            image.setVisibility(View.VISIBLE);
            text.setText(i.name);
            if(mSelected != null && mSelected.equals(i.code)) {
                marker.setVisibility(View.VISIBLE);
                itemView.setBackgroundColor(mSelColor);
            } else {
                marker.setVisibility(View.GONE);
                // Colour 0 is transparent, clearing any highlight left on a recycled row.
                itemView.setBackgroundColor(0);
            }
        } else {
            image.setVisibility(View.GONE);
            marker.setVisibility(View.GONE);
            text.setText("<" + mContext.getString(R.string.choose_your) + ">");
            itemView.setBackgroundColor(0);
        }
        return convertView;
    }
}
