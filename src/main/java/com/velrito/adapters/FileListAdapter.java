/*
 * Shows a list of file entries, each row with a name, an icon and a selection marker, and
 * highlights at most one row. The constructor copies the given entries into the adapter's own
 * list. It then picks the highlighted row as the first entry that is a file and whose path equals
 * the given path. setSelected later replaces that row by position and redraws. getView reuses
 * recycled rows through a ViewHolder kept in the row's tag. getItem and getItemId both return the
 * position itself.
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
import com.velrito.struct.MyFileListStruct;

import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends BaseAdapter
{
    public static class ViewHolder {
        public TextView text;
        public ImageView image;
        public ImageView marker;
    }

    private List<MyFileListStruct> mData;
    private LayoutInflater mInflater;
    /**
     * Holder of whichever row getView bound last; it is reassigned on every call, so it is only
     * meaningful inside a single getView call.
     */
    private ViewHolder mHolder;
    private int mMenuselectcolor;
    private int mMenubackcolor;
    private int mSelectedIndex;

    public FileListAdapter(Context context, List<MyFileListStruct> data, String selected_file)
    {
        mInflater = LayoutInflater.from(context);
        mMenuselectcolor = context.getResources().getColor(R.color.menuselectcolor);
        // Colour 0 is fully transparent ARGB, so rows that are not selected show the list's own
        // background.
        mMenubackcolor = 0;

        // -1 matches no position, so no row is highlighted until a matching file is found or
        // setSelected is called.
        mSelectedIndex = -1;

        // A new list holds the entries, so later adds or removes on the caller's list do not
        // change the row count.
        mData = new ArrayList<>();
        mData.clear();
        mData.addAll(data);

        // Only entries with isFile set can match, and the first exact, case-sensitive path match
        // wins; with "/a/b.txt" at index 3, the selected index becomes 3.
        if(selected_file != null) {
            for (int i = 0; i < mData.size(); i++) {
                MyFileListStruct f = mData.get(i);
                if (f.isFile && f.path.equals(selected_file)) {
                    mSelectedIndex = i;
                    break;
                }
            }
        }
    }

    /**
     * There is no range check: an index outside 0..count-1 equals no position, so nothing is
     * highlighted.
     */
    public void setSelected(int index)
    {
        mSelectedIndex = index;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int index) {
        return index;
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {

        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.file_dialog_item, null);
            mHolder = new ViewHolder();
            mHolder.text = (TextView)convertView.findViewById(R.id.FileTextView);
            mHolder.image = (ImageView)convertView.findViewById(R.id.fileImageView);
            mHolder.marker = (ImageView)convertView.findViewById(R.id.FileSelectMarker);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder)convertView.getTag();
        }
        mHolder.text.setText(mData.get(index).name);
        mHolder.image.setImageDrawable(mData.get(index).image);
        // Both branches set the background and the marker, because a recycled row may still carry
        // the previous row's highlight.
        if(mSelectedIndex == index) {
            convertView.setBackgroundColor(mMenuselectcolor);
            mHolder.marker.setVisibility(View.VISIBLE);
        } else {
            convertView.setBackgroundColor(mMenubackcolor);
            mHolder.marker.setVisibility(View.GONE);
        }

        return convertView;
    }
}
