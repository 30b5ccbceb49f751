/*
 * Turns a list of run check records into display labels and shows them one per row. updateData
 * rebuilds the label list from scratch and notifies the list view, and clear empties it. getView
 * fills a recycled or newly inflated row through its cached ViewHolder. Only the computed strings
 * are kept, so later changes to the records do not show until updateData runs again.
 */
package com.velrito.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velrito.R;
import com.velrito.struct.RunCheckInfo;

import java.util.ArrayList;
import java.util.List;

public class ChecksAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Labels in display order; getCount reports the list's size and positions index into it
     * directly.
     */
    private List<String> mChecks;

    public ChecksAdapter(Context context){
        this.mContext = context;
        this.mInflater =  LayoutInflater.from(context);
        this.mChecks = new ArrayList<>();
    }
    @Override
    public int getCount() {
        return mChecks.size();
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
     * Holds the row's text view in the view tag so recycled rows skip findViewById.
     */
    private static class ViewHolder{
        public TextView text;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (view == null){
            view = mInflater.inflate(R.layout.check_list_item, null);
            holder = new ViewHolder();
            holder.text = (TextView) view.findViewById(R.id.check_item_text);
            view.setTag(holder);

        }else{
            holder = (ViewHolder)view.getTag();
        }
        // A position past the current labels, possible if the data shrank before the list redrew,
        // shows a placeholder instead of throwing.
        if (i < mChecks.size()){
            holder.text.setText(mChecks.get(i));
        }else{
            holder.text.setText("???");
        }
        return view;
    }
    /**
     * Label order: name, then address, then "check point" plus the number from 1, as on the map.
     * For example, a third entry with an empty name and address becomes the check-point string
     * followed by " 3".
     */
    public void updateData(List<RunCheckInfo> checks){
        // Cleared first so that repeated calls replace the labels rather than append to them.
        mChecks.clear();
        for(int i = 0; i < checks.size(); ++i){
            RunCheckInfo check = checks.get(i);
            String name = check.cinfo.name;
            String addr = check.cinfo.addr;
            if (name.length() > 0){
                mChecks.add(name);
            }else if (addr.length() > 0){
                mChecks.add((addr));
            }else {
                mChecks.add(mContext.getString(R.string.check_point) + " " + (i + 1));
            }
        }
        notifyDataSetChanged();
    }
    public void clear(){
        mChecks.clear();
        notifyDataSetChanged();
    }
}
